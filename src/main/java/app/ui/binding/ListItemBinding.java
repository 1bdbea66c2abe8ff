/*
 * Stores references to eleven views of a list row in public final fields. Either of two
 * constructors fills them, and the two take the views in different orders and as different
 * concrete classes. Fields that receive different classes are typed View or ViewGroup so that both
 * constructors can fill them; the object does no lookup or validation of its own.
 */
package app.ui.binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class ListItemBinding {

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView subtitleView;

    /**
     * A FrameLayout from the first constructor, a TextView from the second.
     */
    @NonNull
    public final View dividerView;

    @NonNull
    public final LinearLayout actionsLayout;

    /**
     * Typed ViewGroup so it takes the first constructor's LinearLayout or the second's ScrollView;
     * rightGroup is typed the same way for the same reason.
     */
    @NonNull
    public final ViewGroup leftGroup;

    /**
     * A LinearLayout from the first constructor and a TextView from the second, as with
     * bottomDivider.
     */
    @NonNull
    public final View topDivider;

    @NonNull
    public final View bottomDivider;

    @NonNull
    public final TextView captionView;

    @NonNull
    public final ViewGroup rightGroup;

    /**
     * Arguments map to fields by position, and the parameters include three TextViews and seven
     * LinearLayouts, so a swapped pair of the same class compiles unnoticed.
     */
    public ListItemBinding(
        @NonNull LinearLayout rootLayout,
        @NonNull LinearLayout contentLayout,
        @NonNull TextView titleView,
        @NonNull TextView subtitleView,
        @NonNull FrameLayout dividerView,
        @NonNull LinearLayout actionsLayout,
        @NonNull LinearLayout leftGroup,
        @NonNull LinearLayout topDivider,
        @NonNull LinearLayout bottomDivider,
        @NonNull TextView captionView,
        @NonNull LinearLayout rightGroup
    ) {
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.dividerView = dividerView;
        this.actionsLayout = actionsLayout;
        this.leftGroup = leftGroup;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
        this.captionView = captionView;
        this.rightGroup = rightGroup;
    }

    // The three extra layouts are accepted but not kept.
    public ListItemBinding(
        @NonNull ScrollView leftGroup,
        @NonNull LinearLayout rootLayout,
        @NonNull TextView titleView,
        @NonNull TextView subtitleView,
        @NonNull LinearLayout layoutAfterSubtitle,
        @NonNull LinearLayout layoutBeforeCaption,
        @NonNull TextView captionView,
        @NonNull LinearLayout contentLayout,
        @NonNull TextView topDivider,
        @NonNull TextView bottomDivider,
        @NonNull ScrollView rightGroup,
        @NonNull LinearLayout layoutBeforeActions,
        @NonNull LinearLayout actionsLayout,
        @NonNull TextView dividerView
    ) {
        // Here leftGroup comes first instead of rootLayout, so a caller switching between the two
        // constructors cannot keep the same argument order.
        this.leftGroup = leftGroup;
        this.rootLayout = rootLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.captionView = captionView;
        this.contentLayout = contentLayout;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
        this.rightGroup = rightGroup;
        this.actionsLayout = actionsLayout;
        this.dividerView = dividerView;
    }
}
