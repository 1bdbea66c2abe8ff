package widget

/** The arguments a CompositeModel is created from, as given. */
class ArgumentHolder(
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
    @JvmField val tertiary: Any?,
    @JvmField val quaternary: Any?,
    @JvmField val leftModel: Any?,
    @JvmField val rightModel: Any?,
    @JvmField val values: Any?,
)
