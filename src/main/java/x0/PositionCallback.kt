package x0

/** Receives a value for an item position (ImageViewTask kind 3). */
fun interface PositionCallback {
    fun deliver(position: Int, value: Any?)
}
