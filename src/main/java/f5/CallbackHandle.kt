package f5

/** Holds the callback an ImageViewTask of kind 3 delivers its position and value to. */
class CallbackHandle(val callback: Any?)
