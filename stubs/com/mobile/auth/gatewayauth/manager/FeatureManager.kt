// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth): its feature
// switches, kept as given.
package com.mobile.auth.gatewayauth.manager

class FeatureManager private constructor() {
    private val values = java.util.concurrent.ConcurrentHashMap<String, String>()

    fun put(key: String, value: String) {
        values[key] = value
    }

    fun get(key: String): String? = values[key]

    companion object {
        private val instance = FeatureManager()

        @JvmStatic
        fun getInstance(): FeatureManager = instance
    }
}
