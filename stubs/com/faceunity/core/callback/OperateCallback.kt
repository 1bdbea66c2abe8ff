// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// Result of an SDK operation such as the licence registration.
package com.faceunity.core.callback

interface OperateCallback {
    fun onSuccess(code: Int, msg: String)

    fun onFail(errCode: Int, errMsg: String)
}
