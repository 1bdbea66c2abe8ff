package com.obdavio.qinghuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obdavio.qinghuan.R;

/**
 * Views of the legal page (activity_legal_content): a title bar over a web view, with a loading
 * indicator and an error panel with a retry button.
 */
public final class ActivityLegalContentBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final LinearLayout errorContainer;

    @NonNull
    public final TextView errorText;

    @NonNull
    public final WebView legalWebView;

    @NonNull
    public final ProgressBar loadingIndicator;

    @NonNull
    public final TextView pageTitle;

    @NonNull
    public final TextView retryButton;

    private ActivityLegalContentBinding(
        @NonNull LinearLayout root,
        @NonNull TextView backButton,
        @NonNull LinearLayout errorContainer,
        @NonNull TextView errorText,
        @NonNull WebView legalWebView,
        @NonNull ProgressBar loadingIndicator,
        @NonNull TextView pageTitle,
        @NonNull TextView retryButton
    ) {
        this.rootView = root;
        this.backButton = backButton;
        this.errorContainer = errorContainer;
        this.errorText = errorText;
        this.legalWebView = legalWebView;
        this.loadingIndicator = loadingIndicator;
        this.pageTitle = pageTitle;
        this.retryButton = retryButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates activity_legal_content without a parent and binds its views; a missing view fails with the
     * resource name of its id.
     */
    @NonNull
    public static ActivityLegalContentBinding inflate(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_legal_content, null, false);
        LinearLayout root = (LinearLayout) view;
        TextView backButton = find(view, R.id.backButton);
        LinearLayout errorContainer = find(view, R.id.errorContainer);
        TextView errorText = find(view, R.id.errorText);
        WebView legalWebView = find(view, R.id.legalWebView);
        ProgressBar loadingIndicator = find(view, R.id.loadingIndicator);
        TextView pageTitle = find(view, R.id.pageTitle);
        TextView retryButton = find(view, R.id.retryButton);
        return new ActivityLegalContentBinding(root, backButton, errorContainer, errorText, legalWebView, loadingIndicator, pageTitle, retryButton);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
