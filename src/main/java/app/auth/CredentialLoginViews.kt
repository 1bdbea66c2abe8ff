package app.auth

import android.widget.FrameLayout
import app.ui.binding.PanelBinding

// The root of activity_credential_login under the name the login callbacks read it by; the activity
// passes it to PanelBinding as rootLayout.
internal val PanelBinding.credentialRoot: FrameLayout get() = rootLayout
