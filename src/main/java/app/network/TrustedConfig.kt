package app.network

import android.content.Context
import app.util.ActivityUtils

/** The host uploaded media must come from: the configured endpoint's host. */
internal fun trustedConfig(context: Context): ActivityUtils.HostConfig = ActivityUtils.hostConfig(context)
