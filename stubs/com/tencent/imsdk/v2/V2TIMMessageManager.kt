// Stand-in for the Tencent IM SDK's V2TIMMessageManager: keeps the registered listeners.
package com.tencent.imsdk.v2

class V2TIMMessageManager internal constructor() {
    private val listeners = LinkedHashSet<V2TIMAdvancedMsgListener>()

    @Synchronized
    fun addAdvancedMsgListener(listener: V2TIMAdvancedMsgListener?) {
        if (listener != null) listeners.add(listener)
    }

    @Synchronized
    fun removeAdvancedMsgListener(listener: V2TIMAdvancedMsgListener?) {
        listeners.remove(listener)
    }
}
