/*
 * A single adapter class implements many unrelated callback interfaces by wrapping one object. The
 * constructor chosen and the `kind` value decide what `target` holds, and each override casts
 * `target` to the type it needs. Callers must therefore call only the methods that match the
 * target they supplied. `kind` also picks between branches in refresh, reload, the menu callbacks
 * and construct. The companion object keeps one lazily created shared instance and a helper that
 * formats a code with decoded bytes.
 */
package app.wrapper

import access.LegacyNodeProvider
import access.ModernNodeProvider
import access.NodeInfo
import access.ViewCommand

import actionbar.MenuClickRelay
import actionbar.ToolbarHost

import android.content.ClipData
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.activity.result.ActivityResult
import androidx.activity.result.c_2
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.core.view.MenuHostHelper
import androidx.fragment.app.FragmentManager

import callbacks.Trigger

import collect.ValueList

import com.google.android.material.behavior.SwipeDismissBehavior

import compat.PlatformContent

import okhttp3.internal.concurrent.TaskRunner as Runner

import okhttp3.internal.connection.RealConnectionPool as RealPool

import construct.ObjectFactory
import construct.UnsafeCreation

import defaults.DefaultValues

import events.EventSource

import inject.Source

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.util.EnumSet
import java.util.LinkedList
import java.util.concurrent.TimeUnit

import com.google.gson.JsonIOException as JsonSetupException

import lifecycle.Refreshable

import app.playback.PlaybackCompletionListener
import app.playback.CompletionListener
import app.playback.ErrorListenerAdapter
import app.playback.ErrorListener
import app.playback.InfoListener
import app.playback.VideoPlayer
import app.playback.PlaybackPreparedListener
import app.playback.PreparedListener
import app.playback.VideoSizeListener

import menu.CascadingPopup
import menu.HoverTask
import menu.MenuEntry
import menu.MenuModel
import menu.PopupInfo

import model.CompositeModel
import model.ModelPart

import notify.Emitter

import parts.Component

import signal.CancelListener

import state.AtomicState

import symbols.Markers

import sync.Refresher

import tasks.Reloadable

import app.records.CallAdoptionRecord

import update.Updater

import viewcompat.ContentApi
import viewcompat.ContentBuilder
import viewcompat.ContentPayload
import viewcompat.ViewState

import widget.ArgumentHolder
import widget.HoverListener
import widget.ItemClickListener

import work.Step

import zoom.ZoomController

open class TypedWrapper : c_2, CancelListener, ObjectFactory, Trigger, MenuBuilder.Callback, Step, Source, VideoPlayer,
    Refreshable, ViewCommand, HoverListener, ContentBuilder, ItemClickListener, Reloadable {

    /**
     * Branch selector read by the byte constructor, refresh, reload, onMenuItemSelected,
     * onMenuModeChange and construct. It never changes after construction.
     */
    @JvmField
    val kind: Int

    /**
     * The wrapped object. Most overrides use a hard cast, so a target of the wrong type fails with
     * ClassCastException. The media player methods that use `as?` instead return a default or do
     * nothing.
     */
    @JvmField
    var target: Any? = null

    /**
     * The tag only selects this overload and is otherwise unused, so target stays null.
     */
    constructor(tag: Char, kind: Int) {
        this.kind = kind
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * The tag only selects this overload. Kind alone decides which target is built. For example,
     * kind 0, which getInstance uses, falls to the else branch and gets an empty LinkedList that
     * lastEntry reads.
     */
    constructor(tag: Byte, kind: Int) {
        this.kind = kind
        when (kind) {
            10 -> target = DefaultValues.DEFAULT
            11 -> {
                // Standard OkHttp pool settings: at most 5 idle connections, each kept alive for 5
                // minutes.
                val delegate = RealPool(Runner.INSTANCE, 5, 5L, TimeUnit.MINUTES)
                target = delegate
            }
            // The API level picks the provider class, and both providers receive this wrapper.
            26 -> target = if (Build.VERSION.SDK_INT >= 26) {
                ModernNodeProvider(this)
            } else {
                LegacyNodeProvider(this)
            }
            28 -> target = null
            else -> target = LinkedList<Any?>()
        }
    }

    /**
     * One version slot per table, all starting at 0, held in AtomicState so incrementVersions can
     * swap the whole array atomically.
     */
    constructor(count: Int) {
        kind = 1
        target = AtomicState(IntArray(count))
    }

    /**
     * The builder comes from ContentApi. build, setLinkUri, setFlags and setExtras later cast
     * target to ContentInfo.Builder.
     */
    constructor(data: ClipData?, flags: Int) {
        kind = 22
        target = ContentApi.createBuilder(data, flags)
    }

    private fun noOp() {}

    private fun noOpSecondary() {}

    open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    /**
     * Any exception thrown during dispatch is swallowed after invalidating the adapter, so callers
     * never see it.
     */
    override fun dispatch(selection: Any?, keyCode: Int, first: Int, last: Int) {
        val adapter = target as EventSource
        try {
            EventSource.dispatchEvent(adapter, keyCode, first, last, selection)
        } catch (e: Exception) {
            adapter.invalidate()
        }
    }

    /**
     * Takes the oldest pending launch record from the FragmentManager's "mLaunchedFragments"
     * deque, which gives first-in, first-out matching. It then looks up the fragment by its "mWho"
     * in the fragment store and forwards the stored request code with the result. If the deque is
     * empty or the fragment is no longer found, the result is dropped.
     */
    override fun b(result: Any?) {
        val r = result as ActivityResult
        val fm = target as FragmentManager
        val req: Any? = LibraryFields.get<java.util.ArrayDeque<*>>(fm, "mLaunchedFragments").pollFirst()
        if (req != null) {
            val who = LibraryFields.get<String>(req, "mWho")
            val requestCode = LibraryFields.get<Int>(req, "mRequestCode")
            val f = LibraryFields.call<Fragment?>(LibraryFields.get(fm, "mFragmentStore"), "findFragmentByWho", who)
            if (f != null) {
                f.onActivityResult(requestCode, r.resultCode, r.data)
            }
        }
    }

    /**
     * Wraps the built platform ContentInfo in PlatformContent so it can travel as a
     * ContentPayload.
     */
    override fun build(): ContentPayload {
        val l = (target as ContentInfo.Builder).build()
        return ContentPayload(PlatformContent(l))
    }

    override fun trigger() {
        (target as Emitter).emit()
    }

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        // Kind 13 never handles the item. For other kinds, the item is handled only when
        // the toolbar's menu host handles it or the window callback returns true. Without a presenter the
        // result is false.
        return when (kind) {
            13 -> false
            else -> {
                // The ActionMenuView's listener must itself be a TypedWrapper whose target is a
                // Toolbar. The toolbar's menu host helper gets the item first, and the window
                // callback is only asked, with feature id 0, if the helper declines.
                val menuPresenter = LibraryFields.get<Any?>(target as ActionMenuView, "mOnMenuItemClickListener")
                var handled = false
                if (menuPresenter != null) {
                    val toolbar = (menuPresenter as TypedWrapper).target as Toolbar
                    val selected = if (LibraryFields.get<MenuHostHelper>(toolbar, "mMenuHostHelper").onMenuItemSelected(item)) {
                        true
                    } else {
                        val clickListener = LibraryFields.get<Any?>(toolbar, "mOnMenuItemClickListener")
                        if (clickListener != null) {
                            (clickListener as MenuClickRelay).host.windowCallback.onMenuItemSelected(0, item!!)
                        } else {
                            false
                        }
                    }
                    if (selected) {
                        handled = true
                    }
                }
                handled
            }
        }
    }

    /**
     * Kind 19 expects a Refresher target, and every other kind expects an Updater. reload applies
     * the same rule.
     */
    override fun refresh() {
        when (kind) {
            19 -> (target as Refresher).refresh()
            else -> (target as Updater).update()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun perform(child: View?): Boolean {
        val behavior = target as SwipeDismissBehavior<View>
        // child must be non-null. The dismiss is applied only when the behavior says this view can
        // be swiped away.
        val swipeable = behavior.canSwipeDismissView(child!!)
        var rtl = 0
        if (swipeable) {
            // ensures the view helper class is initialised
            val registry = ViewState.registry
            // A layoutDirection of 1 is View.LAYOUT_DIRECTION_RTL.
            if (child!!.layoutDirection == 1) {
                rtl = 1
            }
            // Worked example with width 300. Direction 0 in RTL and direction 1 in LTR both offset
            // by -300. Direction 0 in LTR offsets by +300.
            val direction = LibraryFields.get<Int>(behavior, "swipeDirection")
            // slide the view off screen on the side it is dismissed towards
            child.offsetLeftAndRight(
                if (direction == 0 && rtl != 0 || direction == 1 && rtl == 0) -child.width else child.width
            )
            // Hides the view after moving it, and the true return reports the dismiss was applied.
            child.alpha = 0.0f
            return true
        }
        return false
    }

    /**
     * Removes only callbacks posted with this menu as the token, which is the token onHoverEnter
     * uses, so a pending hover task for this menu is cancelled.
     */
    override fun onHoverExit(menu: MenuModel?, item: MenuItem?) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * A null target or a target that is not a MediaPlayer yields 0. getDuration and isPlaying
     * follow the same rule.
     */
    override fun getCurrentPosition(): Long {
        val mp = target as? MediaPlayer
        return mp?.currentPosition?.toLong() ?: 0L
    }

    override fun getDuration(): Long {
        val mp = target as? MediaPlayer
        return mp?.duration?.toLong() ?: 0L
    }

    /**
     * Clears every pending callback, then finds the hovered menu among the showing popups. If the
     * menu is not showing, nothing is scheduled. Otherwise a HoverTask is posted 200 ms later for
     * the next popup, or null if this is the last one. Example: with popups [A, B, C], hovering in
     * B passes C, and hovering in C passes null.
     */
    override fun onHoverEnter(menu: MenuModel?, opened: MenuEntry?) {
        val engine = target as CascadingPopup
        val handler = engine.handler
        handler.removeCallbacksAndMessages(null)
        val diff = engine.showingMenus
        val size = diff.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (diff[index] as PopupInfo).menu) {
                break
            }
            index++
        }
        if (index == -1) return
        index++
        val successor = if (index < diff.size) diff[index] as PopupInfo else null
        // Using the menu as the token lets onHoverExit cancel exactly this task.
        handler.postAtTime(HoverTask(0, this, successor, opened, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun setLinkUri(linkUri: Uri?) {
        val builder = target as ContentInfo.Builder
        ContentApi.setLinkUri(builder, linkUri)
    }

    override fun isPlaying(): Boolean {
        val mp = target as? MediaPlayer
        return mp != null && mp.isPlaying
    }

    /**
     * The holder's seven slots are cast in a fixed order, and any slot of the wrong type throws
     * ClassCastException.
     */
    override fun create(): Any {
        val s = target as ArgumentHolder
        return CompositeModel(
            s.primary as Component, s.secondary as Component, s.tertiary as Component, s.quaternary as Component,
            s.leftModel as ModelPart, s.rightModel as ModelPart, s.values as ValueList
        )
    }

    override fun reload() {
        when (kind) {
            19 -> (target as Refresher).refresh()
            else -> (target as Updater).update()
        }
    }

    override fun setFlags(flags: Int) {
        val builder = target as ContentInfo.Builder
        ContentApi.setFlags(builder, flags)
    }

    override fun setDataSource(context: Context?, uri: String?) {
        // failures while preparing the player are ignored
        try {
            val mp = target as MediaPlayer
            // Strings recognized as URIs need a non-null context. Other strings are passed
            // straight to the player. Because preparation is asynchronous, readiness arrives
            // through the listener set by setOnPreparedListener.
            if (CallAdoptionRecord.isUri(uri)) {
                mp.setDataSource(context!!, Uri.parse(uri))
            } else {
                mp.setDataSource(uri)
            }
            mp.isLooping = false
            mp.prepareAsync()
        } catch (_: Exception) {
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {
        when (kind) {
            13 -> {
                val host = target as ToolbarHost
                val callback = host.windowCallback
                // Kind 13 expects a ToolbarHost. If the overflow menu is showing, the panel is
                // closed. Otherwise the panel is opened only if preparing it succeeds.
                if (host.decor.toolbar.isOverflowMenuShowing()) {
                    callback.onPanelClosed(108, menu!!)
                } else {
                    if (callback.onPreparePanel(0, null, menu!!)) {
                        callback.onMenuOpened(108, menu)
                    }
                }
            }
            else -> {
                // Other kinds forward to the ActionMenuView's own builder callback, if one is set,
                // and otherwise do nothing.
                LibraryFields.get<MenuBuilder.Callback?>(target as ActionMenuView, "mMenuBuilderCallback")?.onMenuModeChange(menu)
            }
        }
    }

    override fun onCancel() {
        // target must be non-null. LibraryFields invokes a member named "cancel" on it.
        LibraryFields.call<Any?>(target!!, "cancel")
    }

    /**
     * Returns null by default, and subclasses supply real node info. findFocus and performAction
     * have the same kind of empty defaults.
     */
    open fun createNodeInfo(virtualViewId: Int): NodeInfo? = null

    override fun pause() {
        (target as? MediaPlayer)?.pause()
    }

    open fun findFocus(focus: Int): NodeInfo? = null

    override fun finish() {
    }

    override fun reset() {
        (target as? MediaPlayer)?.reset()
    }

    override fun resume() {
        (target as? MediaPlayer)?.start()
    }

    /**
     * Kind 6 expects a Class and allocates an instance without running a constructor. Any failure
     * is rethrown with a hint about how to register a creator.
     */
    override fun construct(): Any? {
        when (kind) {
            6 -> {
                val c = target as Class<*>
                return try {
                    UnsafeCreation.allocator.allocate(c)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + c + ". Registering an InstanceCreator" +
                                " or a TypeAdapter for this type, or adding a no-args constructor may" +
                                " fix this problem.",
                        e
                    )
                }
            }
            else -> {
                // Other kinds expect a parameterized EnumSet type whose argument is a concrete
                // class. For example, EnumSet<Color> yields an empty EnumSet of Color, while a
                // type variable argument throws.
                val type = target as Type
                if (type !is ParameterizedType) {
                    throw JsonSetupException("Invalid EnumSet type: $type")
                }
                val elementType = type.getActualTypeArguments()[0]
                if (elementType !is Class<*>) {
                    throw JsonSetupException("Invalid EnumSet type: $type")
                }
                @Suppress("UNCHECKED_CAST")
                return EnumSet.noneOf(elementType as Class<Nothing>)
            }
        }
    }

    override fun seekTo(milliseconds: Int) {
        (target as? MediaPlayer)?.seekTo(milliseconds)
    }

    override fun setExtras(extras: Bundle?) {
        val builder = target as ContentInfo.Builder
        ContentApi.setExtras(builder, extras)
    }

    override fun setOnCompletionListener(mp: CompletionListener?) {
        // A null target makes this a no-op, but a non-null target that is not a MediaPlayer
        // throws. A non-null listener is wrapped together with this wrapper, and null clears the
        // player's listener. setOnErrorListener and setOnPreparedListener work the same way.
        val player = target as MediaPlayer? ?: return
        if (mp != null) {
            player.setOnCompletionListener(PlaybackCompletionListener(this, mp, 0))
            return
        }
        player.setOnCompletionListener(null)
    }

    override fun setOnErrorListener(mp: ErrorListener?) {
        val player = target as MediaPlayer? ?: return
        if (mp != null) {
            player.setOnErrorListener(ErrorListenerAdapter(this, mp, 0))
            return
        }
        player.setOnErrorListener(null)
    }

    override fun setOnInfoListener(mp: InfoListener?) {
        throw NullPointerException()
    }

    override fun setOnPreparedListener(mp: PreparedListener?) {
        val player = target as MediaPlayer? ?: return
        if (mp != null) {
            player.setOnPreparedListener(PlaybackPreparedListener(this, mp, 0))
            return
        }
        player.setOnPreparedListener(null)
    }

    override fun setOnVideoSizeChangedListener(mp: VideoSizeListener?) {
        throw NullPointerException()
    }

    override fun start() {
        (target as? MediaPlayer)?.start()
    }

    override fun stop() {
        (target as? MediaPlayer)?.stop()
    }

    /**
     * Reads the last element of the list without removing it. An empty list returns a fresh
     * StackItem instead of throwing.
     */
    open fun lastEntry(): StackItem {
        val path = target as LinkedList<*>
        if (path.size > 0) {
            return path.last as StackItem
        }
        return StackItem()
    }

    /**
     * A null root does nothing. The keyboard is hidden for the root's window token.
     */
    open fun hideKeyboard() {
        val root = target as View?
        if (root != null) {
            val imm = root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(root.windowToken, 0)
        }
    }

    /**
     * An empty set returns without touching the state. Each attempt copies the current array,
     * adding 1 at every index present in tableIds, then compare-and-sets against the exact value
     * read. Any concurrent replacement makes the swap fail and the copy is rebuilt. Example: [3,
     * 0, 7] with {0, 2} becomes [4, 0, 8]. Ids outside the array range are ignored.
     */
    open fun incrementVersions(tableIds: Set<Int>) {
        if (!tableIds.isEmpty()) {
            val versionsNode = target as AtomicState
            var expected: Any?
            var versions: IntArray
            // retry until the new versions are published atomically
            do {
                var current: Any? = AtomicState.VALUE.get(versionsNode)
                expected = Markers.NULL
                if (current === expected) {
                    current = null
                }
                val oldVersions = current as IntArray?
                val length = oldVersions!!.size
                versions = IntArray(length)
                for (i in 0 until length) {
                    versions[i] = if (tableIds.contains(i)) oldVersions[i] + 1 else oldVersions[i]
                }
                if (current != null) {
                    expected = current
                }
            } while (!versionsNode.compareAndSet(expected, versions))
        }
    }

    /**
     * Scaling is applied while below the maximum, or at any scale when zooming out. For example,
     * at the maximum a factor of 1.1 is ignored and 0.9 is applied. The translation happens only
     * together with an applied scale.
     */
    open fun applyScale(scaleFactor: Float, focusX: Float, focusY: Float, dx: Float, dy: Float) {
        val v = target as ZoomController
        if (v.currentScale() < v.maxScale || scaleFactor < 1.0f) {
            v.matrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
            v.matrix.postTranslate(dx, dy)
            v.applyMatrix()
        }
    }

    companion object {
        @JvmField
        @Volatile
        var instance: TypedWrapper? = null

        @JvmStatic
        fun formatWithCode(code: Int, bytes: ByteArray?): String {
            val text: String = if (bytes != null && bytes.size > 0) {
                try {
                    String(bytes, Charset.defaultCharset())
                } catch (e: Exception) {
                    "null"
                }
            } else {
                "null"
            }
            return "$code@$text"
        }

        @JvmStatic
        fun getInstance(): TypedWrapper {
            if (instance == null) {
                synchronized(TypedWrapper::class.java) {
                    if (instance == null) {
                        instance = TypedWrapper(0.toByte(), 0)
                    }
                }
            }
            return instance!!
        }
    }
}
