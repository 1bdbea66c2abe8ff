package style

/** Reads weight and italic flag of a font entry when picking the closest font for a style. */
class FontStyleExtractor(@Suppress("UNUSED_PARAMETER") kind: Int)
