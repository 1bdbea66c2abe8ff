package app.tasks

/** A two-argument function reference as the older compiled code hands it over. */
interface LegacyFunctionReference {
    operator fun invoke(first: Any?, second: Any?): Any?
}
