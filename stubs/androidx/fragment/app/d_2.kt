// Stands for an obfuscated R8-merged Runnable of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt and app/location/NetLocationListener.java
// only; plain behaviour: it holds what it is given and what ran.
package androidx.fragment.app

/** A task posted with its owner, a value and its kind. */
class d_2(@JvmField val owner: Any?, @JvmField val value: Any?, @JvmField val kind: Int) : Runnable {
    @JvmField var runs: Int = 0

    override fun run() {
        runs++
    }
}
