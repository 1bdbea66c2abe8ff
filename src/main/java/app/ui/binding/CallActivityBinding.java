package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;

/**
 * Views of the call screen (activity_call): the status line and the action button.
 */
public final class CallActivityBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView actionButton;

    @NonNull
    public final TextView statusText;

    private CallActivityBinding(
        @NonNull LinearLayout root,
        @NonNull TextView actionButton,
        @NonNull TextView statusText
    ) {
        this.rootView = root;
        this.actionButton = actionButton;
        this.statusText = statusText;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates activity_call without a parent and binds its views; a missing view fails with the
     * resource name of its id.
     */
    @NonNull
    public static CallActivityBinding inflate(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_call, null, false);
        LinearLayout root = (LinearLayout) view;
        TextView actionButton = find(view, R.id.actionButton);
        TextView statusText = find(view, R.id.statusText);
        return new CallActivityBinding(root, actionButton, statusText);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
