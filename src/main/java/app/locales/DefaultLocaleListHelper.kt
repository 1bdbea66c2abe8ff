package app.locales

import android.content.Context
import java.io.File

/**
 * The app locales stored before API 33 (language tags, comma separated), from the record file
 * AppCompat keeps; empty when none were stored.
 */
object DefaultLocaleListHelper {
    private const val RECORD_FILE = "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"

    fun getDefaultLocales(context: Context): String {
        val file = File(context.filesDir, RECORD_FILE)
        if (!file.isFile) return ""
        val text = runCatching { file.readText() }.getOrDefault("")
        // The record is a small XML document: <locales application_locales="en-US,fr" />.
        return Regex("application_locales=\"([^\"]*)\"").find(text)?.groupValues?.get(1).orEmpty()
    }
}
