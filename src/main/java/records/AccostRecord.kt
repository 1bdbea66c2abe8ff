package records

import android.content.Context

/** Supplies the device's advertising id, or null when there is none. */
interface AccostRecord {
    fun getId(context: Context?): String?
}
