// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package result

/** Outcome of one upload. */
class UploadResult(@JvmField val code: Int, @JvmField val extra: String?) {
    companion object {
        @JvmField val FAILED = UploadResult(0, null)
        @JvmField val SUCCESS = UploadResult(1, null)
    }
}
