package app.feed

/** The publish screen's picker and publish-result callback (PublishImageCallback by kind). */
typealias PublishActivityCallback = PublishImageCallback
