/*
 * The run() method picks an action by the integer code a and casts b to the type that action
 * expects, so each code must be paired with a target of the matching type or the cast throws
 * ClassCastException. The actions include invalidating a menu, loading an emoji font and reporting
 * the result, moving the process lifecycle toward paused and stopped, building a share poster and
 * returning it to the UI thread, laying out a sticky header, and recreating an activity. The
 * secondary constructor fixes the code at 14, so running such an instance rethrows its exception.
 * Any code not matched by an explicit case falls to the activity-recreate branch, so an unexpected
 * code is treated as a request to recreate an Activity.
 */
package androidx.activity

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import callbacks.MediaErrorListener
import app.bits.LongBitSet
import app.wrapper.LibraryFields
import app.callback.PosterTask
import app.config.ConfigRefresher
import app.fragment.error.FragmentException
import app.glide.PickedMediaUtils
import app.profile.AvatarCropChangeListener
import app.qinghuan.share.ShareHelper
import app.tasks.SwitchTask
import callbacks.GiftOverlayQueue
import callbacks.GiftPayload
import com.faceunity.core.media.video.encoder.MediaVideoEncoder
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.call.WarmIncomingCallGateActivity
import com.obdavio.qinghuan.gift.GiftAnimationActivity
import com.obdavio.qinghuan.invite.InvitationPosterActivity
import com.obdavio.qinghuan.people.SearchActivity
import com.obdavio.qinghuan.profile.AvatarCropActivity
import com.obdavio.qinghuan.ui.StickyHeaderScrollView
import panel.AnimatedPanel
import panel.IconPanel
import app.call2.RealtimeCallController
import app.call2.RealtimeSyncLifecycle
import recreate.RecreateCallbacks
import recreate.RecreateHelper
import androidx.core.provider.FontsContractCompat.FontInfo as g_2
import androidx.core.graphics.TypefaceCompat
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.a
import androidx.emoji2.text.b
import androidx.emoji2.text.c
import androidx.emoji2.text.d
import androidx.emoji2.text.h
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.a
import androidx.lifecycle.b
import androidx.lifecycle.c
import androidx.lifecycle.d
import androidx.lifecycle.f
import java.lang.reflect.Method

/** Runnable that performs one of several posted actions on [b], selected by [a]. */
class d_2(val b: Any?, val a: Int) : Runnable {

    /**
     * The string s is ignored; the exception becomes the target, and code 14 makes run() throw it.
     */
    constructor(s: String, b: FragmentException) : this(b, 14)

    override fun run() {
        when (a) {
            0 -> {
                (this.b as ComponentActivity).invalidateMenu()
            }

            1 -> {
                val reporter = this.b as ComponentActivity.ReportFullyDrawnExecutorApi16Impl
                val callback = reporter.mRunnable
                // The pending runnable runs at most once, because it is cleared right after it
                // runs, and a second run of this case finds null and does nothing.
                if (callback != null) {
                    callback.run()
                    reporter.mRunnable = null
                }
            }

            2 -> {
                // Looks up the reportRunnable field of the reporter by name through LibraryFields
                // and runs it, so renaming that field breaks this case.
                LibraryFields.get<Runnable>(this.b as FullyDrawnReporter, "reportRunnable").run()
            }

            3 -> {
                // Loads the emoji font and reports the result to the pending loader callback
                val b = this.b as EmojiCompat.MetadataRepoLoader
                // Returns without doing any work if h is null. h is checked under the b.d lock
                // here, and it is read again under that lock before each callback.
                synchronized(b.d) {
                    if (b.h == null) {
                        return
                    }
                }
                val e: Throwable
                try {
                    val g = b.c()
                    val e1 = g.resultCode
                    if (e1 == 2) {
                        synchronized(b.d) {
                        }
                    }
                    // Any nonzero result code, including 2, throws here, and the catch below turns
                    // the exception into an onFailed call.
                    if (e1 != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($e1)")
                    }
                    val a_: MetadataRepo
                    try {
                        val traceToken = Build.VERSION.SDK_INT
                        // Each beginSection is matched by exactly one endSection on both the
                        // normal path and the exception path, so the nested trace sections stay
                        // balanced. If create throws, the inner catch closes "create" and the
                        // outer catch closes "buildTypeface".
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val c1 = b.c
                        val a6 = b.a
                        c1.javaClass
                        val gS = arrayOf<g_2>(g)
                        // The typeface is built from the single fetched font, and the same font
                        // URI is memory-mapped. Both results are required, so a null from either
                        // one throws.
                        val typeface: Typeface? = TypefaceCompat.createFromFontInfo(a6, null, gS, 0)
                        val buffer = androidx.core.graphics.TypefaceCompatUtil.mmap(b.a, null, g.uri)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            a_ = MetadataRepo.create(typeface, buffer)
                        } catch (e2: Throwable) {
                            val traceToken3 = Build.VERSION.SDK_INT
                            Trace.endSection()
                            throw e2
                        }
                        Trace.endSection()
                    } catch (e2: Throwable) {
                        val traceToken4 = Build.VERSION.SDK_INT
                        Trace.endSection()
                        throw e2
                    }
                    Trace.endSection()
                    // h is read again under the lock instead of reusing the earlier check, and
                    // onLoaded is called only if h is still set.
                    synchronized(b.d) {
                        val h = b.h
                        if (h != null) {
                            h.onLoaded(a_)
                        }
                    }
                    b.b()
                    return
                } catch (e2: Throwable) {
                    // Any throwable from fetching, building or parsing ends up here and is
                    // reported through onFailed. b.b() then runs, just as it does on the success
                    // path.
                    e = e2
                }
                synchronized(b.d) {
                    val h = b.h
                    if (h != null) {
                        h.onFailed(e)
                    }
                }
                b.b()
            }

            4 -> {
                val b = this.b as ProcessLifecycleOwner
                val f1 = b.f
                // When b.b is 0, b.c is set and ON_PAUSE is sent. ON_STOP follows only if b.a is
                // also 0 and b.c is set, so within one run ON_PAUSE is always sent before ON_STOP.
                if (b.b == 0) {
                    b.c = true
                    f1.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                if (b.a == 0 && b.c) {
                    f1.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    b.d = true
                }
            }

            5 -> {
                val b = this.b as InvitationPosterActivity
                val defaultFlags = InvitationPosterActivity.defaultFlags
                // runCatching turns a failure into a null bitmap rather than an exception. The
                // bitmap, which may be null, is handed to the UI thread inside a PosterTask
                // created with code 0.
                val result = runCatching { ShareHelper.createSharePoster(b, b.inviteCode, b.shareUrl) }
                val bitmap: Bitmap? = result.getOrNull()
                b.runOnUiThread(PosterTask(b, bitmap, 0))
            }

            6 -> {
                (this.b as MediaVideoEncoder).releaseGL()
            }

            7 -> {
                // Calls updateLayoutParams on the ConstraintLayout by name through LibraryFields.
                LibraryFields.call<Any?>(this.b as androidx.constraintlayout.widget.ConstraintLayout, "updateLayoutParams")
            }

            8 -> {
                (this.b as SwitchTask).invoke()
            }

            9 -> {
                val b = this.b as SearchActivity
                // Clears the scheduled flag and then searches with the input's text as it is when
                // this task runs, not as it was when the task was posted.
                b.searchScheduled = false
                val binding = b.binding
                b.search((binding.searchInput as EditText).text.toString())
            }

            10 -> {
                val b = this.b as AvatarCropActivity
                val zeroValue = AvatarCropActivity.ZERO_VALUE
                // Starts the picker through PickedMediaUtils for this activity, with an
                // AvatarCropChangeListener bound to the same activity.
                PickedMediaUtils.launchPickerWithPermission(b, 1, AvatarCropChangeListener(b, 0))
            }

            11 -> {
                val b = this.b as MediaErrorListener?
                if (b != null) {
                    // A null listener does nothing. Kind 0 enqueues the payload on the overlay
                    // queue. Any other kind treats target and payload as the gift activity and its
                    // container.
                    if (b.kind != 0) {
                        val b1 = b.target as GiftAnimationActivity
                        val c1 = b.payload as FrameLayout
                        val defaultFlags = GiftAnimationActivity.defaultFlags
                        b1.finishAndClear(c1)
                    } else {
                        (b.target as GiftOverlayQueue).enqueue(b.payload as GiftPayload)
                    }
                }
            }

            12 -> {
                val b = this.b as TextView
                val parent = b.parent
                // The text view is detached only when its parent is a ViewGroup; a view with no
                // parent is left as it is.
                if (parent is ViewGroup) {
                    parent.removeView(b)
                }
            }

            13 -> {
                val b = this.b as StickyHeaderScrollView
                val s = StickyHeaderScrollView.DEFAULT_STATE
                var summary: View? = null
                var i2 = 0
                // If categoryTabs is not found, stickyView becomes null and stickyOffset keeps its
                // previous value.
                val view = b.findViewById<View>(R.id.categoryTabs)
                if (view != null) {
                    // Sum the tabs' top offsets up to this scroll view
                    var cursor: View? = view
                    // The walk stops at this scroll view or at a parent that is not a View. For
                    // example, tabs at top 40 inside a container at top 120 give an offset of 160.
                    while (cursor != null && cursor != b) {
                        i2 += cursor.top
                        val parent = cursor.parent
                        val m = parent as? View
                        cursor = m
                    }
                    b.stickyOffset = i2
                    summary = view
                }
                b.stickyView = summary
                b.headerAnchor = b.findViewById(R.id.homeRefreshBoundary)
                b.setPullRefreshContent(b.findViewById(R.id.homeRefreshContent))
                // Applies the sticky translation for the current scroll position once the sticky
                // view, anchor and refresh content are all set.
                b.updateStickyTranslation(b.scrollY)
            }

            14 -> {
                // The stored exception is thrown on whichever thread runs this task.
                throw this.b as FragmentException
            }

            15 -> {
                (this.b as IconPanel).updateIcon(true)
            }

            16 -> {
                val b = this.b as AnimatedPanel
                // The popup state is read once and used both to update the icon and to store
                // popupShowing, so the two always agree.
                val popupShowing = b.autoCompleteView.isPopupShowing
                b.updateIcon(popupShowing)
                b.popupShowing = popupShowing
            }

            17 -> {
                (this.b as ConfigRefresher).refresh()
            }

            18 -> {
                val b = this.b as RealtimeCallController
                // Once the controller is released, finishing from server state is skipped.
                if (!b.released) {
                    b.finishFromServerState()
                }
            }

            19 -> {
                val b = this.b as LongBitSet
                val instance = RealtimeSyncLifecycle
                // Schedules a sync for the given bit set through the RealtimeSyncLifecycle object.
                RealtimeSyncLifecycle.scheduleSync(b)
            }

            20 -> {
                val b = this.b as WarmIncomingCallGateActivity
                // The gate is abandoned only if verification never started and the activity is not
                // finishing, not destroyed and at least RESUMED; a null gate is skipped.
                if (!b.verificationStarted && !b.isFinishing && !b.isDestroyed &&
                    (b.lifecycle as androidx.lifecycle.LifecycleRegistry).currentState
                        .isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
                ) {
                    val c1 = b.gate
                    if (c1 != null) {
                        b.abandonVerification(c1)
                    }
                }
            }

            else -> {
                // A finishing activity is left alone. Otherwise it is recreated by a different
                // route depending on the API level.
                val b = this.b as Activity
                if (!b.isFinishing) {
                    val handler = RecreateHelper.mainHandler
                    val f1: Method? = RecreateHelper.relaunchMethod
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 on, recreate() is called directly without the hooks.
                    if (sdk >= 28) {
                        b.recreate()
                    } else {
                        // Relaunch through the reflective hooks when available; any failure falls back to recreate()
                        var recreated = false
                        // The hook path is tried only when at least one hook exists, and on API 26
                        // and 27 only when the relaunch Method is also present; otherwise
                        // recreate() runs below.
                        if ((sdk != 26 && sdk != 27 || f1 != null) &&
                            (RecreateHelper.primaryHook != null || RecreateHelper.fallbackHook != null)
                        ) {
                            try {
                                // The token and thread values read from the activity must both be
                                // non-null; if either is null, recreated stays false and
                                // recreate() is the fallback.
                                val o1: Any? = RecreateHelper.tokenField.get(b)
                                if (o1 != null) {
                                    val o2: Any? = RecreateHelper.threadField.get(b)
                                    if (o2 != null) {
                                        val application: Application = b.application
                                        val gCallbacks = RecreateCallbacks(b)
                                        // The callbacks are registered and the first runnable is
                                        // posted before the relaunch. The second runnable is
                                        // posted in the finally block, so it is queued even if the
                                        // relaunch throws.
                                        application.registerActivityLifecycleCallbacks(gCallbacks)
                                        handler.post(LibraryFields.construct<Runnable>("androidx.core.app.ActivityRecreator\$1", gCallbacks, o1))
                                        val v26 = sdk == 26 || sdk == 27
                                        try {
                                            if (v26) {
                                                // On API 26 and 27 the reflected Method is invoked
                                                // on the thread value, with the token and fixed
                                                // trailing arguments. Other levels below 28 call
                                                // recreate() instead.
                                                f1!!.invoke(
                                                    o2,
                                                    o1,
                                                    null,
                                                    null,
                                                    0,
                                                    false,
                                                    null,
                                                    null,
                                                    false,
                                                    false
                                                )
                                            } else {
                                                b.recreate()
                                            }
                                        } finally {
                                            handler.post(LibraryFields.construct<Runnable>("androidx.core.app.ActivityRecreator\$2", application, gCallbacks))
                                        }
                                        // This is reached only if the relaunch call returned
                                        // normally. A throw skips it, is swallowed by the catch
                                        // below, and leads to the fallback.
                                        recreated = true
                                    }
                                }
                            } catch (ignored: Throwable) {
                            }
                        }
                        // recreated is false when the hooks were missing, a field value was null,
                        // or any step threw, and in each of these cases the activity is recreated
                        // with the plain call.
                        if (!recreated) {
                            b.recreate()
                        }
                    }
                }
            }
        }
    }
}
