/*
 * Starts the PictureSelector image picker after checking media permissions, and opens image
 * streams from content, resource or file URIs and plain paths. It also maps this app's
 * FileProvider URIs back to files inside picked-media so that they can be deleted or touched. The
 * picker is configured by adding a SelectorConfig to PictureSelector's shared config queue, filling it
 * in, and then starting PictureSelectorSupporterActivity. resolvePickedFile is the single check
 * that deletePickedFile and touchPickedFile go through.
 */
package app.glide

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.util.ActivityUtils
import app.analytics.AnalyticsStore
import app.bits.SizeConfig
import app.session.DataSession
import app.style.TitleStyle
import app.ui.widget.PermissionType
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.utils.DoubleUtils
import com.obdavio.qinghuan.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.ref.SoftReference
import java.util.LinkedList
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 选取媒体工具：启动图片选择器、打开图片流并管理 picked-media 目录中的文件。
 */
object PickedMediaUtils {

    /** 导入线程计数器。 */
    @JvmField
    val importThreadCounter = AtomicInteger(0)

    /** 共享线程池，2 个线程，有界队列容量 4。 */
    private val threadPool: ThreadPoolExecutor = ThreadPoolExecutor(
        2, 2, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue<Runnable>(4),
        NamedThreadFactory(1),
        ThreadPoolExecutor.AbortPolicy(),
    )

    /**
     * 启动媒体选择器。
     *
     * 配置 PictureSelector 并启动其选择页面，结果通过回调返回。
     *
     * @param activity 当前 AppCompatActivity
     * @param maxCount 最大可选数量
     * @param onSelect 选择回调
     */
    @JvmStatic
    fun launchPicker(
        activity: AppCompatActivity,
        maxCount: Int,
        onSelect: Function1<*, Unit>?,
    ) {
        // A soft reference holds the activity until the launch below, which throws if the
        // reference has been cleared.
        val activityRef = SoftReference<Activity>(activity)
        SoftReference<Any>(null)
        // The config is queued before it is filled in, so the queued object is the one that
        // receives every later setting.
        val selectorConfig = SelectorConfig()
        SelectorProviders.getInstance().addSelectorConfigQueue(selectorConfig)
        // chooseMode is 1, not 3, so the check below requires an image engine; the loader instance
        // of ImageLoader supplies it.
        selectorConfig.chooseMode = 1
        selectorConfig.maxVideoSelectNum = selectorConfig.maxVideoSelectNum
        selectorConfig.imageEngine = ImageLoader.getLoaderInstance()

        // Pixel sizes are scaled by density and rounded, e.g. 64 dp at density 2.75 gives
        // rint(176.0) = 176 px, and never fall below 1.
        val density = activity.resources.displayMetrics.density
        val styleConfig = DataSession(7).apply {
            titleStyle = TitleStyle().apply {
                this.toolbarHeight = Math.rint((64 * density).toDouble()).toFloat().toInt().coerceAtLeast(1)
                this.backIcon = 18
                this.titleCancelIcon = 18
                this.iconSize = 18
                this.titleMaxLength = 14
            }
            sizeConfig = SizeConfig(2).apply {
                this.typeface = 18
                this.bottomPadding = 18
                this.requestLimit = 18
                Math.rint((48 * density).toDouble()).toFloat().toInt().coerceAtLeast(1)
            }
        }
        selectorConfig.selectorStyle = styleConfig

        // maxCount 1 selects single mode (1), where maxSelectNum is forced to 1. Any other count
        // selects mode 2 with maxSelectNum = maxCount, floored at 1: e.g. 0 or -3 become 1, and 9
        // stays 9.
        val selectionMode = if (maxCount == 1) 1 else 2
        selectorConfig.selectionMode = selectionMode
        selectorConfig.maxSelectNum = if (selectionMode == 1) 1 else selectorConfig.maxSelectNum
        selectorConfig.maxSelectNum = if (selectorConfig.selectionMode == 1) 1 else maxCount.coerceAtLeast(1)
        selectorConfig.cropFileEngine = null

        // onSelect reaches the picker only through this listener.
        val resultListener = AnalyticsStore(activity, onSelect, 26)

        // A rapid second tap, as judged by DoubleUtils.isFastDoubleClick, skips the launch entirely
        // and never invokes onSelect.
        if (!DoubleUtils.isFastDoubleClick()) {
            val hostActivity = activityRef.get() ?: throw NullPointerException("Activity cannot be null")
            selectorConfig.isResultListenerBack = true
            selectorConfig.onResultCallListener = resultListener
            if (selectorConfig.imageEngine == null && selectorConfig.chooseMode != 3) {
                throw NullPointerException("imageEngine is null,Please implement ImageEngine")
            }
            // The selector activity is started first, and then the enter and fade animations are
            // applied to that transition.
            hostActivity.startActivity(Intent(hostActivity, PictureSelectorSupporterActivity::class.java))
            // If animationStyle() returns null, this throws after the selector activity has
            // already been started.
            selectorConfig.selectorStyle.windowAnimationStyle!!
            hostActivity.overridePendingTransition(R.anim.ps_anim_enter, R.anim.ps_anim_fade_in)
        }
    }

    /**
     * 检查媒体权限并启动选择器。
     *
     * 已授权 READ_MEDIA_* 或旧版 READ_EXTERNAL_STORAGE 时直接启动，
     * 否则请求相册权限。
     *
     * @param activity 当前 AppCompatActivity
     * @param maxCount 最大可选数量
     * @param onResult 选择回调
     */
    @JvmStatic
    fun launchPickerWithPermission(
        activity: AppCompatActivity,
        maxCount: Int,
        onResult: Function1<*, Unit>,
    ) {
        // On Android 14 and later, either full image access or user-selected partial access is
        // enough. Android 13 needs READ_MEDIA_IMAGES, and older versions need
        // READ_EXTERNAL_STORAGE.
        val hasSelectedMediaAccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
                PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (hasSelectedMediaAccess) {
            launchPicker(activity, maxCount, onResult)
        } else {
            // Without access, the launch is left to an ActivityCallback that receives the same
            // activity, count and callback.
            ActivityUtils.requestPermission(
                activity,
                PermissionType.PHOTOS,
                ActivityCallback(
                    activity,
                    maxCount,
                    onResult,
                ),
            )
        }
    }

    /**
     * 打开图片输入流：content/android.resource 通过 ContentResolver 打开，
     * 其余按本地文件路径打开，文件不存在时返回 null。
     */
    @Throws(FileNotFoundException::class)
    fun openImageStream(context: Context, source: String): InputStream? {
        val uri = Uri.parse(source)
        // The lowercased scheme picks the route, so CONTENT and content behave the same. A string
        // without a scheme, e.g. "/data/x.jpg", is read as a plain path. File URIs and plain paths
        // return null unless they name an existing regular file.
        return when ((uri.scheme ?: "").lowercase()) {
            // ContentResolver.openInputStream throws FileNotFoundException when the target cannot
            // be opened, which is why the function declares @Throws.
            ContentResolver.SCHEME_ANDROID_RESOURCE, ContentResolver.SCHEME_CONTENT ->
                context.contentResolver.openInputStream(uri)
            "file" -> uri.path?.let(::File)?.takeIf(File::isFile)?.let(::FileInputStream)
            else -> File(source).takeIf(File::isFile)?.let(::FileInputStream)
        }
    }

    /** 将选取的图片复制到 filesDir 下的 directoryName 目录，返回复制出的文件；扩展名按图片实际格式，格式或尺寸不支持时失败。 */
    fun copyPickedFile(context: Context, uri: Uri, directoryName: String): Result<File> = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (openImageStream(context, uri.toString()) ?: throw FileNotFoundException(uri.toString())).use { BitmapFactory.decodeStream(it, null, bounds) }
        val extension = ImageMimeTypes.extensionFor(bounds.outWidth, bounds.outHeight, bounds.outMimeType.orEmpty())
            ?: throw IOException("图片格式或尺寸不支持")
        val target = File(File(context.filesDir, directoryName).apply { mkdirs() }, "${java.util.UUID.randomUUID()}.$extension")
        (openImageStream(context, uri.toString()) ?: throw FileNotFoundException(uri.toString())).use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        target
    }

    /**
     * 将 FileProvider URI 解析为本地文件。
     *
     * 验证 URI 来自本应用的 FileProvider，且规范路径位于 picked-media 目录内。
     *
     * @param context 应用上下文
     * @param uri FileProvider URI
     * @return 解析后的文件，若 URI 无效或路径非法则返回 null
     */
    fun resolvePickedFile(context: Context, uri: Uri): File? {
        if (uri.authority != "${context.packageName}.fileprovider" ||
            uri.pathSegments.firstOrNull() != "picked_media"
        ) {
            return null
        }

        // Only the last segment is used, and it is looked up directly under picked-media.
        val fileName = uri.lastPathSegment ?: return null
        val directory = File(context.filesDir, "picked-media")
        val file = File(directory, fileName)
        // Canonical paths resolve "..", so a last segment of ".." maps to filesDir, fails the
        // prefix test and returns null. If canonicalization throws, runCatching turns that into
        // false, which also returns null.
        return runCatching {
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
        }.getOrDefault(false).takeIf { it }?.let {
            file
        }
    }

    /**
     * 删除 FileProvider URI 关联的本地文件。
     *
     * @param context 应用上下文
     * @param uri FileProvider URI
     * @return true 表示文件已成功删除
     */
    fun deletePickedFile(context: Context, uri: Uri): Boolean {
        val file = resolvePickedFile(context, uri) ?: return false
        // Returns false both when the URI is rejected and when File.delete fails, e.g. because the
        // file is already gone.
        return file.delete() == true
    }

    /**
     * 将 FileProvider 关联文件的最后修改时间更新为当前时间。
     *
     * @param context 应用上下文
     * @param uri FileProvider URI
     */
    fun touchPickedFile(context: AppCompatActivity, uri: Uri) {
        // Directories and missing files are skipped. The new timestamp resets the file's age,
        // which delays its removal by PickedMediaCleaner.
        val file = resolvePickedFile(context, uri)?.takeIf(File::isFile) ?: return
        file.setLastModified(System.currentTimeMillis())
    }
}
