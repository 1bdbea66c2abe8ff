// Stands for an obfuscated library-internal interface that R8 merged into app/callback2/CallbackHost.kt.
// Written from the calls there only.
package blacklist

interface BlacklistDatabase {
    fun cancelAuth()
}
