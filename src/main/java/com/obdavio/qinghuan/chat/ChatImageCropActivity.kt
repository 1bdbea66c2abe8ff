package com.obdavio.qinghuan.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.profile.AvatarCropChangeListener
import app.util2.AppUtils
import com.obdavio.qinghuan.profile.AvatarCropActivity

/**
 * The crop screen started with a picture already chosen ("source_uri") and a "purpose" ("avatar").
 * It opens with that picture loaded; the crop is saved as the avatar file, and the result carries
 * that file's Uri as its data.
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

    override fun setResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            super.setResult(resultCode, Intent().setData(Uri.fromFile(AppUtils.getAvatarFile(this))))
        } else {
            super.setResult(resultCode)
        }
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
