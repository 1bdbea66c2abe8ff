// Stands for obfuscated internals of the Alipay SDK, which no registry serves.
// Written from the calls in app/util2/AppHelper.kt and app/util2/AppUtils.kt only; plain behaviour.
package i3

/** A pay session; the stored-preference helpers take it for their reports. */
class H5PaySession
