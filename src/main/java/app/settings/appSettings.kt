package app.settings

import android.content.Context
import lf.ActivityUtils

/** The app settings the chat's upload checks read. */
class AppSettings(
    /** Base URL uploaded media paths are made absolute against: the API endpoint's base URL. */
    val uploadBaseUrl: String
)

fun appSettings(context: Context): AppSettings =
    AppSettings(ActivityUtils.currentEndpoint(context).normalizedBaseUrl)
