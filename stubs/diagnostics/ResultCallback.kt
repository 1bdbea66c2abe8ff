// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package diagnostics

/** Receives profile-install results and diagnostics. */
interface ResultCallback {
    fun onResult(code: Int, data: Any?)
    fun onDiagnostic()
}
