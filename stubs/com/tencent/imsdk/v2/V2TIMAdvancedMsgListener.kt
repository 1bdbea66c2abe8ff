// Stand-in for the Tencent IM SDK's V2TIMAdvancedMsgListener. The stand-in receives no pushed
// messages (chat goes through the app's own API), so nothing calls it.
package com.tencent.imsdk.v2

abstract class V2TIMAdvancedMsgListener
