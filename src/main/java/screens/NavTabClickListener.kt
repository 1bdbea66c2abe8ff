package screens

/** A bottom navigation tab: the first commit's handler selects its screen among the tabs. */
typealias NavTabClickListener = app.feed.LayoutCollectClickListener
