package com.obdavio.qinghuan

import android.app.Application
import app.auth.ActivityLifecycleTracker
import app.call2.CallActivityTracker
import app.call2.RealtimeSyncLifecycle
import app.glide.RemoteImageLoaderFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager
import core.AppContextHolder
import core.AppHolder
import java.io.InputStream

/** The app's process entry: shared context holders, activity lifecycle tracking, the image loader, beauty SDK. */
class QinghuanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppHolder.application = this
        AppContextHolder.appContext = applicationContext
        RealtimeSyncLifecycle.app = this
        RealtimeSyncLifecycle.ownerSession = RealtimeSyncLifecycle.loadOwnerSession(this)
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        registerActivityLifecycleCallbacks(CallActivityTracker)
        registerActivityLifecycleCallbacks(RealtimeSyncLifecycle)
        // Remote images load through the app's own loader: only trusted URLs on the API's host, over its HTTP client.
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, RemoteImageLoaderFactory(this))
        QinghuanBeautyManager.init(this)
    }
}
