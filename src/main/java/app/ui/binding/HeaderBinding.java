/*
 * Holds references to a fixed set of twenty views in public final fields so callers can reach them
 * without looking them up again. Three constructors fill the same fields from three different sets
 * of widgets, and each takes its arguments in its own order. A field can receive a different
 * widget class depending on which constructor runs, so most fields are declared with a shared
 * supertype such as View or FrameLayout. Code that needs a narrower type has to know which
 * constructor built the object before casting. The constructors do no lookup and no null check;
 * they only store what they are given.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.match.SpeedMatchRippleView;
import com.obdavio.qinghuan.ui.StickyHeaderScrollView;

public final class HeaderBinding {

    @NonNull
    public final TextView nameView;

    @NonNull
    public final ImageView avatarView;

    @NonNull
    public final TextView bioView;

    /**
     * Typed View because the first two constructors pass an ImageView here and the third passes a
     * LinearLayout.
     */
    @NonNull
    public final View badgeView;

    /**
     * Receives an ImageView, a StickyHeaderScrollView or a FrameLayout, depending on the
     * constructor.
     */
    @NonNull
    public final View shadowView;

    /**
     * Receives an ImageView, a Space or a LinearLayout, so only View methods are available without
     * a cast.
     */
    @NonNull
    public final View borderView;

    /**
     * Receives an ImageView, a LinearLayout or a TextView, in constructor order.
     */
    @NonNull
    public final View highlightView;

    @NonNull
    public final TextView timeView;

    /**
     * Filled like highlightView: an ImageView, a LinearLayout or a TextView, depending on the
     * constructor.
     */
    @NonNull
    public final View indicatorView;

    @NonNull
    public final TextView ageView;

    @NonNull
    public final TextView statusView;

    /**
     * Typed FrameLayout, which ScrollView extends, so the ScrollView from the first and third
     * constructors and the FrameLayout from the second both fit.
     */
    @NonNull
    public final FrameLayout topContainer;

    @NonNull
    public final TextView tagView;

    /**
     * Typed the same way as topContainer: a ScrollView from the first and third constructors, a
     * FrameLayout from the second.
     */
    @NonNull
    public final FrameLayout bottomContainer;

    /**
     * Receives a SpeedMatchRippleView, a FrameLayout or a TextView, so anything beyond View
     * methods needs a cast.
     */
    @NonNull
    public final View spacerView;

    @NonNull
    public final TextView extraView;

    /**
     * A TextView from the first and third constructors, a StickyHeaderScrollView from the second.
     */
    @NonNull
    public final View cornerView;

    /**
     * A TextView from the first and third constructors; the second accepts any View here.
     */
    @NonNull
    public final View flagView;

    /**
     * A TextView from the first and third constructors, a LinearLayout from the second.
     */
    @NonNull
    public final View markerView;

    /**
     * A TextView from the first and third constructors, a FrameLayout from the second.
     */
    @NonNull
    public final View pinView;

    // The root frame is accepted but not kept.
    public HeaderBinding(
        @NonNull FrameLayout rootFrame,
        @NonNull TextView nameView,
        @NonNull ImageView avatarView,
        @NonNull TextView bioView,
        @NonNull ImageView badgeView,
        @NonNull ImageView shadowView,
        @NonNull ImageView borderView,
        @NonNull ImageView highlightView,
        @NonNull TextView timeView,
        @NonNull ImageView indicatorView,
        @NonNull TextView ageView,
        @NonNull TextView statusView,
        @NonNull ScrollView topContainer,
        @NonNull TextView tagView,
        @NonNull ScrollView bottomContainer,
        @NonNull SpeedMatchRippleView spacerView,
        @NonNull TextView extraView,
        @NonNull TextView cornerView,
        @NonNull TextView flagView,
        @NonNull TextView markerView,
        @NonNull TextView pinView
    ) {
        // Java requires each of the twenty final fields to be assigned exactly once in every
        // constructor, so a field added to the class must be set here and in both other
        // constructors.
        this.nameView = nameView;
        this.avatarView = avatarView;
        this.bioView = bioView;
        this.badgeView = badgeView;
        this.shadowView = shadowView;
        this.borderView = borderView;
        this.highlightView = highlightView;
        this.timeView = timeView;
        this.indicatorView = indicatorView;
        this.ageView = ageView;
        this.statusView = statusView;
        this.topContainer = topContainer;
        this.tagView = tagView;
        this.bottomContainer = bottomContainer;
        this.spacerView = spacerView;
        this.extraView = extraView;
        this.cornerView = cornerView;
        this.flagView = flagView;
        this.markerView = markerView;
        this.pinView = pinView;
    }

    /**
     * The parameters come in a different order from the first constructor, and many of them share
     * a type. A caller that swaps two TextView or LinearLayout arguments still compiles but fills
     * the wrong fields.
     */
    public HeaderBinding(
        @NonNull StickyHeaderScrollView cornerView,
        @NonNull ImageView avatarView,
        @NonNull TextView nameView,
        @NonNull TextView bioView,
        @NonNull ImageView badgeView,
        @NonNull TextView timeView,
        @NonNull TextView ageView,
        @NonNull View flagView,
        @NonNull LinearLayout markerView,
        @NonNull FrameLayout pinView,
        @NonNull StickyHeaderScrollView shadowView,
        @NonNull Space borderView,
        @NonNull LinearLayout highlightView,
        @NonNull LinearLayout indicatorView,
        @NonNull FrameLayout topContainer,
        @NonNull TextView statusView,
        @NonNull TextView tagView,
        @NonNull TextView extraView,
        @NonNull FrameLayout bottomContainer,
        @NonNull FrameLayout spacerView
    ) {
        this.cornerView = cornerView;
        this.avatarView = avatarView;
        this.nameView = nameView;
        this.bioView = bioView;
        this.badgeView = badgeView;
        this.timeView = timeView;
        this.ageView = ageView;
        this.flagView = flagView;
        this.markerView = markerView;
        this.pinView = pinView;
        this.shadowView = shadowView;
        this.borderView = borderView;
        this.highlightView = highlightView;
        this.indicatorView = indicatorView;
        this.topContainer = topContainer;
        this.statusView = statusView;
        this.tagView = tagView;
        this.extraView = extraView;
        this.bottomContainer = bottomContainer;
        this.spacerView = spacerView;
    }

    // The leading, middle and trailing texts and the inner layout are accepted but not kept.
    public HeaderBinding(
        @NonNull ScrollView topContainer,
        @NonNull LinearLayout badgeView,
        @NonNull TextView leadingText,
        @NonNull TextView nameView,
        @NonNull TextView bioView,
        @NonNull TextView middleText,
        @NonNull TextView trailingText,
        @NonNull ImageView avatarView,
        @NonNull FrameLayout shadowView,
        @NonNull TextView timeView,
        @NonNull TextView ageView,
        @NonNull TextView statusView,
        @NonNull TextView tagView,
        @NonNull TextView extraView,
        @NonNull ScrollView bottomContainer,
        @NonNull LinearLayout innerLayout,
        @NonNull TextView cornerView,
        @NonNull TextView flagView,
        @NonNull TextView markerView,
        @NonNull LinearLayout borderView,
        @NonNull TextView pinView,
        @NonNull TextView highlightView,
        @NonNull TextView indicatorView,
        @NonNull TextView spacerView
    ) {
        // Built this way, highlightView, indicatorView, spacerView, cornerView, flagView,
        // markerView and pinView all hold TextViews, while badgeView and borderView hold
        // LinearLayouts.
        this.topContainer = topContainer;
        this.badgeView = badgeView;
        this.nameView = nameView;
        this.bioView = bioView;
        this.avatarView = avatarView;
        this.shadowView = shadowView;
        this.timeView = timeView;
        this.ageView = ageView;
        this.statusView = statusView;
        this.tagView = tagView;
        this.extraView = extraView;
        this.bottomContainer = bottomContainer;
        this.cornerView = cornerView;
        this.flagView = flagView;
        this.markerView = markerView;
        this.borderView = borderView;
        this.pinView = pinView;
        this.highlightView = highlightView;
        this.indicatorView = indicatorView;
        this.spacerView = spacerView;
    }
}
