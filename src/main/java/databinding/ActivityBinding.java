/*
 * Holds typed references to the views of one of four layouts, so screens can reach them without
 * looking them up themselves. Only inflate builds the activity_page form, through the private
 * constructor, which writes each view into every one of its alias fields. The three public
 * constructors take views the caller found and set just their own layout's fields plus rootView.
 * getRoot returns rootView, the one final field, which every constructor sets.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;
import com.obdavio.qinghuan.ui.PullToRefreshScrollView;

/**
 * Binding of the shared page layout (activity_page): a header with the back button, the title, the
 * subtitle and a right-hand action that starts hidden, a hint line, and a scrolling content column
 * that the screen fills in code. The screens know its views under several names; a view fills each
 * of them.
 *
 * Screens that build their own layout (activity_call_choice, activity_search, screen_dynamic) look
 * up its views themselves and pass them to the matching constructor. Fields that a constructor does
 * not fill stay null.
 */
public final class ActivityBinding {

    public final ViewGroup rootView;

    /**
     * After inflate all four names hold the pageBack view. The call_choice and search constructors
     * fill only backButton, so code shared across these screens can rely on backButton alone.
     */
    public TextView back;
    public TextView backButton;
    public TextView backView;
    public TextView helpView;

    /**
     * All three names are the pageTitle view and are set only through inflate; they stay null for
     * the other three layouts.
     */
    public TextView title;
    public TextView titleText;
    public TextView titleView;

    /**
     * Seven names for the one pageSubtitle view, so text or visibility set through any of them
     * shows through all the others.
     */
    public TextView subtitle;
    public TextView subtitleText;
    public TextView subtitleView;
    public TextView manageLabel;
    public TextView messageText;
    public TextView brandText;
    public TextView detailTitleView;

    /**
     * These six names are the pageAction view. hintText belongs to this group rather than to the
     * hint line, so setting hintText changes the action, not pageHint.
     */
    public TextView actionText;
    public TextView actionButton;
    public TextView countView;
    public TextView hintText;
    public TextView clearButton;
    public TextView counter;

    public TextView footerText;
    public TextView hintView;
    public TextView hiddenLabel;
    public TextView hiddenView;

    /**
     * Set only from activity_page; screen_dynamic's scroller is reached through pullRefresh or
     * rootView instead.
     */
    public ScrollView scrollView;

    /**
     * Five names for pageContent, the column a screen fills with rows in code; a child added
     * through one name appears under all of them.
     */
    public LinearLayout content;
    public LinearLayout contentContainer;
    public LinearLayout contentLayout;
    public LinearLayout listContainer;
    public LinearLayout container;

    // activity_call_choice
    public TextView onlineStatus;
    public ImageView personPhoto;
    public LinearLayout videoChoice;
    public TextView videoFee;
    public LinearLayout voiceChoice;
    public TextView voiceFee;

    // activity_search
    public TextView clearRecent;
    public LinearLayout recentChips;
    public LinearLayout recentSection;
    public TextView resultTitle;
    public LinearLayout resultsContainer;
    public EditText searchInput;

    // screen_dynamic, whose root is the pull-to-refresh scroll view
    public TextView dismissedNotice;
    /**
     * rootView is typed only as ViewGroup, so this field is the handle for pull-to-refresh calls
     * such as setOnRefresh and finishRefresh on that same view.
     */
    public PullToRefreshScrollView pullRefresh;
    public TextView emptyState;
    public TextView followTab;
    public LinearLayout postsContainer;
    public LinearLayout publishButton;
    public TextView squareTab;

    /**
     * Views of activity_page.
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
        // root arrives as a LinearLayout and is stored widened to ViewGroup. The alias assignments
        // below make every name in a group point at the same object.
        this.rootView = root;
        this.back = back;
        this.backButton = back;
        this.backView = back;
        this.helpView = back;
        this.title = title;
        this.titleText = title;
        this.titleView = title;
        this.subtitle = subtitle;
        this.subtitleText = subtitle;
        this.subtitleView = subtitle;
        this.manageLabel = subtitle;
        this.messageText = subtitle;
        this.brandText = subtitle;
        this.detailTitleView = subtitle;
        this.actionText = action;
        this.actionButton = action;
        this.countView = action;
        this.hintText = action;
        this.clearButton = action;
        this.counter = action;
        this.footerText = hint;
        this.hintView = hint;
        this.hiddenLabel = hint;
        this.hiddenView = hint;
        this.scrollView = scroll;
        this.content = content;
        this.contentContainer = content;
        this.contentLayout = content;
        this.listContainer = content;
        this.container = content;
    }

    /**
     * Views of activity_call_choice.
     */
    public ActivityBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView backButton,
        @NonNull TextView onlineStatus,
        @NonNull ImageView personPhoto,
        @NonNull LinearLayout videoChoice,
        @NonNull TextView videoFee,
        @NonNull LinearLayout voiceChoice,
        @NonNull TextView voiceFee
    ) {
        // Leaves the title, subtitle, action, hint and content fields null; only backButton and
        // the call-choice fields are usable.
        this.rootView = rootView;
        this.backButton = backButton;
        this.onlineStatus = onlineStatus;
        this.personPhoto = personPhoto;
        this.videoChoice = videoChoice;
        this.videoFee = videoFee;
        this.voiceChoice = voiceChoice;
        this.voiceFee = voiceFee;
    }

    /**
     * Views of activity_search.
     */
    public ActivityBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView backButton,
        @NonNull TextView clearRecent,
        @NonNull LinearLayout recentChips,
        @NonNull LinearLayout recentSection,
        @NonNull TextView resultTitle,
        @NonNull LinearLayout resultsContainer,
        @NonNull EditText searchInput
    ) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.clearRecent = clearRecent;
        this.recentChips = recentChips;
        this.recentSection = recentSection;
        this.resultTitle = resultTitle;
        this.resultsContainer = resultsContainer;
        this.searchInput = searchInput;
    }

    /**
     * Views of screen_dynamic; its root is passed both as the root and as pullRefresh.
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
        this.dismissedNotice = dismissedNotice;
        this.pullRefresh = pullRefresh;
        this.emptyState = emptyState;
        this.followTab = followTab;
        this.postsContainer = postsContainer;
        this.publishButton = publishButton;
        this.squareTab = squareTab;
    }

    @NonNull
    public ViewGroup getRoot() {
        return rootView;
    }

    /**
     * Inflates activity_page without a parent and binds its views; a missing view fails with the
     * resource name of its id.
     */
    @NonNull
    public static ActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attach set to false, the root's layout_ attributes are not
        // applied and the view is not added anywhere. The caller attaches getRoot itself, for
        // example through setContentView.
        View view = inflater.inflate(R.layout.activity_page, null, false);
        // Throws ClassCastException if the layout's root is ever changed from a LinearLayout.
        LinearLayout root = (LinearLayout) view;
        // Lookups run in this order, so when several ids are missing the message names only the
        // first, pageBack before pageTitle and so on.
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
        // T is inferred from the caller's variable, so a view of the wrong class fails with
        // ClassCastException at the assignment in inflate, not here.
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
