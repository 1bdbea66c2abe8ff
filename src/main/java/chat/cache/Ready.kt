/*
 * The success case of Result2: a playable file together with a FeedbackSubmitAction named release.
 */
package chat.cache

import app.callbacks.FeedbackSubmitAction
import java.io.File

data class Ready(val playableFile: File, val release: FeedbackSubmitAction) : Result2()
