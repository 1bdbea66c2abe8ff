package bindings;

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
 * Used by SafetyRecordDetailActivity.
 */
public final class ActivityBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backView;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView detailTitleView;

    @NonNull
    public final TextView hiddenView;

    @NonNull
    public final LinearLayout contentContainer;

    /**
     * Views of activity_page.
     */
    private ActivityBinding(
        @NonNull LinearLayout root,
        @NonNull TextView back,
        @NonNull TextView title,
        @NonNull TextView subtitle,
        @NonNull TextView hint,
        @NonNull LinearLayout content
    ) {
        this.rootView = root;
        this.backView = back;
        this.titleView = title;
        this.detailTitleView = subtitle;
        this.hiddenView = hint;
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
    public static ActivityBinding inflate(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_page, null, false);
        LinearLayout root = (LinearLayout) view;
        TextView back = find(view, R.id.pageBack);
        TextView title = find(view, R.id.pageTitle);
        TextView subtitle = find(view, R.id.pageSubtitle);
        TextView hint = find(view, R.id.pageHint);
        LinearLayout content = find(view, R.id.pageContent);
        return new ActivityBinding(root, back, title, subtitle, hint, content);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
