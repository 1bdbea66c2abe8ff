// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package paging

/** Holds the pager it helps. */
class PagerHelper(@JvmField val pager: Any?)
