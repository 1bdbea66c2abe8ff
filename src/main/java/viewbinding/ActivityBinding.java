package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;

/**
 * Binding of the shared page layout (activity_page): a header with the back button, the title, the
 * subtitle and a right-hand action that starts hidden, a hint line, and a scrolling content column
 * that the screen fills in code.
 *
 * Used by SocialUserListActivity and WalletActivity.
 */
public final class ActivityBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView brandText;

    @NonNull
    public final TextView counter;

    @NonNull
    public final TextView actionButton;

    @NonNull
    public final TextView hintView;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final LinearLayout content;

    /**
     * Views of activity_page; a view that the screens know under several names fills each of them.
     */
    private ActivityBinding(
        @NonNull LinearLayout root,
        @NonNull TextView back,
        @NonNull TextView title,
        @NonNull TextView subtitle,
        @NonNull TextView action,
        @NonNull TextView hint,
        @NonNull ScrollView scroll,
        @NonNull LinearLayout content
    ) {
        this.rootView = root;
        this.backButton = back;
        this.titleView = title;
        this.titleText = title;
        this.brandText = subtitle;
        this.counter = action;
        this.actionButton = action;
        this.hintView = hint;
        this.scrollView = scroll;
        this.container = content;
        this.content = content;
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
    public static ActivityBinding inflate(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_page, null, false);
        LinearLayout root = (LinearLayout) view;
        TextView back = find(view, R.id.pageBack);
        TextView title = find(view, R.id.pageTitle);
        TextView subtitle = find(view, R.id.pageSubtitle);
        TextView action = find(view, R.id.pageAction);
        TextView hint = find(view, R.id.pageHint);
        ScrollView scroll = find(view, R.id.pageScroll);
        LinearLayout content = find(view, R.id.pageContent);
        return new ActivityBinding(root, back, title, subtitle, action, hint, scroll, content);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
