// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package tracking

/** A cell/Wi-Fi signal snapshot taken with a location. */
class SignalSnapshot
