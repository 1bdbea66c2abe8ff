/*
 * Bundles thirteen views, including a check box and two text inputs, into public final fields that
 * the single constructor sets once. Each field has exactly the class of its parameter, so no cast
 * is needed when reading it back.
 */
package app.ui.binding;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class PanelBinding {

    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final CheckBox checkBox;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView subtitleView;

    @NonNull
    public final TextView summaryView;

    @NonNull
    public final EditText inputField;

    @NonNull
    public final FrameLayout container;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final TextView footerView;

    @NonNull
    public final EditText secondaryInput;

    @NonNull
    public final TextView hintView;

    @NonNull
    public final TextView errorView;

    @NonNull
    public final TextView counterView;

    /**
     * Parameters follow field declaration order. Nine of the thirteen are TextViews or EditTexts,
     * so a caller that swaps two of the same class still compiles; position is the only guard.
     */
    public PanelBinding(
        @NonNull FrameLayout rootLayout,
        @NonNull CheckBox checkBox,
        @NonNull TextView titleView,
        @NonNull TextView subtitleView,
        @NonNull TextView summaryView,
        @NonNull EditText inputField,
        @NonNull FrameLayout container,
        @NonNull ScrollView scrollView,
        @NonNull TextView footerView,
        @NonNull EditText secondaryInput,
        @NonNull TextView hintView,
        @NonNull TextView errorView,
        @NonNull TextView counterView
    ) {
        // No null checks are made here, and the androidx @NonNull annotations are not enforced at
        // runtime, so a null argument would be stored as is.
        this.rootLayout = rootLayout;
        this.checkBox = checkBox;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.summaryView = summaryView;
        this.inputField = inputField;
        this.container = container;
        this.scrollView = scrollView;
        this.footerView = footerView;
        this.secondaryInput = secondaryInput;
        this.hintView = hintView;
        this.errorView = errorView;
        this.counterView = counterView;
    }
}
