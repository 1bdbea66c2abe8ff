// Stands for the static state of androidx.core's ActivityRecreator (the activity recreate helper that R8
// merged into the app's dispatcher androidx.activity.d_2): each member hands on to the library's own field.
package recreate

import android.os.Handler
import app.wrapper.LibraryFields
import java.lang.reflect.Field
import java.lang.reflect.Method

object RecreateHelper {
    private val recreator: Class<*> = Class.forName("androidx.core.app.ActivityRecreator")

    /** The main-thread handler the library posts its callbacks on (mainHandler). */
    @JvmStatic
    val mainHandler: Handler
        get() = LibraryFields.getStatic(recreator, "mainHandler")

    /** ActivityThread.requestRelaunchActivity, needed on API 26 and 27 (requestRelaunchActivityMethod). */
    @JvmStatic
    val relaunchMethod: Method?
        get() = LibraryFields.getStatic(recreator, "requestRelaunchActivityMethod")

    /** ActivityThread.performStopActivity with three parameters (performStopActivity3ParamsMethod). */
    @JvmStatic
    val primaryHook: Method?
        get() = LibraryFields.getStatic(recreator, "performStopActivity3ParamsMethod")

    /** ActivityThread.performStopActivity with two parameters (performStopActivity2ParamsMethod). */
    @JvmStatic
    val fallbackHook: Method?
        get() = LibraryFields.getStatic(recreator, "performStopActivity2ParamsMethod")

    /** Activity.mToken (tokenField); null where the platform lacks it. */
    @JvmStatic
    val tokenField: Field
        get() = LibraryFields.getStatic(recreator, "tokenField")

    /** Activity.mMainThread (mainThreadField); null where the platform lacks it. */
    @JvmStatic
    val threadField: Field
        get() = LibraryFields.getStatic(recreator, "mainThreadField")
}
