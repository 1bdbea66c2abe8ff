package app.util

import android.content.Context
import androidx.profileinstaller.ProfileInstaller
import java.util.concurrent.Executor

/** Writes the app's baseline profile for ART once the app has started (profileinstaller). */
object ServiceLauncher {
    /** Diagnostics are not reported anywhere. */
    val options: ProfileInstaller.DiagnosticsCallback = object : ProfileInstaller.DiagnosticsCallback {
        override fun onDiagnosticReceived(code: Int, data: Any?) = Unit
        override fun onResultReceived(code: Int, data: Any?) = Unit
    }

    /** force is only honoured by the profile installer itself; the app never forces a write. */
    fun start(context: Context, executor: Executor, diagnostics: ProfileInstaller.DiagnosticsCallback, force: Boolean) {
        ProfileInstaller.writeProfile(context, executor, diagnostics)
    }
}
