package callservice

import androidx.appcompat.app.AppCompatActivity
import app.call.AppHelper

/** Starts and stops the ongoing-call foreground service for a screen. */
object CallServiceLauncher {
    @JvmStatic
    fun stop(context: AppCompatActivity, closeNotification: Boolean) = AppHelper.stopCallService(context, closeNotification)
}
