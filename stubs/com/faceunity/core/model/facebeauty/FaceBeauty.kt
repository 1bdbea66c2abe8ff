// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// The beauty effect: a bundle plus the parameters the app sets; a plain holder.
package com.faceunity.core.model.facebeauty

import com.faceunity.core.entity.FUBundleData
import com.faceunity.core.enumeration.FUFaceBeautyMultiModePropertyEnum
import com.faceunity.core.enumeration.FUFaceBeautyPropertyModeEnum

class FaceBeauty(val controlBundle: FUBundleData) {
    var enable = true
    var blurType = 0
    var enableBlurUseMask = false
    var faceShape = 0
    var faceShapeIntensity = 0.0
    var colorIntensity = 0.0
    var blurIntensity = 0.0
    var redIntensity = 0.0
    var clarityIntensity = 0.0
    var eyeEnlargingIntensity = 0.0
    var cheekThinningIntensity = 0.0
    var mouthIntensity = 0.0
    var noseIntensity = 0.0
    var chinIntensity = 0.0
    var forHeadIntensity = 0.0
    var browHeightIntensity = 0.0
    var canthusIntensity = 0.0
    var eyeSpaceIntensity = 0.0
    var eyeRotateIntensity = 0.0
    var cheekNarrowIntensity = 0.0
    var longNoseIntensity = 0.0
    var filterName = "origin"
    var filterIntensity = 0.0
    val propertyModes = LinkedHashMap<FUFaceBeautyMultiModePropertyEnum, FUFaceBeautyPropertyModeEnum>()

    fun addPropertyMode(property: FUFaceBeautyMultiModePropertyEnum, mode: FUFaceBeautyPropertyModeEnum) {
        propertyModes[property] = mode
    }
}
