package databinding;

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
 * Used by RelationshipActivity, CoinDetailActivity, RechargeWarningActivity, AlbumActivity,
 * RealNameVerificationActivity, StorageManagementActivity and SystemGateActivity.
 */
public final class ActivityBinding {

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final TextView back;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final TextView backView;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView subtitleView;

    @NonNull
    public final TextView manageLabel;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final TextView actionText;

    @NonNull
    public final TextView actionButton;

    @NonNull
    public final TextView countView;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final TextView footerText;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final LinearLayout content;

    @NonNull
    public final LinearLayout contentContainer;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final LinearLayout listContainer;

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
        this.back = back;
        this.backButton = back;
        this.backView = back;
        this.title = title;
        this.titleText = title;
        this.titleView = title;
        this.subtitle = subtitle;
        this.subtitleText = subtitle;
        this.subtitleView = subtitle;
        this.manageLabel = subtitle;
        this.messageText = subtitle;
        this.actionText = action;
        this.actionButton = action;
        this.countView = action;
        this.hintText = action;
        this.footerText = hint;
        this.scrollView = scroll;
        this.content = content;
        this.contentContainer = content;
        this.contentLayout = content;
        this.listContainer = content;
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
