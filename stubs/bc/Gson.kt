// Stands for Gson internals under their obfuscated names in the first commit (bc = com.google.gson.internal).
// m_2 hands on to the real class; n_2 is the object-constructor interface as app/call/AppHelper.kt overrides it
// (the real ObjectConstructor names its member construct()).
package bc

typealias m_2<K, V> = com.google.gson.internal.LinkedTreeMap<K, V>

interface n_2 {
    fun s(): Any
}
