package com.obdavio.qinghuan.profile

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import app.feed.ImageLoader
import app.ui.widget.createStyledTextView
import com.obdavio.qinghuan.R

/**
 * One album photo at full width with its review status, as AlbumActivity hands it over
 * ("photoId", "imageUrl", "status" label, "isCover", "contentDescription").
 */
class PhotoReviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageUrl = intent.getStringExtra("imageUrl").orEmpty()
        val status = intent.getStringExtra("status").orEmpty()
        val isCover = intent.getBooleanExtra("isCover", false)
        val density = resources.displayMetrics.density
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(createStyledTextView(context, "‹", 26f).apply {
                    minWidth = (44 * density).toInt()
                    contentDescription = "返回"
                    setOnClickListener { finish() }
                })
                addView(createStyledTextView(context, "照片详情", 18f))
            })
            addView(ImageView(context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = intent.getStringExtra("contentDescription") ?: "相册照片"
                if (imageUrl.isNotBlank()) {
                    ImageLoader.loadRemoteImage(context, this, imageUrl, R.drawable.remote_photo_placeholder, "album")
                } else {
                    setImageResource(R.drawable.remote_photo_placeholder)
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (12 * density).toInt() })
            addView(createStyledTextView(context, listOf(status, if (isCover) "封面" else "").filter { it.isNotBlank() }.joinToString(" · "),
                14f, "#5F5662", false, Gravity.CENTER).apply {
                minHeight = (48 * density).toInt()
            })
        }
        setContentView(ScrollView(this).apply { addView(content) })
    }
}
