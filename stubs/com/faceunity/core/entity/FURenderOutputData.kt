// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// What FURenderKit.renderWithInput hands back: the output texture and its size.
package com.faceunity.core.entity

class FURenderOutputData(val texture: FUTexture?) {
    class FUTexture(val texId: Int, val width: Int, val height: Int)
}
