/*
 * Packs an activity, an int code and a result callback into a no-argument Kotlin function. Calling
 * invoke later runs PickedMediaUtils.launchPicker with the three captured values and returns Unit.
 */
package app.glide;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ActivityCallback implements Function0 {
   public final AppCompatActivity activity;
   public final int code;
   public final Function1 callback;

   public ActivityCallback(AppCompatActivity activity, int code, Function1 callback) {
      this.activity = activity;
      this.code = code;
      this.callback = callback;
   }

   public final Object invoke() {
      PickedMediaUtils.launchPicker(this.activity, this.code, this.callback);
      return Unit.INSTANCE;
   }
}
