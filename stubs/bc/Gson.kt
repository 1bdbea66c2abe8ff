// Stands for Gson internals under their obfuscated names in the first commit (bc = com.google.gson.internal).
// n_2 is the object-constructor interface as app/call/AppHelper.kt overrides it
// (the real ObjectConstructor names its member construct()).
package bc

interface n_2 {
    fun s(): Any
}
