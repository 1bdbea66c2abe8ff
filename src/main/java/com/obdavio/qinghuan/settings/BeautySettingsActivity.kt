/*
 * Shows a full-screen mirrored camera preview with beauty controls on top. onCreate loads the
 * stored skin values, shape values and current filter, then builds an edge-to-edge layout: the
 * preview, back and save buttons, and a bottom panel. It starts the preview once camera permission
 * is held. refreshBottomPanel rebuilds the panel from scratch on every call, choosing its content
 * from mode (0 skin, 1 shape, 2 filter) and selectedId. Click, slider and scroll events go to
 * helper listeners that receive this activity. The preview follows onResume and onPause through
 * trtcCloud, and every exit path runs through saveAndClose.
 */
package com.obdavio.qinghuan.settings

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import app.callback.ClickDispatcher
import app.settings.BeautySeekBarListener
import app.settings.BeautySettingsClickListener
import app.settings.BeautySettingsTask
import app.settings.ParamSpec
import app.settings.ScrollValueListener
import app.settings.SettingsValidator
import app.settings.SocialSettingsStore
import app.feed.ImageViewTask
import app.feed.ClickDispatcher as ItemClickListener
import app.ui.widget.PermissionType
import app.util.ActivityUtils
import callbacks.MediaRemoveListener
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.network.AgreeCallback
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager

class BeautySettingsActivity : ComponentActivity() {
    /**
     * Created in onCreate and holds every view; it is the view passed to setContentView.
     */
    lateinit var root: FrameLayout
    /**
     * Full-screen surface that startCameraPreview hands to startLocalPreview, so it must exist
     * before any preview start.
     */
    lateinit var preview: TXCloudVideoView
    /**
     * Emptied and refilled by every refreshBottomPanel call, so no reference to its children
     * survives a refresh.
     */
    lateinit var bottomPanel: LinearLayout
    /**
     * Assigned first in onCreate, because the map loading and buildItems below both read from it.
     */
    lateinit var store: SocialSettingsStore

    /**
     * Non-null only after startCameraPreview has fully set up a preview, and cleared by
     * stopCameraPreview. The null check in startCameraPreview relies on this to avoid starting
     * twice.
     */
    var trtcCloud: TRTCCloud? = null
    /**
     * Tab index 0, 1 or 2. It picks skin or shape keys in buildItems and the filter grid when 2,
     * colours the active tab, and indexes scrollPositions, so it must stay within 0..2.
     */
    var mode: Int = 0
    /**
     * Matches ParamSpec.index, which buildItems makes 1-based. Null, or an index with no matching
     * item, leaves the slider strip without a slider.
     */
    var selectedId: Int? = null
    /**
     * Loaded once in onCreate from the skin keys. saveAndClose writes each entry back under its
     * key.
     */
    var beautyValues = emptyMap<String, Int>()
    /**
     * Despite the name, this is keyed by SocialSettingsStore.shapeKeys and filled from
     * getBeautyValue. It is written back in saveAndClose in the same way as beautyValues.
     */
    var filterValues = emptyMap<String, Int>()
    /**
     * Starts from the stored filter in onCreate. saveAndClose stores it with setCurrentFilter.
     */
    var currentFilter = "原图"
    /**
     * Set by the first saveAndClose, so later calls skip the store writes and only call finish()
     * again.
     */
    var exiting = false
    /**
     * Checked in onCreate before asking for camera permission. Nothing shown here sets it.
     */
    var permissionRequested = false
    /**
     * Points at the scroll view made by the latest refreshBottomPanel. saveScrollPosition reads
     * its scrollX.
     */
    var filterScrollView: HorizontalScrollView? = null
    /**
     * Holds one saved horizontal scroll offset per mode, all starting at 0.
     */
    @JvmField
    val scrollPositions = intArrayOf(0, 0, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        store = SocialSettingsStore(this)
        // Lets content draw behind the system bars. That is why the top buttons and the bottom
        // panel add status and navigation bar heights as margins.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        )
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.BLACK
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // False gives light icons on the transparent status bar and the black navigation bar.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes =
                window.attributes.apply {
                    // Lets the preview extend into a display cutout on API 28 and up.
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system adding a contrast scrim behind the black navigation bar on API 29
            // and up.
            window.isNavigationBarContrastEnforced = false
        }

        // associateWith keeps key order and makes one store read per key. A duplicate key would
        // keep only one entry.
        beautyValues = SocialSettingsStore.skinKeys.associateWith { store.getBeautyValue(it) }
        filterValues = SocialSettingsStore.shapeKeys.associateWith { store.getBeautyValue(it) }
        currentFilter = store.getCurrentFilter()

        // Sends the system back gesture through the same save path as the two buttons, so every
        // exit writes the values.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    saveAndClose()
                }
            },
        )

        root =
            FrameLayout(this).apply {
                setBackgroundColor(Color.BLACK)
            }

        preview = TXCloudVideoView(this)
        root.addView(
            preview,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )

        root.addView(
            TextView(this).apply {
                text = "‹"
                contentDescription = "返回"
                gravity = Gravity.CENTER
                textSize = 38f
                setTextColor(Color.WHITE)
                background =
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0x50000000)
                    }
                setOnClickListener { saveAndClose() }
            },
            FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.START).apply {
                // The status bar height plus 10dp places the button just below the bar. With 3x
                // density and a 72px bar, the margin is 72 + 30 = 102px.
                topMargin = getStatusBarHeight() + dp(10)
                marginStart = dp(14)
            },
        )

        root.addView(
            TextView(this).apply {
                text = "保存"
                contentDescription = "保存美颜设置"
                gravity = Gravity.CENTER
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                background =
                    GradientDrawable().apply {
                        setColor(0x50000000)
                        cornerRadius = dp(20).toFloat()
                    }
                // The sliders, restore and filters write the store as they go: saving keeps that.
                setOnClickListener(BeautySettingsClickListener(this@BeautySettingsActivity, 0))
            },
            FrameLayout.LayoutParams(dp(68), dp(44), Gravity.TOP or Gravity.END).apply {
                topMargin = getStatusBarHeight() + dp(14)
                marginEnd = dp(14)
            },
        )

        // A top-to-bottom gradient from fully transparent to mostly opaque dark grey, so the
        // preview shows through the top of the panel.
        bottomPanel =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background =
                    GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(0x00101010, 0x8F101010.toInt(), 0xE6090909.toInt()),
                    )
                setPadding(0, dp(12), 0, 0)
            }
        // The panel is a fixed 286dp tall and is raised by the navigation bar height so it clears
        // the system buttons.
        root.addView(
            bottomPanel,
            FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(286),
                    Gravity.BOTTOM,
                )
                .apply { bottomMargin = getNavigationBarHeight() },
        )

        setContentView(root)
        // Fills the panel before the camera starts, so the controls appear even when permission is
        // missing or the preview fails.
        refreshBottomPanel()

        // With permission already granted the preview starts here. The later onResume call then
        // returns early because trtcCloud is already set.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraPreview()
        } else if (!permissionRequested) {
            ActivityUtils.requestPermission(
                this,
                PermissionType.CAMERA_BEAUTY,
                BeautySettingsTask(this, 1),
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the preview after onPause stopped it, but only if permission is still granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraPreview()
        }
    }

    override fun onPause() {
        // Stops before super.onPause() so the camera is released while the activity is still in a
        // valid state.
        stopCameraPreview()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored.
        if (requestCode != 2301) {
            return
        }
        // An empty grantResults gives null from firstOrNull, which counts as a denial and shows
        // the toast.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCameraPreview()
        } else {
            Toast.makeText(this, "开启相机权限后才能预览美颜效果", Toast.LENGTH_SHORT).show()
        }
    }

    fun startCameraPreview() {
        // A second call while a preview is running does nothing, which keeps onCreate and onResume
        // from starting two previews.
        if (trtcCloud != null) return
        runCatching {
            // trtcCloud is assigned only after the whole also block succeeds. An exception partway
            // through lands in onFailure with the field still unset.
            trtcCloud =
                TRTCCloud.sharedInstance(applicationContext).also { cloud ->
                    QinghuanBeautyManager.attach(this, cloud, true)
                    cloud.setLocalRenderParams(
                        TRTCCloudDef.TRTCRenderParams().apply {
                            fillMode = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL
                            mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE
                        },
                    )
                    cloud.setVideoEncoderParam(
                        TRTCCloudDef.TRTCVideoEncParam().apply {
                            videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720
                            videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT
                            videoFps = 15
                            videoBitrate = 1_200
                        },
                    )
                    cloud.startLocalPreview(true, preview)
                    QinghuanBeautyManager.refresh()
                }
        }.onFailure {
            // Clears the field so a later onResume can try again. The user sees only the short
            // toast.
            trtcCloud = null
            Toast.makeText(this, "摄像头预览不可用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopCameraPreview() {
        // The field is cleared before the stop calls, so if they throw, runCatching swallows it
        // and the next start still creates a fresh preview.
        trtcCloud?.let { cloud ->
            trtcCloud = null
            runCatching {
                cloud.stopLocalPreview()
                QinghuanBeautyManager.detach(cloud)
            }
        }
    }

    internal fun buildItems(): List<ParamSpec> {
        // Any mode other than 0, including 2, yields the shape keys.
        val keys = if (mode == 0) SocialSettingsStore.skinKeys else SocialSettingsStore.shapeKeys
        // Values are read straight from the store, not from beautyValues or filterValues. Index is
        // position + 1, so the first key gets index 1.
        return keys.mapIndexed { index, key -> ParamSpec(index + 1, store.getBeautyValue(key), key) }
    }

    fun refreshBottomPanel() {
        bottomPanel.removeAllViews()
        // buildItems is called for every refresh to find the selected item. An id with no match
        // leaves selectedItem null and hides the slider.
        val selectedItem = selectedId?.let { id -> buildItems().firstOrNull { it.index == id } }
        bottomPanel.addView(
            FrameLayout(this).apply panel@{
                // INVISIBLE keeps the 48dp strip in the layout, so the option row does not jump
                // when a slider appears or disappears.
                visibility = if (selectedItem != null && mode != 2) View.VISIBLE else View.INVISIBLE
                if (selectedItem != null && mode != 2) {
                    val valueBubble =
                        TextView(context).apply {
                            gravity = Gravity.CENTER
                            textSize = 12f
                            typeface = Typeface.DEFAULT_BOLD
                            setTextColor(Color.WHITE)
                            background =
                                GradientDrawable().apply {
                                    setColor(0xFF1FC5FF.toInt())
                                    cornerRadius = dp(12).toFloat()
                                }
                            visibility = View.INVISIBLE
                        }
                    val seekBar =
                        SeekBar(context).apply {
                            // The slider runs from 0 to 10 and starts at the item's stored value.
                            // A value above 10 would be pinned at the end.
                            max = 10
                            progress = selectedItem.value
                            progressTintList = android.content.res.ColorStateList.valueOf(0xFF1FC5FF.toInt())
                            progressBackgroundTintList = android.content.res.ColorStateList.valueOf(0xCCFFFFFF.toInt())
                            thumbTintList = android.content.res.ColorStateList.valueOf(0xFF1FC5FF.toInt())
                            splitTrack = false
                            // The listener receives the activity, the item, the bubble, the slider
                            // and the strip, so it has everything it needs to update them.
                            setOnSeekBarChangeListener(
                                BeautySeekBarListener(
                                    this@BeautySettingsActivity,
                                    selectedItem,
                                    valueBubble,
                                    this,
                                    this@panel,
                                ),
                            )
                        }
                    addView(seekBar, FrameLayout.LayoutParams(dp(252), dp(40), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
                    // The bubble sits at the top-left of the strip and stays invisible until
                    // something else shows it.
                    addView(valueBubble, FrameLayout.LayoutParams(dp(34), dp(24), Gravity.TOP or Gravity.START))
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)),
        )

        val row =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), 0, dp(12), 0)
            }
        // Filter mode shows one thumbnail per name in SettingsValidator.filterNames instead of the
        // restore button and option list.
        if (mode == 2) {
            SettingsValidator.filterNames.forEach { item ->
                val selectedFilter = store.getCurrentFilter() == item
                row.addView(
                    LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        setPadding(dp(3), dp(1), dp(3), 0)
                        addView(
                            FrameLayout(context).apply {
                                background =
                                    GradientDrawable().apply {
                                        setColor(if (selectedFilter) 0xFF1FC5FF.toInt() else Color.TRANSPARENT)
                                        cornerRadius = dp(5).toFloat()
                                    }
                                setPadding(dp(2), dp(2), dp(2), dp(2))
                                addView(
                                    ImageView(context).apply {
                                        // Names not listed here, such as the default original
                                        // filter, fall back to the origin thumbnail.
                                        setImageResource(
                                            when (item) {
                                                "清新" -> R.drawable.qh_beauty_filter_qingxin
                                                "恋爱" -> R.drawable.qh_beauty_filter_romance
                                                "粉嫩" -> R.drawable.qh_beauty_filter_fennen
                                                "蓝调" -> R.drawable.qh_beauty_filter_landiao
                                                "怀旧" -> R.drawable.qh_beauty_filter_huaijiu
                                                "清凉" -> R.drawable.qh_beauty_filter_qingliang
                                                "日系" -> R.drawable.qh_beauty_filter_rixi
                                                "冷酷" -> R.drawable.qh_beauty_filter_cool
                                                "初恋" -> R.drawable.qh_beauty_filter_chulian
                                                "唯美" -> R.drawable.qh_beauty_filter_weimei
                                                "黑猫" -> R.drawable.qh_beauty_filter_blackcat
                                                "奶茶" -> R.drawable.qh_beauty_filter_naicha
                                                "蜜桃粉" -> R.drawable.qh_beauty_filter_mitaofen
                                                "黑白" -> R.drawable.qh_beauty_filter_blackwhite
                                                "浪漫" -> R.drawable.qh_beauty_filter_langman
                                                else -> R.drawable.qh_beauty_filter_origin
                                            },
                                        )
                                        scaleType = ImageView.ScaleType.CENTER_CROP
                                        background =
                                            GradientDrawable().apply {
                                                setColor(0x33000000)
                                                cornerRadius = dp(4).toFloat()
                                            }
                                    },
                                    FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                    ),
                                )
                            },
                            LinearLayout.LayoutParams(dp(72), dp(88)),
                        )
                        addView(
                            TextView(context).apply {
                                text = item
                                gravity = Gravity.CENTER
                                textSize = 13f
                                setTextColor(if (selectedFilter) 0xFF1FC5FF.toInt() else Color.WHITE)
                            },
                            LinearLayout.LayoutParams(dp(80), dp(30)),
                        )
                        // The click listener gets the filter name. Each cell is 84dp wide: the
                        // 72dp thumbnail plus padding.
                        setOnClickListener(ItemClickListener(this@BeautySettingsActivity, item, 13))
                        layoutParams = LinearLayout.LayoutParams(dp(84), ViewGroup.LayoutParams.MATCH_PARENT)
                    },
                )
            }
        } else {
            // The restore option always comes first in skin and shape modes and is never drawn as
            // selected.
            row.addView(
                createOptionView(
                    label = "恢复",
                    iconRes = R.drawable.qh_beauty_origin,
                    selected = false,
                    onClick = BeautySettingsTask(this, 0),
                ),
            )
            buildItems().forEach { item ->
                val iconRes =
                    if (mode == 0) {
                        // Only indexes 1 to 3 have their own skin icons. Index 4 and above share
                        // the brightness icon.
                        when (item.index) {
                            1 -> R.drawable.qh_beauty_white
                            2 -> R.drawable.qh_beauty_buffing
                            3 -> R.drawable.qh_beauty_ruddy
                            else -> R.drawable.qh_beauty_brightness
                        }
                    } else {
                        // Indexes 1 to 11 map to their own shape icons, and 12 or higher falls
                        // back to the last one. For example, a 13th key would reuse that icon.
                        when (item.index) {
                            1 -> R.drawable.qh_beauty_face_bigeye
                            2 -> R.drawable.qh_beauty_face_thinface
                            3 -> R.drawable.qh_beauty_face_mouth
                            4 -> R.drawable.qh_beauty_face_thinnose
                            5 -> R.drawable.qh_beauty_face_chin
                            6 -> R.drawable.qh_beauty_face_forehead
                            7 -> R.drawable.qh_beauty_face_eyebrow
                            8 -> R.drawable.qh_beauty_face_canthus
                            9 -> R.drawable.qh_beauty_face_eyedistance
                            10 -> R.drawable.qh_beauty_face_eyealea
                            11 -> R.drawable.qh_beauty_face_shaveface
                            else -> R.drawable.qh_beauty_face_longnose
                        }
                    }
                row.addView(
                    createOptionView(
                        label = item.name,
                        iconRes = iconRes,
                        selected = selectedId == item.index,
                        onClick = AgreeCallback(this, item, 6),
                    ),
                )
            }
        }
        val filterScroll =
            HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                // The scroll listener is created with the mode that was current for this refresh.
                setOnScrollChangeListener(ScrollValueListener(this@BeautySettingsActivity, mode))
                addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // post runs the task on the UI thread after this refresh returns, when the scroll
                // view has been attached to the panel.
                post(ImageViewTask(mode, 2, this, this@BeautySettingsActivity))
            }
        filterScrollView = filterScroll
        // The panel's children, top to bottom, are the 48dp strip, the 150dp row, a 1dp divider
        // and the 62dp tabs. With the 12dp top padding that is 273dp, which fits inside the 286dp
        // panel.
        bottomPanel.addView(filterScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)))

        bottomPanel.addView(
            View(this).apply { setBackgroundColor(0x33FFFFFF) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)),
        )
        bottomPanel.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                // The tab's position is the mode number it stands for (0, 1 or 2), which is passed
                // to its click listener and used for highlighting.
                listOf("美肤", "美型", "滤镜").forEachIndexed { index, name ->
                    addView(
                        TextView(context).apply {
                            text = name
                            gravity = Gravity.CENTER
                            textSize = 17f
                            typeface = Typeface.DEFAULT_BOLD
                            setTextColor(if (mode == index) 0xFF1FC5FF.toInt() else Color.WHITE)
                            setOnClickListener(MediaRemoveListener(this@BeautySettingsActivity, index, 2))
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
                    )
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62)),
        )
    }

    fun createOptionView(
        label: String,
        iconRes: Int,
        selected: Boolean,
        onClick: () -> Unit,
    ): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The whole column is clickable, not just the icon, so a tap on the label also
            // triggers the click.
            isClickable = true
            isFocusable = true
            setPadding(dp(4), dp(4), dp(4), dp(2))
            addView(
                FrameLayout(context).apply {
                    background =
                        GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            // Selection changes both the circle fill and the icon tint, so a
                            // selected option stands out without a separate marker.
                            setColor(if (selected) 0x884A4547.toInt() else 0x4DFFFFFF)
                        }
                    addView(
                        ImageView(context).apply {
                            setImageResource(iconRes)
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                            imageTintList =
                                android.content.res.ColorStateList.valueOf(
                                    if (selected) 0xFF1FC5FF.toInt() else Color.WHITE,
                                )
                        },
                        FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
                    )
                },
                LinearLayout.LayoutParams(dp(62), dp(62)),
            )
            addView(
                TextView(context).apply {
                    text = label
                    gravity = Gravity.CENTER
                    textSize = 13f
                    setTextColor(if (selected) 0xFF1FC5FF.toInt() else Color.WHITE)
                    maxLines = 1
                },
                LinearLayout.LayoutParams(dp(72), dp(34)),
            )
            // The plain lambda is wrapped before being set as the listener.
            setOnClickListener(ClickDispatcher(10, onClick))
            layoutParams = LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    // Writes the held values and filter back to the store once, then closes.
    fun saveAndClose() {
        // Only the first call writes. Every call still reaches finish(), so repeated taps or a
        // back press during exit just close again.
        if (!exiting) {
            beautyValues.forEach { (key, value) -> store.setBeautyValue(key, value) }
            filterValues.forEach { (key, value) -> store.setBeautyValue(key, value) }
            store.setCurrentFilter(currentFilter)
            // Applies the saved values to the beauty engine straight away.
            QinghuanBeautyManager.refresh()
        }
        exiting = true
        finish()
    }

    fun saveScrollPosition() {
        // If no scroll view has been built yet, the saved offset for this mode stays as it was.
        scrollPositions[mode] = filterScrollView?.scrollX ?: scrollPositions[mode]
    }

    fun getStatusBarHeight(): Int {
        // Looks up the platform dimension by name and returns 0 when the resource is missing.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun getNavigationBarHeight(): Int {
        // Same lookup as the status bar. Devices without the dimension get a 0 margin.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Truncates toward zero. At density 2.625, dp(14) = 36.75 becomes 36px, while dp(48) at
     * density 2.75 is exactly 132px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val defaultMode = 0
    }
}
