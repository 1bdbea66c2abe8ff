package com.obdavio.qinghuan

import android.app.Application
import app.auth.ActivityLifecycleTracker
import app.call2.CallActivityTracker
import app.call2.RealtimeSyncLifecycle
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager
import core.AppContextHolder
import core.AppHolder

/** The app's process entry: shared context holders, activity lifecycle tracking, beauty SDK. */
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
        QinghuanBeautyManager.init(this)
    }
}
