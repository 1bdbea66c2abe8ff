package config

import android.content.Context
import app.endpoint.EndpointValidation

/** The configured API endpoint of the app (see app.util.ActivityUtils). */
internal object ActivityUtils {
    fun from(context: Context): EndpointValidation = app.util.ActivityUtils.currentEndpoint(context)
}
