/*
 * Runs one of several startup jobs chosen by type. Type 0 seeds app locales once and marks the
 * locale state initialized, type 1 trims caches, and type 2 resets realtime call state. Types 3, 4
 * and 5 form a chain: the task built from ProfileInstallerInitializer posts a type 4 task to the
 * main looper after a random delay, which hands a type 5 task to a fresh single-thread executor
 * that starts the service launcher.
 */
package app.startup

import account.storage.CacheTrimmer
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.profileinstaller.ProfileInstallerInitializer
import app.bundle.LocaleListHolder
import app.bundle.LocaleListWrapper
import app.call2.ApplicationLock
import app.call2.CallGateStore
import app.call2.ObjectPool
import app.call2.RealtimeSyncLifecycle
import app.exec.ConfigSource
import app.locales.DefaultLocaleListHelper
import app.util.AsyncHandlerFactory
import app.util.ServiceLauncher
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class StartupTask : Runnable {

    val type: Int
    val context: Context

    constructor(context: Context, type: Int) {
        this.context = context
        this.type = type
    }

    constructor(
        initializer: ProfileInstallerInitializer,
        context: Context,
    ) {
        this.context = context
        // The initializer is only used to pick this constructor and is not stored.
        this.type = 3
    }

    override fun run() {
        when (type) {
            0 -> {
                val context = context
                if (Build.VERSION.SDK_INT >= 33) {
                    val compName = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
                    val pm = context.packageManager

                    // The component's enabled state acts as a done marker: once enabled below,
                    // later runs skip the whole block.
                    val alreadyStarted =
                        pm.getComponentEnabledSetting(compName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

                    if (!alreadyStarted) {
                        val localeList: LocaleListHolder = if (Build.VERSION.SDK_INT >= 33) {
                            var result: LocaleListHolder? = null
                            // The first delegate with a live context decides the current locales.
                            for (weakRef in AppLocalesState.activityDelegates) {
                                val delegate = weakRef.get() ?: continue
                                val ctx = (delegate as ActivityDelegate).context ?: continue
                                val lm = ctx.getSystemService(Context.LOCALE_SERVICE)
                                if (lm != null) {
                                    val list = LocaleManagerHelper.getLocaleList(lm)
                                    result = LocaleListHolder(LocaleListWrapper(list))
                                }
                                // The search stops at the first delegate with a live context even
                                // when no locale service is returned, leaving the holder empty.
                                break
                            }
                            result ?: LocaleListHolder.empty
                        } else {
                            AppLocalesState.requestedLocales ?: LocaleListHolder.empty
                        }
                        // With no locales found, the defaults from DefaultLocaleListHelper are
                        // written to the system locale manager.
                        if (localeList.impl.localeList.isEmpty) {
                            val defaultTag = DefaultLocaleListHelper.getDefaultLocales(context)
                            val lm = context.getSystemService(Context.LOCALE_SERVICE)
                            if (lm != null) {
                                val list = LanguageListHelper.toLocaleList(defaultTag)
                                LocaleManagerHelper.setLocaleList(lm, list)
                            }
                        }
                        // DONT_KILL_APP keeps the running process alive while the component state
                        // changes.
                        pm.setComponentEnabledSetting(
                            compName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP,
                        )
                    }
                }
                // Set on every SDK level and whether or not the block above ran.
                AppLocalesState.initialized = true
            }

            1 -> {
                val context = context
                val flag = CacheTrimmer.cleanupRunning
                try {
                    CacheTrimmer.cleanupCache(context)
                } finally {
                    // Resetting in finally clears the running flag even when cleanup throws, so a
                    // later trim can start.
                    flag.set(false)
                }
            }

            2 -> {
                val context = context
                RealtimeSyncLifecycle.resetState(true, true)
                val currentMigrations = CallGateStore.migrationsByStart
                // The migration map is cleared while holding its own monitor, so concurrent users
                // never see a half-cleared map.
                synchronized(currentMigrations) { currentMigrations.map.clear() }
                // Waits until no other thread holds the lock.
                synchronized(ApplicationLock.delegate.lock) { }
                // The pool is cleared only after the lock wait above has returned.
                ObjectPool.pool.clear()
                RealtimeSyncLifecycle.clearPendingRooms(context)
            }

            3 -> {
                val context = context
                val mainLooper = Looper.getMainLooper()
                // On API 28 and later the handler posts asynchronous messages on the main looper.
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) {
                    AsyncHandlerFactory.createAsync(mainLooper)
                } else {
                    Handler(mainLooper)
                }
                val maxDelay = 1000
                val randomDelay = Random().nextInt(maxDelay)
                // nextInt(1000) yields 0 to 999, so the delay is 5000 to 5999 ms; a draw of 372
                // gives 5372 ms.
                val totalDelay = randomDelay + 5000
                val runnable = StartupTask(context, 4)
                handler.postDelayed(runnable, totalDelay.toLong())
            }

            4 -> {
                val context = context
                // Core size 0 and keep-alive 0 let the single worker thread end once the type 5
                // task finishes.
                val executor = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
                val delayed = StartupTask(context, 5)
                executor.execute(delayed)
            }

            else -> {
                val options = ServiceLauncher.options
                // Types 5 and up all start the launcher with a ConfigSource of 1, the shared
                // options and false.
                ServiceLauncher.start(context, ConfigSource(1), options, false)
            }
        }
    }
}
