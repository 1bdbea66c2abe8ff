// Stands for androidx.core's ActivityRecreator.LifecycleCheckCallbacks (package-private in the library):
// makes the library's own callbacks for the activity being recreated.
package recreate

import android.app.Activity
import android.app.Application
import app.wrapper.LibraryFields

fun RecreateCallbacks(activity: Activity): Application.ActivityLifecycleCallbacks =
    LibraryFields.construct("androidx.core.app.ActivityRecreator\$LifecycleCheckCallbacks", activity)
