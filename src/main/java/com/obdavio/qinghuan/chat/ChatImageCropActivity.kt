package com.obdavio.qinghuan.chat

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.profile.AvatarCropChangeListener
import com.obdavio.qinghuan.profile.AvatarCropActivity

/**
 * The crop screen started with a picture already chosen ("source_uri") and a "purpose" ("avatar").
 * It opens with that picture loaded; the crop is saved as the avatar file (AppUtils.saveAvatar) and
 * the caller reads it from there on RESULT_OK.
 */
class ChatImageCropActivity : AvatarCropActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getStringExtra("source_uri")?.let(Uri::parse)
        if (source == null) {
            Toast.makeText(this, "无法读取所选图片", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (savedInstanceState == null || !hasImage) AvatarCropChangeListener(this, 0).invoke(listOf(source))
    }

    /** The caller's picture is not the crop screen's to delete. */
    override fun onDestroy() {
        sourceUri = null
        super.onDestroy()
    }

    companion object {
        @JvmField
        val DEFAULT_FLAG = 0
    }
}
