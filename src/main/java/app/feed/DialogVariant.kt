package app.feed

/** The look of a confirm dialog's primary button. */
enum class DialogVariant { NORMAL, DANGER }
