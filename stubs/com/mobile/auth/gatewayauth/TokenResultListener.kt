// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth), which can't be
// had: the listener that receives the sign-in result as TokenRet JSON.
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(ret: String)
    fun onTokenFailed(ret: String)
}
