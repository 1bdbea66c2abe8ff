// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// The renderer. Without a licence nothing is drawn: renderWithInput hands the input texture back unchanged.
package com.faceunity.core.faceunity

import com.faceunity.core.entity.FURenderInputData
import com.faceunity.core.entity.FURenderOutputData
import com.faceunity.core.model.facebeauty.FaceBeauty

class FURenderKit private constructor() {
    var currentFaceBeauty: FaceBeauty? = null
        private set

    fun setFaceBeauty(faceBeauty: FaceBeauty?) {
        currentFaceBeauty = faceBeauty
    }

    fun renderWithInput(input: FURenderInputData): FURenderOutputData =
        FURenderOutputData(input.texture?.let { FURenderOutputData.FUTexture(it.texId, input.width, input.height) })

    fun release() {
        currentFaceBeauty = null
    }

    fun releaseSafe() {
        currentFaceBeauty = null
    }

    companion object {
        private val shared by lazy { FURenderKit() }

        @JvmStatic
        fun getInstance(): FURenderKit = shared
    }
}
