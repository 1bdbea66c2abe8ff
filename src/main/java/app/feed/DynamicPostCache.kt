package app.feed

/** The latest known state of each dynamic post by id (like state and count), written under [lock]. */
object DynamicPostCache {
    val lock = Any()
    val posts = HashMap<String, DynamicPost>()
}
