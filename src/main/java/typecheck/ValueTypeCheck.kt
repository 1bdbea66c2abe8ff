package typecheck

/** Tells whether a value is of the kind a holder takes. */
interface ValueTypeCheck {
    fun accepts(value: Any?): Boolean
}
