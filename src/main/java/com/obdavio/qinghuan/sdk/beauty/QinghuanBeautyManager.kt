/*
 * Runs face beautification on a video call's local camera frames. attach registers a TRTC
 * texture-frame listener. Each frame then goes through the FaceUnity render kit, and its output
 * texture is handed back. When the SDK isn't ready or rendering fails, the source texture is
 * forwarded instead. Registration runs once, and only its success callback sets ready, after which
 * the GL thread lazily builds a FaceBeauty processor. Settings changes bump a generation counter
 * that frames compare against, and detach or GL teardown drops the processor so it is rebuilt on
 * next use.
 */
package com.obdavio.qinghuan.sdk.beauty

import android.content.Context
import android.util.Log
import com.faceunity.core.callback.OperateCallback
import com.faceunity.core.entity.FUBundleData
import com.faceunity.core.entity.FURenderInputData
import com.faceunity.core.enumeration.CameraFacingEnum
import com.faceunity.core.enumeration.FUAITypeEnum
import com.faceunity.core.enumeration.FUExternalInputEnum
import com.faceunity.core.enumeration.FUFaceBeautyMultiModePropertyEnum
import com.faceunity.core.enumeration.FUFaceBeautyPropertyModeEnum
import com.faceunity.core.enumeration.FUInputTextureEnum
import com.faceunity.core.enumeration.FUTransformMatrixEnum
import com.faceunity.core.faceunity.FUAIKit
import com.faceunity.core.faceunity.FURenderKit
import com.faceunity.core.faceunity.FURenderManager
import com.faceunity.core.model.facebeauty.FaceBeauty
import com.faceunity.core.utils.FULogger
import com.faceunity.wrapper.authpack
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import java.util.concurrent.atomic.AtomicLong
import app.settings.SocialSettingsStore

/**
 * 视频通话用的相芯美颜：通过 TRTC 本地视频处理回调对纹理帧做美颜，
 * 处理后的纹理交回 SDK 继续使用；美颜不可用时原纹理直接透传。
 */
object QinghuanBeautyManager {
    private const val TAG = "QinghuanBeauty"
    private const val FACE_BEAUTY_BUNDLE = "graphics/face_beautification.bundle"
    private const val FACE_PROCESSOR_BUNDLE = "model/ai_face_processor.bundle"

    /**
     * Maps the filter keys kept in settings to render-kit filter names; a key not found here falls
     * back to origin in applyPendingParams.
     */
    private val FILTERS = mapOf(
        "原图" to "origin", "浪漫" to "mitao3", "清新" to "xiaoqingxin1", "唯美" to "ziran7",
        "粉嫩" to "fennen3", "怀旧" to "gexing4", "清凉" to "lengsediao2", "蓝调" to "lengsediao6",
        "日系" to "ziran2", "初恋" to "fennen1", "蜜桃粉" to "mitao1", "奶茶" to "nuansediao2",
        "黑猫" to "gexing7", "黑白" to "heibai1", "冷酷" to "lengsediao9", "恋爱" to "mitao5"
    )

    private val aiKit = FUAIKit.getInstance()
    private val renderKit = FURenderKit.getInstance()

    /**
     * applyPendingParams requires this non-null; that holds whenever a frame is processed, because
     * ready is only set after initializeIfAuthorized ran with a context.
     */
    private var appContext: Context? = null
    @Volatile
    private var sdkFailed = false
    @Volatile
    private var ready = false
    @Volatile
    private var initStarted = false

    @Volatile
    private var cloud: com.tencent.trtc.TRTCCloud? = null

    /**
     * Starts at 1 while appliedGeneration starts at 0, so the first frame after a processor is
     * built always loads settings.
     */
    private val paramsGeneration = AtomicLong(1L)
    private var appliedGeneration = 0L
    private var faceBeauty: FaceBeauty? = null
    private var renderedFrameCount = 0L
    /**
     * Counts consecutive failed frames; any successful render resets it to 0.
     */
    private var renderFailureCount = 0

    private val frameListener = object : TRTCCloudListener.TRTCVideoFrameListener {
        override fun onGLContextCreated() {
            // Builds the processor when the GL context appears; if the SDK isn't ready yet, the
            // first frame after ready builds it instead.
            if (ready) ensureProcessor()
        }

        override fun onProcessVideoFrame(
            srcFrame: TRTCCloudDef.TRTCVideoFrame,
            dstFrame: TRTCCloudDef.TRTCVideoFrame
        ): Int {
            // Without a source texture nothing can be forwarded, so the frame is left as is.
            val sourceTexture = srcFrame.texture ?: return 0
            // Creates the destination texture holder if none was supplied, then copies format,
            // size, rotation, timestamp and both EGL contexts so the output describes the same
            // frame.
            val outputTexture = dstFrame.texture ?: TRTCCloudDef.TRTCTexture().also {
                dstFrame.texture = it
            }
            dstFrame.apply {
                pixelFormat = srcFrame.pixelFormat
                bufferType = srcFrame.bufferType
                width = srcFrame.width
                height = srcFrame.height
                rotation = srcFrame.rotation
                timestamp = srcFrame.timestamp
            }
            outputTexture.eglContext10 = sourceTexture.eglContext10
            outputTexture.eglContext14 = sourceTexture.eglContext14

            // Pass-through path: when not ready or the processor couldn't be built, the
            // destination reuses the source texture id.
            val processor = if (ready) ensureProcessor() else null
            if (processor == null) {
                outputTexture.textureId = sourceTexture.textureId
                return 0
            }
            // Keeps exceptions inside the frame callback; settings are applied before rendering so
            // the frame uses current values.
            val rendered = runCatching {
                applyPendingParams(processor)
                renderKit.renderWithInput(renderInput(srcFrame, sourceTexture.textureId)).texture
            }
            rendered.onFailure {
                renderFailureCount++
            }
            val frame = rendered.getOrNull()
            // A null result or a texture id of 0 or less counts as failure; a thrown render
            // increments once in onFailure, and a returned texId of 0 increments once here.
            if (frame == null || frame.texId <= 0) {
                // A thrown render was already counted above
                if (rendered.isSuccess) renderFailureCount++
                outputTexture.textureId = sourceTexture.textureId
                return 0
            }
            renderFailureCount = 0
            // The rendered size replaces the copied source size so the destination matches the
            // texture actually handed back.
            dstFrame.width = frame.width
            dstFrame.height = frame.height
            outputTexture.textureId = frame.texId
            renderedFrameCount++
            return 0
        }

        override fun onGLContextDestory() {
            // Passes safe=false, selecting release, whereas detach uses releaseSafe.
            releaseProcessor(false)
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        initializeIfAuthorized()
    }

    /** 挂载本地视频处理回调；未开启美颜时解除回调并释放美颜资源。 */
    fun attach(context: Context, target: TRTCCloud, enabled: Boolean) {
        appContext = context.applicationContext
        if (!enabled) {
            detach(target)
            return
        }
        // Stored before the listener is registered, so renderInput can query camera facing from
        // the first frame.
        cloud = target
        init(context)
        // The registration result is only logged, and a thrown exception is swallowed, so the call
        // proceeds without beauty.
        runCatching {
            val result = target.setLocalVideoProcessListener(
                TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_Texture_2D,
                TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_TEXTURE,
                frameListener
            )
            Log.i(TAG, "TRTC video process listener result=$result")
        }
    }

    fun detach(target: TRTCCloud?) {
        // Clears cloud only when it is the attached instance, so detaching a different TRTCCloud
        // leaves the current one in place.
        runCatching { target?.setLocalVideoProcessListener(TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_Unknown, TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_UNKNOWN, null) }
        if (cloud === target) cloud = null
        releaseProcessor(true)
    }

    /**
     * Only bumps the generation; the stored settings are read on the GL thread at the next
     * processed frame.
     */
    fun refresh() {
        paramsGeneration.incrementAndGet()
    }

    /**
     * Synchronized with releaseProcessor so building and dropping the processor can't interleave.
     * Returns the cached instance or builds one, registers it with the render kit and resets
     * appliedGeneration so settings load next frame. A build failure returns null, so that frame
     * passes through and the next frame retries.
     */
    @Synchronized
    private fun ensureProcessor(): FaceBeauty? {
        if (!ready) return null
        faceBeauty?.let { return it }
        return runCatching {
            val bundle = FUBundleData(FACE_BEAUTY_BUNDLE)
            FaceBeauty(bundle).apply {
                blurType = 2
                enableBlurUseMask = false
                faceShape = 4
                faceShapeIntensity = 1.0
                addPropertyMode(FUFaceBeautyMultiModePropertyEnum.EYE_ENLARGING_INTENSITY, FUFaceBeautyPropertyModeEnum.MODE3)
                addPropertyMode(FUFaceBeautyMultiModePropertyEnum.MOUTH_INTENSITY, FUFaceBeautyPropertyModeEnum.MODE3)
                enable = true
                renderKit.setFaceBeauty(this)
                faceBeauty = this
                appliedGeneration = 0L
            }
        }.getOrNull()
    }

    /**
     * Returns early without a context. A success code other than 200 leaves ready false without
     * marking failure; on 200 the face model is loaded, ready is set and the generation bumped.
     */
    private fun initializeIfAuthorized() {
        val context = appContext ?: return
        if (initStarted) return
        initStarted = true
        sdkFailed = false
        runCatching {
            FURenderManager.setKitDebug(FULogger.LogLevel.ERROR)
            val certificate = authpack.A()
            FURenderManager.registerFURender(context, certificate, object : OperateCallback {
                override fun onFail(errCode: Int, errMsg: String) {
                    markSdkFailed("相芯授权失败($errCode): $errMsg")
                }

                override fun onSuccess(code: Int, msg: String) {
                    if (code != 200) return
                    runCatching {
                        aiKit.loadAIProcessor(FACE_PROCESSOR_BUNDLE, FUAITypeEnum.FUAITYPE_FACEPROCESSOR)
                        ready = true
                        sdkFailed = false
                        refresh()
                        Log.i(TAG, "FaceUnity authorization and face processor ready")
                    }.onFailure {
                        markSdkFailed("相芯人脸模型加载失败", it)
                    }
                }
            })
        }.onFailure {
            markSdkFailed("相芯初始化失败", it)
        }
    }

    /**
     * Clearing ready makes ensureProcessor return null, so every later frame passes through even
     * if a processor is still cached.
     */
    private fun markSdkFailed(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
        ready = false
        sdkFailed = true
    }

    @Synchronized
    private fun releaseProcessor(safe: Boolean) {
        if (faceBeauty == null) return
        faceBeauty = null
        appliedGeneration = 0L
        renderedFrameCount = 0L
        renderFailureCount = 0
        runCatching {
            if (safe) renderKit.releaseSafe() else renderKit.release()
        }
    }

    /**
     * Skips work when generations match, so the store is read only after refresh or a newly built
     * processor. Stored values are divided by 10, e.g. 5 gives 0.5; blur is further scaled by 6,
     * so 5 gives 3.0.
     */
    private fun applyPendingParams(processor: FaceBeauty) {
        val generation = paramsGeneration.get()
        if (generation == appliedGeneration) return
        val store = SocialSettingsStore(requireNotNull(appContext))
        processor.apply {
            colorIntensity = store.getIntensity("美白") / 10.0
            blurIntensity = (store.getIntensity("磨皮") / 10.0) * 6.0
            redIntensity = store.getIntensity("红润") / 10.0
            clarityIntensity = store.getIntensity("亮度") / 10.0
            eyeEnlargingIntensity = store.getIntensity("大眼") / 10.0
            cheekThinningIntensity = store.getIntensity("瘦脸") / 10.0
            mouthIntensity = store.getIntensity("嘴型") / 10.0
            noseIntensity = store.getIntensity("瘦鼻") / 10.0
            chinIntensity = store.getIntensity("下巴") / 10.0
            forHeadIntensity = store.getIntensity("额头") / 10.0
            browHeightIntensity = store.getIntensity("眉毛") / 10.0
            canthusIntensity = store.getIntensity("开眼角") / 10.0
            eyeSpaceIntensity = store.getIntensity("眼距") / 10.0
            eyeRotateIntensity = store.getIntensity("眼角") / 10.0
            cheekNarrowIntensity = store.getIntensity("削脸") / 10.0
            longNoseIntensity = store.getIntensity("长鼻") / 10.0
            val filterName = FILTERS[store.getFilterKey()] ?: "origin"
            this.filterName = filterName
            // A named filter is applied at a fixed 0.8 strength; origin gets 0.
            filterIntensity = if (filterName == "origin") 0.0 else 0.8
        }
        // Records the generation read at the start, so a refresh made during this call leaves them
        // unequal and the next frame re-applies.
        appliedGeneration = generation
        store.getFilterKey()
        store.getIntensity("美白")
        store.getIntensity("磨皮")
        store.getIntensity("大眼")
        store.getIntensity("瘦脸")
    }

    /**
     * Wraps the source texture as camera input sized like the source frame.
     */
    private fun renderInput(srcFrame: TRTCCloudDef.TRTCVideoFrame, textureId: Int): FURenderInputData =
        FURenderInputData(srcFrame.width, srcFrame.height).apply {
            texture = FURenderInputData.FUTexture(FUInputTextureEnum.FU_ADM_FLAG_COMMON_TEXTURE, textureId)
            renderConfig.apply {
                externalInputType = FUExternalInputEnum.EXTERNAL_INPUT_TYPE_CAMERA
                deviceOrientation = 270
                inputOrientation = srcFrame.rotation
                // A null cloud or deviceManager counts as the front camera, because only an
                // explicit false selects the back path.
                val frontCamera = cloud?.deviceManager?.isFrontCamera != false
                // Front frames are flipped horizontally on input and rotated 180 on output; back
                // frames get no input transform and a vertical flip on output.
                inputTextureMatrix = if (frontCamera) {
                    FUTransformMatrixEnum.CCROT0_FLIPHORIZONTAL
                } else {
                    FUTransformMatrixEnum.CCROT0
                }
                inputBufferMatrix = inputTextureMatrix
                outputMatrix = if (frontCamera) {
                    FUTransformMatrixEnum.CCROT180
                } else {
                    FUTransformMatrixEnum.CCROT0_FLIPVERTICAL
                }
                cameraFacing = if (frontCamera) {
                    CameraFacingEnum.CAMERA_FRONT
                } else {
                    CameraFacingEnum.CAMERA_BACK
                }
            }
        }
}
