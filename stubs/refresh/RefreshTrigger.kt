// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package refresh

/** Asked to refresh or to retry. */
interface RefreshTrigger {
    fun onRefreshRequested()
    fun onRetryRequested()
}
