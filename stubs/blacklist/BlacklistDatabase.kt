// Written from the calls in app/callback2/CallbackHost.kt only.
package blacklist

interface BlacklistDatabase {
    fun cancelAuth()
}
