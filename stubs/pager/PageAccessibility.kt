// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package pager

/** Holds the pager its accessibility actions act on. */
class PageAccessibility(@JvmField val pager: Any)
