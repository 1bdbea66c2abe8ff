// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// Loads the AI models (face tracking); records which are loaded.
package com.faceunity.core.faceunity

import com.faceunity.core.enumeration.FUAITypeEnum

class FUAIKit private constructor() {
    val loaded = LinkedHashMap<FUAITypeEnum, String>()

    fun loadAIProcessor(path: String, type: FUAITypeEnum) {
        loaded[type] = path
    }

    companion object {
        private val shared by lazy { FUAIKit() }

        @JvmStatic
        fun getInstance(): FUAIKit = shared
    }
}
