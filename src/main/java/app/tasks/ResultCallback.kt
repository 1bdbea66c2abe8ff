package app.tasks

import android.os.IBinder
import android.os.Parcel

/** Proxy for a callback that lives in another process: calls go through its binder, one way. */
class ResultCallback : ConnectionSpecs {
    @JvmField var remote: IBinder? = null

    override fun asBinder(): IBinder = remote!!

    override fun onInvalidated(tables: Array<out String>) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(ConnectionSpecs.DESCRIPTOR)
            data.writeStringArray(tables)
            asBinder().transact(1, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}
