package callbacks

import android.view.View
import com.obdavio.qinghuan.gift.GiftStoreActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import lf.l_2
import app.picker.m_2
import app.picker.o_2
import pc.p_2
import s1.j_2
import app.model.a_2
import java.util.ConcurrentModificationException

// kind selects the page owner: 0 gift store, 1 user profile, 2 own profile, 3 media preview, 4 list of callbacks
class PageCallbackDispatcher(
    val target: Any,
    val kind: Int,
) : j_2() {
    /**
     * The no-argument form dispatches to a list of callbacks (kind 4), with room for three.
     */
    constructor() : this(ArrayList<j_2>(3), 4)

    /**
     * Only the list kind forwards scroll-state changes; every other kind ignores them.
     */
    override fun a(state: Int) {
        when (kind) {
            4 -> try {
                val callbacks = target as ArrayList<*>
                for (index in 0 until callbacks.size) {
                    (callbacks[index] as j_2).a(state)
                }
            } catch (e: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }

    override fun b(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        when (kind) {
            3 -> {
                val fragment = target as o_2
                if (fragment.d0.size > position) {
                    // The item more than half shown counts as current. With u0 = 1080, an offset
                    // of 400 keeps position, and 600 picks position + 1.
                    val index = if (positionOffsetPixels < fragment.u0 / 2) position else position + 1
                    val media = fragment.d0[index] as a_2
                    fragment.x0.setSelected(fragment.Y.a().contains(media))
                    fragment.Y.Y.x()
                }
            }
            4 -> try {
                val callbacks = target as ArrayList<*>
                for (index in 0 until callbacks.size) {
                    (callbacks[index] as j_2).b(position, positionOffset, positionOffsetPixels)
                }
            } catch (e: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }

    override fun c(position: Int) {
        when (kind) {
            0 -> {
                val activity = target as GiftStoreActivity
                // Repeated positions and positions outside the page count leave the state
                // unchanged.
                if (position != activity.currentPage && position >= 0 &&
                    position < NumberUtils.bitsToBytes(activity.gifts.size)
                ) {
                    activity.currentPage = position
                    if (activity.shouldSelectFirstOnPage()) {
                        // Selects the first gift of the new page; page 3 starts at index 24. The
                        // result is null when that index has no gift.
                        activity.selectedGiftId = activity.gifts.getOrNull(activity.currentPage * 8)?.id
                    }
                    activity.giftPagerAdapter.notifyDataSetChanged()
                    activity.updateSendButton()
                    activity.updateSelectionSummary()
                    activity.updatePageIndicator()
                }
            }
            1 -> (target as UserProfileActivity).updatePhotoIndicator(position)
            2 -> (target as MyProfileActivity).updatePhotoIndicator(position)
            3 -> {
                val fragment = target as o_2
                fragment.l0 = position
                // The title is 1-based, so position 0 shows "1/" followed by t0.
                fragment.i0.setTitle("${fragment.l0 + 1}/${fragment.t0}")
                if (fragment.d0.size > position) {
                    val media = fragment.d0[position] as a_2
                    fragment.Y.Y.x()
                    if (fragment.v0()) {
                        val current = fragment.d0[position] as a_2
                        if (l_2.J(current.o)) {
                            fragment.s0(current, false, m_2(fragment, position, 0))
                        } else {
                            fragment.r0(current, false, m_2(fragment, position, 1))
                        }
                    }
                    if (fragment.k0) {
                        val holder = fragment.g0.q(position)
                        if (holder is p_2) {
                            if (!holder.D.isPlaying()) {
                                holder.A.visibility = View.VISIBLE
                            }
                        }
                    }
                    fragment.k0 = true
                    val navBar = fragment.h0
                    if (!l_2.J(media.o)) {
                        l_2.E(media.o)
                    }
                    navBar.b.visibility = View.GONE
                    if (!fragment.q0 && !fragment.m0) {
                        if (fragment.Y.L && fragment.j0 &&
                            (position == fragment.g0.a() - 11 || position == fragment.g0.a() - 1)
                        ) {
                            fragment.x0()
                        }
                    }
                }
            }
            else -> try {
                val callbacks = target as ArrayList<*>
                for (index in 0 until callbacks.size) {
                    (callbacks[index] as j_2).c(position)
                }
            } catch (e: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e)
            }
        }
    }
}
