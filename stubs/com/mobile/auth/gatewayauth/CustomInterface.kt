// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth): click handler of a
// view the app adds to the sign-in page.
package com.mobile.auth.gatewayauth

import android.content.Context

fun interface CustomInterface {
    fun onClick(context: Context)
}
