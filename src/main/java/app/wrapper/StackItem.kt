package app.wrapper

/** An entry of the picker's config stack: PictureSelector's SelectorConfig. */
typealias StackItem = com.luck.picture.lib.config.SelectorConfig
