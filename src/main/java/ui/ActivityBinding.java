package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;

/**
 * Binding of the shared page layout (activity_page): a header with the back button, the title, the
 * subtitle and a right-hand action that starts hidden, a hint line, and a scrolling content column
 * that the screen fills in code.
 *
 * Used by SafetySettingsActivity through inflate, and by CallChoiceActivity (activity_call_choice) and
 * SearchActivity (activity_search), which look their views up themselves and pass them to the
 * constructors. Fields that a constructor does not fill stay null.
 */
public final class ActivityBinding {

    public final LinearLayout rootView;

    public final TextView backButton;

    public final TextView helpView;

    public final TextView titleView;

    public final TextView subtitleView;

    public final TextView countView;

    public final LinearLayout contentContainer;

    public final TextView onlineStatus;

    public final ImageView personPhoto;

    public final LinearLayout videoChoice;

    public final TextView videoFee;

    public final LinearLayout voiceChoice;

    public final TextView voiceFee;

    public final TextView clearRecent;

    public final LinearLayout recentChips;

    public final LinearLayout recentSection;

    public final TextView resultTitle;

    public final LinearLayout resultsContainer;

    public final EditText searchInput;

    /**
     * Views of activity_page; a view that the screens know under several names fills each of them.
     */
    private ActivityBinding(
        @NonNull LinearLayout root,
        @NonNull TextView back,
        @NonNull TextView title,
        @NonNull TextView subtitle,
        @NonNull TextView action,
        @NonNull LinearLayout content
    ) {
        this.rootView = root;
        this.backButton = back;
        this.helpView = back;
        this.titleView = title;
        this.subtitleView = subtitle;
        this.countView = action;
        this.contentContainer = content;
        this.onlineStatus = null;
        this.personPhoto = null;
        this.videoChoice = null;
        this.videoFee = null;
        this.voiceChoice = null;
        this.voiceFee = null;
        this.clearRecent = null;
        this.recentChips = null;
        this.recentSection = null;
        this.resultTitle = null;
        this.resultsContainer = null;
        this.searchInput = null;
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
        this.rootView = rootView;
        this.backButton = backButton;
        this.helpView = null;
        this.titleView = null;
        this.subtitleView = null;
        this.countView = null;
        this.contentContainer = null;
        this.onlineStatus = onlineStatus;
        this.personPhoto = personPhoto;
        this.videoChoice = videoChoice;
        this.videoFee = videoFee;
        this.voiceChoice = voiceChoice;
        this.voiceFee = voiceFee;
        this.clearRecent = null;
        this.recentChips = null;
        this.recentSection = null;
        this.resultTitle = null;
        this.resultsContainer = null;
        this.searchInput = null;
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
        this.helpView = null;
        this.titleView = null;
        this.subtitleView = null;
        this.countView = null;
        this.contentContainer = null;
        this.onlineStatus = null;
        this.personPhoto = null;
        this.videoChoice = null;
        this.videoFee = null;
        this.voiceChoice = null;
        this.voiceFee = null;
        this.clearRecent = clearRecent;
        this.recentChips = recentChips;
        this.recentSection = recentSection;
        this.resultTitle = resultTitle;
        this.resultsContainer = resultsContainer;
        this.searchInput = searchInput;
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
        LinearLayout content = find(view, R.id.pageContent);
        return new ActivityBinding(root, back, title, subtitle, action, content);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
