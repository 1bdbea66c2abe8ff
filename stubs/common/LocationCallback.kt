// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package common

import locator.ViewFinder

/** A callback on a looper: holds its owner, handler and kind, and a task to run. */
class LocationCallback(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField var owner: Any? = null
    @JvmField var task: Runnable? = null
    @JvmField var handler: ViewFinder.Handler? = null
    @JvmField var looperHandler: thread.LooperHandler? = null

    constructor(owner: Any?, looperHandler: thread.LooperHandler, kind: Int, flag: Boolean) : this(kind, flag) {
        this.owner = owner
        this.looperHandler = looperHandler
    }
}
