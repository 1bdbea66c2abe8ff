package openid

/** The last id read from the OpenID provider and until when it holds. */
class OpenIdCache(@JvmField val queryKey: Any?) {
    @JvmField
    var value: Any? = null

    @JvmField
    var expiresAt: Long = 0L
}
