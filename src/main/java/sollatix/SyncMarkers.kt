package sollatix

/** Marker values for a pending feed sync; UNSET means nothing is pending. */
object SyncMarkers {
    const val UNSET = 0L
}
