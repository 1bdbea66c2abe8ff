package databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * Binding of the splash layout (activity_splash), whose only view is its root frame.
 */
public final class SplashBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout splashRoot;

    public SplashBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout splashRoot) {
        this.rootView = rootView;
        this.splashRoot = splashRoot;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
}
