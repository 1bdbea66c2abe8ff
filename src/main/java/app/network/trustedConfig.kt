package app.network

import android.content.Context
import lf.ActivityUtils

data class TrustedHostConfig(val trustedHost: String)

/** The trusted host of the current API endpoint, for TrustedQinghuanUrlPolicy. */
fun trustedConfig(context: Context): TrustedHostConfig = ActivityUtils.hostConfig(context)
