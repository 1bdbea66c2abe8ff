// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// The enumerations the app passes to the renderer.
package com.faceunity.core.enumeration

enum class CameraFacingEnum { CAMERA_FRONT, CAMERA_BACK }

enum class FUAITypeEnum { FUAITYPE_FACEPROCESSOR }

enum class FUExternalInputEnum { EXTERNAL_INPUT_TYPE_CAMERA }

enum class FUFaceBeautyMultiModePropertyEnum { EYE_ENLARGING_INTENSITY, MOUTH_INTENSITY }

enum class FUFaceBeautyPropertyModeEnum { MODE3 }

enum class FUInputTextureEnum { FU_ADM_FLAG_COMMON_TEXTURE }

enum class FUTransformMatrixEnum { CCROT0, CCROT0_FLIPHORIZONTAL, CCROT0_FLIPVERTICAL, CCROT180 }
