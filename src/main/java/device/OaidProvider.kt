package device

import android.content.Context

/** Reads the device's advertising id (OAID) from a vendor provider; null when there is none. */
interface OaidProvider {
    fun getOaid(context: Context?): String?
}
