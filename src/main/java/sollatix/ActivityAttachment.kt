package sollatix

import android.app.Activity

/** Ties a piece of screen state to the activity showing it. */
class ActivityAttachment(val activity: Activity)
