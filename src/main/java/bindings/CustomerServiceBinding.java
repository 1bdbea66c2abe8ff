package bindings;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of the customer service page (layout activity_customer_service), filled in by the activity
 * after it has looked each one up.
 */
public final class CustomerServiceBinding {

    public TextView backButton;

    public WebView webView;

    public LinearLayout errorContainer;

    public TextView errorText;

    public ProgressBar loadingIndicator;

    public TextView retryButton;
}
