/*
 * Small string, check and start helpers the compiled code calls in place of the Kotlin standard
 * library's inline forms. The name arguments ("context", "ROOT", "toLowerCase(...)") name the
 * value being checked, as the null checks they stand for did.
 */
package prefs

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject
import java.util.Locale

object StringFormatter {
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("") { it.toString() }

    @JvmStatic
    fun joinThree(first: Any?, second: Any?, third: Any?): String = "$first$second$third"

    @JvmStatic
    fun format(value: Any?, suffix: Any?): String = "$value$suffix"

    /** Returns value after checking it is not null; name is the value's name for the message. */
    @JvmStatic
    fun <T> format(value: T?, name: String, same: T?): T =
        value ?: same ?: throw NullPointerException("$name must not be null")

    @JvmStatic
    fun normalize(value: String?, name: String, same: String?): String = format(value, name, same)

    @JvmStatic
    fun lowercase(locale: Locale, localeName: String, value: String, sameLocale: Locale, name: String): String =
        value.lowercase(sameLocale)

    @JvmStatic
    fun lowercaseChecked(locale: Locale, localeName: String, value: String, sameLocale: Locale, name: String): String =
        value.lowercase(sameLocale)

    @JvmStatic
    fun prefixed(prefix: String, value: Any?): String = "$prefix$value"

    @JvmStatic
    fun jsonKeys(name: String, json: JSONObject): Set<String> = json.keys().asSequence().toSet()

    @JvmStatic
    fun matches(pattern: String, value: CharSequence): Boolean = Regex(pattern).matches(value)

    @JvmStatic
    fun matchesPattern(pattern: String, value: CharSequence): Boolean = Regex(pattern).matches(value)

    @JvmStatic
    fun formatWithUnit(value: Int, unit: String): String = "$value$unit"

    @JvmStatic
    fun startActivity(context: Context, name: String, same: Context, target: Class<*>) {
        same.startActivity(Intent(same, target))
    }

    @JvmStatic
    fun startActivityChecked(context: Context, name: String, same: Context, target: Class<*>) {
        same.startActivity(Intent(same, target))
    }

    /** Adds child to parent and hands back weighted LinearLayout params for the parent itself. */
    @JvmStatic
    fun weightedParams(parent: ViewGroup, child: View, width: Int, height: Int, weight: Float): LinearLayout.LayoutParams {
        parent.addView(child)
        return LinearLayout.LayoutParams(width, height, weight)
    }
}
