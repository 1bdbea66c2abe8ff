/*
 * Shows a storage screen that puts a placeholder in the content area and then queues a scan task
 * on the CacheSpaceGuard's executor. Rows, dividers, section spacing and confirmation dialogs are
 * built by public helpers on this activity. showClearResult shows a toast with the outcome of a
 * clear and then calls loadStorageStats again, so every clear is followed by a fresh scan that
 * wipes and rebuilds the content. The executor lives as long as the screen and is shut down in
 * onDestroy.
 */
package com.obdavio.qinghuan.settings

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import databinding.ActivityBinding
import app.settings.AlertUtils.formatSize
import account.storage.CacheSpaceGuard
import app.settings.StorageManagementLambda
import app.tasks.CallbackDispatcher
import app.tasks.TaskRunnable
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog

class StorageManagementActivity : AppCompatActivity() {

    lateinit var binding: ActivityBinding

    /**
     * Created in onCreate. Its executor runs every scan queued by loadStorageStats and is shut
     * down when the screen is destroyed.
     */
    lateinit var manager: CacheSpaceGuard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The manager must be assigned before loadStorageStats runs, because that method reads
        // manager.executor.
        manager    = CacheSpaceGuard(this)
        binding.backButton.setOnClickListener { finish() }
        binding.subtitle.visibility = View.GONE
        binding.title.text = "存储空间"
        loadStorageStats()
    }

    /**
     * The executor is shut down before super.onDestroy, so it stops taking new scan tasks once the
     * screen is finishing.
     */
    override fun onDestroy() { manager.executor.shutdown(); super.onDestroy() }

    fun loadStorageStats() {
        // Removing all views first makes each call replace the previous stats or placeholder
        // instead of stacking below them.
        binding.content.removeAllViews()
        binding.content.addView(TextView(this).apply {
            text = "正在统计本机存储…"; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#817984"))
            // The placeholder keeps a minimum height of 180 dp, so the screen does not collapse
            // while the scan is pending.
            textSize = 14f; minHeight = dpToPx(180)
        })
        // The scan runs on the manager's executor and reports back to this screen through the callback.
        val callback = CallbackDispatcher(this, 18)
        manager.executor.execute(TaskRunnable(manager, callback, 10))
    }

    /**
     * Appends a section at full width with a top margin given in dp. For example, 12 dp at density
     * 2.0 becomes a 24 px margin.
     */
    fun addSectionView(view: LinearLayout, topMarginDp: Int) {
        binding.content.addView(view, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dpToPx(topMarginDp) })
    }

    /**
     * The left column holds the bold title and the description, which is capped at two lines; its
     * weight of 1 lets it take all space the right column leaves. The right column shows the
     * formatted size, and the action text under it when that text is present.
     */
    fun createStorageRow(title: String, description: String, bytes: Long, actionText: String, onAction: () -> Unit): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dpToPx(88); setPadding(dpToPx(16), dpToPx(12), dpToPx(12), dpToPx(12))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply {
                    text = title; setTextColor(Color.parseColor("#302832"))
                    textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                })
                addView(TextView(context).apply {
                    text = description; setTextColor(Color.parseColor("#817984")); textSize = 12.5f
                    maxLines = 2; setPadding(0, dpToPx(4), dpToPx(8), 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                // For example, a non-blank actionText gives two lines: the formatted size, then
                // the action label. A blank actionText leaves only the size.
                text = buildString {
                    append(formatSize(bytes))
                    if (actionText.isNotBlank()) append("\n$actionText")
                }
                gravity = Gravity.CENTER
                // When actionText is blank, the size is drawn in the muted colour and no click
                // listener is set, so onAction can never run for that row.
                setTextColor(Color.parseColor(if (actionText.isNotBlank()) "#D95788" else "#817984"))
                textSize = 12.5f; minWidth = dpToPx(72); minHeight = dpToPx(48)
                if (actionText.isNotBlank()) setOnClickListener { onAction() }
            })
        }

    fun createDividerView(): View = View(this).apply {
        // An eight-digit string given to Color.parseColor is read as ARGB, so the first byte is
        // alpha. The 1 dp line starts 16 dp in, matching the start padding of the rows.
        setBackgroundColor(Color.parseColor("#124C3B52"))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)).apply { marginStart = dpToPx(16) }
    }

    /**
     * Wraps StyledDialog with confirm and cancel labels. onConfirm runs only from the confirm
     * lambda; the cancel slot is given null.
     */
    fun showConfirmDialog(title: String, message: String, onConfirm: () -> Any?) {
        StyledDialog(
            this,
            DialogSpec(
                title,
                message,
                null,
                null,
                -1,
                null,
                "确认",
                { _, _ -> onConfirm() },
                "取消",
                null,
                true,
                true,
                null
            )
        ).show()
    }
    /**
     * The product is truncated toward zero. For example, 1 dp at density 2.625 gives 2 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // Each row's action asks for confirmation first; confirming runs the matching cleanup.
    fun clearTemporaryCache() { StorageManagementLambda(this, 2)() }
    fun clearImageCache() { StorageManagementLambda(this, 3)() }
    fun clearVoiceCache() { StorageManagementLambda(this, 4)() }
    fun clearOfflineHistory() { StorageManagementLambda(this, 5)() }
    fun finishOperation(success: Boolean) = showClearResult(this, success)

    companion object {
        const val defaultCode = 0
        // The reload runs whether the clear succeeded or not, so the rebuilt rows always come from
        // a new scan rather than from the old numbers.
        fun showClearResult(activity: StorageManagementActivity, success: Boolean) {
            Toast.makeText(activity, if (success) "本机存储已更新" else "部分内容正在使用或未能清理", Toast.LENGTH_SHORT).show()
            activity.loadStorageStats()
        }
    }
}
