package app.feed

/** Called once the publish screen's images are uploaded: (urls, error message or null). */
typealias ImageUploadCompletion = (List<String>, String?) -> Any?
