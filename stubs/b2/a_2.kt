// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package b2

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/** Holds the binder of a bound service. */
class a_2(@JvmField val kind: Int) : ServiceConnection {
    @Volatile
    private var binder: IBinder? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        binder = service
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        binder = null
    }

    /** The binder, once connected. */
    fun a(): IBinder = binder ?: throw IllegalStateException("not connected")
}
