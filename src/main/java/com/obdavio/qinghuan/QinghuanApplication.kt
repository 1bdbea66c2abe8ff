package com.obdavio.qinghuan

import android.app.Application
import app.auth.ActivityLifecycleTracker
import app.call2.CallActivityTracker
import app.call2.RealtimeSyncLifecycle
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager

/**
 * The app's Application: tracks the screens for the call sync, the call window and the session,
 * and starts the beauty renderer (whose licence check decides whether effects run).
 */
class QinghuanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RealtimeSyncLifecycle.app = this
        registerActivityLifecycleCallbacks(RealtimeSyncLifecycle)
        registerActivityLifecycleCallbacks(CallActivityTracker)
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        QinghuanBeautyManager.init(this)
    }
}
