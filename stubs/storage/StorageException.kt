// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package storage

/** A storage failure. */
class StorageException(message: String?, cause: Throwable? = null) : Exception(message, cause)
