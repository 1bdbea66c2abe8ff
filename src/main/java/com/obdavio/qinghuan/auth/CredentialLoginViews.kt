package com.obdavio.qinghuan.auth

import android.widget.FrameLayout
import app.ui.binding.PanelBinding

// The root of activity_credential_login, which CredentialLoginActivity passes to PanelBinding as
// rootLayout (and again as container).
internal val PanelBinding.root: FrameLayout get() = rootLayout
