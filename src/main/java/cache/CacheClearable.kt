package cache

/** A pooled value holder: makes a fresh value and empties a used one before it is pooled again. */
interface CacheClearable {
    fun create(): Any

    fun reset(value: Any?)
}
