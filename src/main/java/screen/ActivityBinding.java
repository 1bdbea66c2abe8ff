package screen;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;
import com.obdavio.qinghuan.ui.PullToRefreshScrollView;

/**
 * Binding of the shared page layout (activity_page): a header with the back button, the title, the
 * subtitle and a right-hand action that starts hidden, a hint line, and a scrolling content column
 * that the screen fills in code.
 *
 * Used by SettingsActivity through inflate, and by DynamicFeedController, which looks up the views of
 * screen_dynamic itself and passes them to the constructor. Fields that a constructor does not fill
 * stay null.
 */
public final class ActivityBinding {

    public final View rootView;

    public final TextView backButton;

    public final TextView titleView;

    public final TextView hintView;

    public final LinearLayout contentContainer;

    public final TextView dismissedNotice;

    public final PullToRefreshScrollView pullRefresh;

    public final TextView emptyState;

    public final TextView followTab;

    public final LinearLayout postsContainer;

    public final LinearLayout publishButton;

    public final TextView squareTab;

    /**
     * Views of activity_page.
     */
    private ActivityBinding(
        @NonNull LinearLayout root,
        @NonNull TextView back,
        @NonNull TextView title,
        @NonNull TextView hint,
        @NonNull LinearLayout content
    ) {
        this.rootView = root;
        this.backButton = back;
        this.titleView = title;
        this.hintView = hint;
        this.contentContainer = content;
        this.dismissedNotice = null;
        this.pullRefresh = null;
        this.emptyState = null;
        this.followTab = null;
        this.postsContainer = null;
        this.publishButton = null;
        this.squareTab = null;
    }

    /**
     * Views of screen_dynamic, whose root is the pull-to-refresh scroll view; it is passed both as
     * the root and as pullRefresh.
     */
    public ActivityBinding(
        @NonNull PullToRefreshScrollView rootView,
        @NonNull TextView dismissedNotice,
        @NonNull PullToRefreshScrollView pullRefresh,
        @NonNull TextView emptyState,
        @NonNull TextView followTab,
        @NonNull LinearLayout postsContainer,
        @NonNull LinearLayout publishButton,
        @NonNull TextView squareTab
    ) {
        this.rootView = rootView;
        this.backButton = null;
        this.titleView = null;
        this.hintView = null;
        this.contentContainer = null;
        this.dismissedNotice = dismissedNotice;
        this.pullRefresh = pullRefresh;
        this.emptyState = emptyState;
        this.followTab = followTab;
        this.postsContainer = postsContainer;
        this.publishButton = publishButton;
        this.squareTab = squareTab;
    }

    @NonNull
    public View getRoot() {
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
        TextView hint = find(view, R.id.pageHint);
        LinearLayout content = find(view, R.id.pageContent);
        return new ActivityBinding(root, back, title, hint, content);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
