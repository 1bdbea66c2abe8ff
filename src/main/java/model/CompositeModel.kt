package model

import collect.ValueList
import parts.Component

/** A model put together from four components, its two sides and its values. */
class CompositeModel(
    @JvmField val primary: Component,
    @JvmField val secondary: Component,
    @JvmField val tertiary: Component,
    @JvmField val quaternary: Component,
    @JvmField val leftModel: ModelPart,
    @JvmField val rightModel: ModelPart,
    @JvmField val values: ValueList,
)
