// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth): a view the app adds
// to the sign-in page, with its click handler.
package com.mobile.auth.gatewayauth

import android.view.View

class AuthRegisterViewConfig private constructor(
    val view: View?,
    val rootViewId: Int,
    val customInterface: CustomInterface?,
) {
    class Builder {
        private var view: View? = null
        private var rootViewId = 0
        private var customInterface: CustomInterface? = null

        fun setView(view: View): Builder = apply { this.view = view }
        fun setRootViewId(id: Int): Builder = apply { rootViewId = id }
        fun setCustomInterface(value: CustomInterface): Builder = apply { customInterface = value }
        fun build(): AuthRegisterViewConfig = AuthRegisterViewConfig(view, rootViewId, customInterface)
    }
}
