/*
 * Routes touch events for several hosts through one View.OnTouchListener, choosing the behaviour
 * by mode and casting target to match: panel taps (3), a draggable view that settles on one side
 * (4), image viewer swipes (0), encounter card swipes (1), banner paging (2) and hold-to-talk
 * recording (any other value). Each branch keeps gesture state between events in fields of its
 * host, or in c_2 for mode 4, so a DOWN must set that state before MOVE and UP read it. Returning
 * false leaves the event unconsumed for the view's own handling.
 */
package app.feed

import android.app.Activity
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast
import app.chat.MediaFiles
import app.media.RecorderFactory
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.main.DynamicImageViewerActivity
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import app.ui.AnimatedPanel

/**
 * target must be the type its mode expects, or the first event throws ClassCastException.
 */
class TouchHandler(val target: Any, val mode: Int) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return when (mode) {
            // AnimatedPanel tap: a second tap within 300 ms keeps tapArmed set
            3 -> {
                val ap = target as AnimatedPanel
                if (event.action == MotionEvent.ACTION_UP) {
                    val now = System.currentTimeMillis()
                    val tapDelta = now - ap.lastTapTime

                    // A tapDelta outside 0..300 ms clears tapArmed before togglePanel runs, and so
                    // does a negative delta after the wall clock moved back. tapArmed is set again
                    // after every toggle, so togglePanel sees it true only when the previous tap
                    // was at most 300 ms earlier, e.g. taps at 1000 and 1250 ms.
                    if (tapDelta !in 0L..300L) ap.tapArmed = false
                    ap.togglePanel()
                    ap.tapArmed = true
                    ap.lastTapTime = System.currentTimeMillis()
                }
                // Always false, so the event is not consumed and the view's own touch handling
                // still runs.
                false
            }

            // Draggable view: follows the finger, then snaps to the nearer side
            4 -> {
                val act = target as Activity
                // Without a ViewGroup parent there is nothing to settle against, so the event is
                // left unconsumed.
                val parent = v.parent as? ViewGroup ?: return false
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Records the raw touch point and the view's starting position in c_2 and
                        // clears c_2.f. Returning false leaves the down unconsumed.
                        c_2.b = event.rawX
                        c_2.c = event.rawY
                        c_2.d = v.x
                        c_2.e = v.y
                        c_2.f = false
                        false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - c_2.b
                        val dy = event.rawY - c_2.c
                        // The drag starts once the squared finger distance exceeds the square of
                        // c_2.q(8, act), which compares lengths without a square root. E.g. dx 6
                        // and dy 8 give 100, so the drag starts whenever c_2.q(8, act) is below
                        // 10.
                        if (!c_2.f && (dx * dx + dy * dy) > (c_2.q(8, act) * c_2.q(8, act))) {
                            c_2.f = true
                        }
                        if (c_2.f) {
                            // The new position is the start position plus the finger offset,
                            // stored in c_2.g and c_2.h before c_2.h(parent, v) is called.
                            c_2.g = c_2.d + dx
                            c_2.h = c_2.e + dy
                            c_2.h(parent, v)
                        }
                        // A MOVE is consumed only once dragging has started.
                        c_2.f
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (c_2.f) {
                            // The view settles by its centre. Left of the parent's middle goes to
                            // x = c_2.q(12, act), otherwise to parent.width - v.width - c_2.q(12,
                            // act). E.g. a 200 px view at x 700 in a 1080 px parent has centre 800
                            // > 540 and goes right.
                            val cx = v.x + v.width / 2f
                            val pw = parent.width.toFloat()
                            c_2.g = if (cx < pw / 2f) c_2.q(12, act).toFloat() else (parent.width - v.width - c_2.q(12, act)).toFloat()
                            c_2.h(parent, v)
                            // Only a real drag consumes the release; a plain touch returns false.
                            true
                        } else false
                    }
                    else -> false
                }
            }

            // Image viewer: a horizontal swipe changes the image, a short touch clicks
            0 -> {
                val act = target as DynamicImageViewerActivity
                val DE = DynamicImageViewerActivity.DEFAULT_INDEX
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // aspectRatio holds the x of the down point for this gesture and is
                        // cleared on UP and CANCEL. Returning true on DOWN keeps the rest of the
                        // gesture coming to this listener.
                        act.aspectRatio = event.x
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A missing start point gives dx 0, which counts as a tap.
                        val dx = event.x - (act.aspectRatio ?: event.x)
                        val threshold = act.dpToPx(45).toFloat()
                        // Swiping left (dx < 0) moves to the next index and swiping right to the
                        // previous. E.g. down at 500 and up at 380 give dx -120, which moves
                        // forward if 45 dp is at most 120 px.
                        if (abs(dx) >= threshold) {
                            act.changeImageIndex(if (dx < 0) 1 else -1)
                        } else {
                            v.performClick()
                        }
                        act.aspectRatio = null
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        act.aspectRatio = null
                        true
                    }
                    else -> true
                }
            }

            // Card swipe on EncounterController
            1 -> {
                val ec = target as EncounterController
                val tb = ec.binding
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // While a card animation or confirmation is showing, the tracker is
                        // dropped and the down consumed. The null velocityTracker then makes every
                        // following MOVE, UP and CANCEL of this gesture return early.
                        if (ec.animating || ec.confirmingView) {
                            ec.velocityTracker?.recycle()
                            ec.velocityTracker = null
                            return true
                        }
                        ec.cancelCardAnimations()
                        ec.touchDownX = event.rawX
                        // touchDownY stores the frame's current translationX, not a y value. A
                        // drag that interrupts a moving card therefore continues from where the
                        // card was.
                        ec.touchDownY = tb.encounterPhotoFrame.translationX
                        ec.dragging = false
                        ec.velocityTracker?.recycle()
                        ec.velocityTracker = VelocityTracker.obtain().apply { addMovement(event) }
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (ec.velocityTracker == null) return true
                        ec.velocityTracker?.addMovement(event)
                        // rawDx is the card's translation at the down plus the finger offset. E.g.
                        // touchDownX 300, touchDownY 40 and rawX 250 give rawDx -10.
                        val rawDx = (event.rawX + ec.touchDownY) - ec.touchDownX
                        // The width is at least 360 dp, so progress and rotation stay finite
                        // before layout gives the root a width.
                        val screenWidth = tb.root.width.coerceAtLeast(ec.dpToPx(360)).toFloat()
                        // Subtracting touchDownY leaves only the finger offset, so the 8 dp
                        // threshold ignores the card's starting translation; in the example that
                        // offset is -50.
                        if (abs(rawDx - ec.touchDownY) > ec.dpToPx(8)) ec.dragging = true
                        if (ec.dragging) {
                            val progress = if (screenWidth > 0) (abs(rawDx) / screenWidth).coerceIn(0f, 1f) else 0f
                            // Rotation is 10 degrees per full width of drag, clamped to ±10, and
                            // the card rises by 8% of the drag distance.
                            val rotation = if (screenWidth > 0) (rawDx / screenWidth) * 10f else 0f
                            val clampedRotation = rotation.coerceIn(-10f, 10f)
                            val upOffset = abs(rawDx) * 0.08f
                            // Dragging left (rawDx < 0) is direction 1 and right is -1, the same
                            // mapping the release uses. preloadNext runs when that direction
                            // differs from lastDirection.
                            val direction = if (rawDx < 0) 1 else -1
                            if (abs(rawDx) > ec.dpToPx(8) && direction != ec.lastDirection) {
                                ec.preloadNext(direction)
                            }
                            listOf(tb.encounterPhotoFrame, tb.actionCard).forEach {
                                it.translationX = rawDx; it.translationY = upOffset; it.rotation = clampedRotation
                            }
                            // As progress goes from 0 to 1, the card behind scales from 0.94 to
                            // 0.99 and its alpha goes from 0.58 to 0.86.
                            tb.nextEncounterPhotoFrame.apply {val s = 0.94f + progress * 0.05f;scaleX = s; scaleY = s; alpha = 0.58f + progress * 0.28f }
                        }
                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (ec.velocityTracker == null) return true
                        ec.velocityTracker?.addMovement(event)
                        // Velocity is in pixels per second (units 1000) and capped at
                        // maxFlingVelocity. The tracker is recycled right after reading, so the
                        // next DOWN starts fresh.
                        ec.velocityTracker?.computeCurrentVelocity(1000, ec.maxFlingVelocity.toFloat())
                        val velocityX = ec.velocityTracker?.xVelocity ?: 0f
                        ec.velocityTracker?.recycle()
                        ec.velocityTracker = null

                        val dx = tb.encounterPhotoFrame.translationX
                        // The distance threshold is the larger of 56 dp and 18% of the root width.
                        // E.g. a 1080 px root gives 194.4 px, which beats 168 px for 56 dp at
                        // density 3.
                        val swipe = max(ec.dpToPx(56).toFloat(), tb.root.width * 0.18f)
                        // CANCEL never swipes. A fling also counts when its speed reaches
                        // minFlingVelocity, it travelled at least 18% of the threshold (about 35
                        // px in the example) and it moves the same way as the offset (dx *
                        // velocityX > 0).
                        val shouldSwipe = event.actionMasked == MotionEvent.ACTION_UP && (
                            abs(dx) >= swipe || (abs(velocityX) >= ec.minFlingVelocity && abs(dx) >= swipe * 0.18f && dx * velocityX > 0f))

                        if (shouldSwipe) {
                            // The offset decides the direction unless it is within 0.5 px of zero,
                            // in which case the sign of the velocity decides.
                            val dir = if (abs(dx) > 0.5f) dx else velocityX
                            val direction = if (dir < 0f) 1 else -1
                            // With one or no visible person there is nothing to swipe to, so the
                            // cards spring back. They also spring back when trySwipe refuses.
                            if (ec.visiblePeople().size <= 1) { ec.resetCards(animate = true); return true }
                            if (!ec.trySwipe(direction, animateButton = true, velocity = velocityX)) ec.resetCards(animate = true)
                            return true
                        }

                        // A release without any drag is a tap, so the cards reset and the click is
                        // delivered. Anything else only resets.
                        if (!ec.dragging && event.actionMasked == MotionEvent.ACTION_UP) {
                            ec.resetCards(animate = true)
                            v.performClick()
                        } else {
                            ec.resetCards(animate = true)
                        }
                        true
                    }
                    else -> false
                }
            }

            // Banner drag on HomeController
            2 -> {
                val hc = target as HomeController
                val items = hc.banners
                val b = hc.binding
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // DOWN stops running banner animations and the auto-scroll callback. It
                        // also lets the parent intercept again until a horizontal drag is
                        // recognised.
                        b.bannerArt.animate().cancel(); b.bannerPreviewArt.animate().cancel()
                        hc.cancelAnimators()
                        hc.touchStartX = event.rawX
                        hc.touchStartY = event.rawY
                        hc.pagerDragging = false
                        hc.handler.removeCallbacks(hc.autoScroll)
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - hc.touchStartX
                        val dy = event.rawY - hc.touchStartY

                        // Paging starts only once horizontal movement passes 8 dp and exceeds
                        // vertical movement. From then on the parent may not intercept, so a
                        // vertical scroll container cannot take the gesture.
                        if (!hc.pagerDragging && abs(dx) > hc.dp(8) && abs(dx) > abs(dy)) {
                            hc.pagerDragging = true
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        if (!hc.pagerDragging) return true
                        // Before the banner has a width, the move is consumed but nothing moves.
                        val width = b.homeSafetyBanner.width.toFloat().takeIf { it > 0f } ?: return true
                        val limited = dx.coerceIn(-width, width)
                        // swipeDirection keeps its last value when the offset is exactly 0, so the
                        // preview stays on the same side.
                        if (limited != 0f) hc.swipeDirection = if (limited < 0f) 1 else -1
                        val previewDir = hc.swipeDirection.takeIf { it != 0 } ?: return true
                        var previewIndex = hc.bannerIndex + previewDir
                        // Wraps the preview index around, e.g. 5 banners, index 0 and direction -1
                        // give (5 - 1) % 5 = 4. banners must be non-empty here, since the modulo
                        // divides by items.size.
                        previewIndex = (items.size + previewIndex) % items.size
                        // lastRenderKey remembers which preview is loaded, so the image is
                        // requested only when the preview index changes.
                        if (hc.lastRenderKey != previewIndex) {
                            hc.lastRenderKey = previewIndex
                            ImageLoader.showCachedBitmapAsync(hc.activity, b.bannerPreviewArt, items[previewIndex].imageRes)
                            b.bannerPreviewArt.visibility = View.VISIBLE
                        }
                        // The preview sits one banner width beyond the current art and moves with
                        // it. E.g. width 1000, offset -300 and direction 1 put the preview at 700.
                        val nextX = if (previewDir > 0) width + limited else -width + limited
                        b.bannerArt.translationX = limited
                        b.bannerPreviewArt.translationX = nextX
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        val dx = event.rawX - hc.touchStartX
                        val dy = event.rawY - hc.touchStartY
                        val threshold = hc.dp(44)
                        // A release pages only after a recognised drag of at least 44 dp that
                        // stayed more horizontal than vertical.
                        val shouldSwipe = hc.pagerDragging && abs(dx) >= threshold && abs(dx) > abs(dy)
                        if (shouldSwipe) {
                            val total = b.homeSafetyBanner.width.toFloat().takeIf { it > 0f }
                            if (total != null && hc.lastRenderKey in items.indices) {
                                val direction = if (dx < 0f) 1 else -1
                                // Animate page to completion
                                val rawTarget = if (direction > 0) -total else total
                                // The duration is 120 ms plus up to 140 ms, scaled by the distance
                                // left. E.g. art at -300 heading to -1000 on a 1000 px banner has
                                // 0.7 left, giving 218 ms.
                                val duration = (120L + 140L * ((abs(rawTarget - b.bannerArt.translationX) / total).coerceIn(0f, 1f))).toLong()
                                b.bannerPreviewArt.animate().translationX(0f).setDuration(duration).setInterpolator(AccelerateDecelerateInterpolator()).start()
                                // onBannerChanged receives lastRenderKey, the preview index, only
                                // after the outgoing art finishes its slide.
                                b.bannerArt.animate().translationX(rawTarget).setDuration(duration).setInterpolator(AccelerateDecelerateInterpolator())
                                    .withEndAction { hc.onBannerChanged(hc.lastRenderKey) }.start()
                            } else {
                                // Without a banner width or a valid preview index, animateSwipe
                                // runs instead.
                                hc.animateSwipe()
                            }
                        } else if (hc.pagerDragging) {
                            hc.animateSwipe()
                        } else {
                            // A touch that never became a drag restarts auto-scroll and is
                            // delivered as a click.
                            hc.scheduleAutoScroll()
                            v.performClick()
                        }
                        // Parent interception is restored after every release and cancel.
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        // CANCEL never changes page. An active drag goes to animateSwipe;
                        // otherwise animations stop and auto-scroll is rescheduled.
                        if (hc.pagerDragging) {
                            hc.animateSwipe()
                        } else {
                            hc.cancelAnimators()
                            hc.scheduleAutoScroll()
                        }
                        v.parent?.requestDisallowInterceptTouchEvent(false)
                        true
                    }
                    else -> false
                }
            }

            // Hold-to-talk button in ChatActivity: records voice, slide up to cancel
            else -> {
                val act = target as ChatActivity
                val emojis = ChatActivity.emojiList
                return when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        val peer = act.peer
                        // Recording starts only with a peer that checkCanSendMedia accepts.
                        // Otherwise the down is consumed without a recorder, so the later UP asks
                        // stopRecording not to send.
                        if (peer == null || !act.checkCanSendMedia(peer.personId)) return true
                        // recordLevel holds the raw y of the down point, which MOVE uses to
                        // measure the slide up.
                        act.recordLevel = event.rawY
                        act.voiceCancelArmed = false
                        v.isPressed = true
                        val pid = act.peer?.personId ?: return true
                        // The draft goes next to the file pendingMediaFile returns, under a fixed
                        // name. It is deleted first so no earlier draft remains, and a null from
                        // pendingMediaFile shows a toast and stops.
                        val temp = MediaFiles.pendingMediaFile(act, pid, "voice")?.let { File(it.parentFile, "pending_voice.m4a.tmp") }
                        if (temp == null) {
                            Toast.makeText(act, "无法创建本机录音草稿", Toast.LENGTH_SHORT).show()
                            return true
                        }
                        temp.parentFile?.mkdirs()
                        temp.delete()
                        // From API 31 on, RecorderFactory is used, since the no-argument
                        // MediaRecorder constructor is deprecated there.
                        val recorder = if (Build.VERSION.SDK_INT >= 31) {
                            RecorderFactory.createRecorder(act)
                        } else {
                            @Suppress("DEPRECATION")
                            MediaRecorder()
                        }
                        // MediaRecorder needs this order: source, then format, then encoder and
                        // output file, then prepare before start. Audio is AAC at 64 kbit/s and
                        // 44.1 kHz in an MPEG-4 container. Any exception here is caught; the
                        // recorder is then released and the draft deleted.
                        val started = runCatching {
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                            recorder.setAudioEncodingBitRate(64_000)
                            recorder.setAudioSamplingRate(44_100)
                            recorder.setOutputFile(temp.absolutePath)
                            recorder.prepare()
                            recorder.start()
                        }.isSuccess
                        if (!started) {
                            runCatching { recorder.release() }
                            temp.delete()
                            Toast.makeText(act, "录音启动失败，请检查麦克风是否可用", Toast.LENGTH_SHORT).show()
                            return true
                        }
                        act.voiceRecorder = recorder
                        act.voiceFile = temp
                        // elapsedRealtime is monotonic, so the measured duration is unaffected by
                        // wall-clock changes during recording.
                        act.recordStartMillis = SystemClock.elapsedRealtime()
                        act.binding.recordingOverlay.visibility = View.VISIBLE
                        act.updateRecordingOverlay(1)
                        // voiceTimer is posted to mainHandler once, when recording starts.
                        act.mainHandler.post(act.voiceTimer)
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (act.voiceRecorder != null) {
                            // Cancel is armed while the finger is at least 72 dp above the down
                            // point. It is re-evaluated on every move, so sliding back down
                            // disarms it.
                            act.voiceCancelArmed = act.recordLevel - event.rawY >= act.dp(72)
                            act.updateRecordingOverlay(act.recordingSeconds())
                            act.binding.holdToTalkButton.setText(if (act.voiceCancelArmed) "松开 取消" else "松开 发送")
                        }
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        v.isPressed = false
                        v.performClick()
                        // Sends only if recording started and cancel is not armed; stopRecording
                        // is called in every case.
                        act.stopRecording(send = act.voiceRecorder != null && !act.voiceCancelArmed)
                        act.binding.holdToTalkButton.setText("按住 说话")
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.isPressed = false
                        // A cancelled gesture never sends.
                        act.stopRecording(send = false)
                        act.binding.holdToTalkButton.setText("按住 说话")
                        true
                    }
                    else -> true
                }
            }
        }
    }
}
