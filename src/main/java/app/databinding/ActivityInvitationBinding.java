package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;

/**
 * Binding of the shared page layout (activity_page): a header with the back button, the title, the
 * subtitle and a right-hand action that starts hidden, a hint line, and a scrolling content column
 * that the screen fills in code.
 *
 * Used by InvitationActivity.
 */
public final class ActivityInvitationBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView inviteLabel;

    @NonNull
    public final TextView bindButton;

    @NonNull
    public final LinearLayout contentContainer;

    /**
     * Views of activity_page.
     */
    private ActivityInvitationBinding(
        @NonNull LinearLayout root,
        @NonNull TextView back,
        @NonNull TextView title,
        @NonNull TextView subtitle,
        @NonNull TextView action,
        @NonNull LinearLayout content
    ) {
        this.rootView = root;
        this.backButton = back;
        this.titleText = title;
        this.inviteLabel = subtitle;
        this.bindButton = action;
        this.contentContainer = content;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates activity_page without a parent and binds its views; a missing view fails with the
     * resource name of its id.
     */
    @NonNull
    public static ActivityInvitationBinding inflate(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_page, null, false);
        LinearLayout root = (LinearLayout) view;
        TextView back = find(view, R.id.pageBack);
        TextView title = find(view, R.id.pageTitle);
        TextView subtitle = find(view, R.id.pageSubtitle);
        TextView action = find(view, R.id.pageAction);
        LinearLayout content = find(view, R.id.pageContent);
        return new ActivityInvitationBinding(root, back, title, subtitle, action, content);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
