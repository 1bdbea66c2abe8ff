package com.obdavio.qinghuan.chat

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.feed.ActivityClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey

/** Shows one chat or evidence image full screen (extras image_url, image_version); a tap closes it. */
class ChatImageViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("image_url").orEmpty()
        if (url.isBlank()) {
            finish()
            return
        }
        val version = intent.getStringExtra("image_version").orEmpty()
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "查看图片，点击关闭"
            setOnClickListener(ActivityClickListener(this@ChatImageViewerActivity, 22))
        }
        root.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        Glide.with(this).load(url).signature(ObjectKey(version)).into(image)
    }

    companion object {
        const val ZERO_VALUE = 0
    }
}
