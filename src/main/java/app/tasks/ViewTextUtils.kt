/*
 * Holds stateless helpers that map view state codes to View visibility and back, format values
 * into strings, build strings with StringBuilder, log concatenated messages and combine a hash
 * with a multiplier. Methods that take a StringBuilder change it in place, so the caller sees the
 * appended text afterward.
 */
package app.tasks

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.Fragment
import com.faceunity.core.utils.FULogger
import com.tencent.liteav.base.util.LiteavLog
import com.tencent.mm.opensdk.utils.Log
import state.StateOrdinals
import java.util.Objects

object ViewTextUtils {
    /**
     * Swaps the order and trims only the first argument: (" a ", "b") gives ("b", "a").
     */
    fun trimPair(first: String, second: String): Pair<String, String> = second to first.trim()

    /**
     * Applies the given state to the view: removes it from its parent or changes its visibility.
     */
    fun applyState(view: View, state: Int) {
        // StateOrdinals.ordinalOf turns the state into 0 to 3. Ordinal 0 detaches the view from
        // its parent if it has one; 1 to 3 set VISIBLE, GONE and INVISIBLE; any other ordinal
        // leaves the view untouched.
        when (StateOrdinals.ordinalOf(state)) {
            0 -> {
                val parent = view.parent as ViewGroup?
                if (parent != null) {
                    // The toString calls run only when FragmentManager logging at level 2 is
                    // enabled; the view is removed either way.
                    if (FragmentManager.isLoggingEnabled(2)) {
                        view.toString()
                        parent.toString()
                    }
                    parent.removeView(view)
                }
            }
            1 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    Objects.toString(view)
                }
                view.visibility = View.VISIBLE
            }
            2 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    Objects.toString(view)
                }
                view.visibility = View.GONE
            }
            3 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    Objects.toString(view)
                }
                view.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Codes start at 2, so VISIBLE is 2, GONE is 3 and INVISIBLE is 4. Any other visibility value
     * throws IllegalArgumentException.
     */
    fun toVisibilityCode(visibility: Int): Int = when (visibility) {
        View.VISIBLE -> 2
        View.GONE -> 3
        View.INVISIBLE -> 4
        else -> throw IllegalArgumentException("Unknown visibility $visibility")
    }

    /**
     * A visible view whose alpha is exactly 0 reports 4, the same code as INVISIBLE; otherwise the
     * code follows visibility.
     */
    fun View.computeViewState(): Int =
        if (alpha == 0f && visibility == View.VISIBLE) 4 else toVisibilityCode(visibility)

    fun formatArgs(args: Array<out Any>, size: Int, format: String, stamp: String): String {
        // copyOf(size) keeps the first size arguments or pads with nulls, so with size 1 only
        // args[0] reaches the format. String.format uses the default locale.
        return String.format(format, *args.copyOf(size))
    }

    fun stageName(value: Int): String = when (value) {
        // Values 1 to 6 map to stage names; 0 and any other value give the literal text null, not
        // a null reference.
        0 -> "null"
        1 -> "INITIALIZE"
        2 -> "RESOURCE_CACHE"
        3 -> "DATA_CACHE"
        4 -> "SOURCE"
        5 -> "ENCODE"
        6 -> "FINISHED"
        else -> "null"
    }

    fun joinIntBetween(value: Int, prefix: String, suffix: String): String {
        return StringBuilder(prefix).append(value).append(suffix).toString()
    }

    fun joinAround(prefix: String, item: Fragment?, suffix: String): String {
        return StringBuilder(prefix).append(item).append(suffix).toString()
    }

    fun joinTwoStrings(first: String, second: String): String = first + second

    fun joinFourStrings(first: String, second: String, third: String, fourth: String): String {
        return StringBuilder(first).append(second).append(third).append(fourth).toString()
    }

    fun joinFiveStrings(first: String, second: String, third: String, fourth: String, fifth: String): String {
        return StringBuilder(first).append(second).append(third).append(fourth).append(fifth).toString()
    }

    fun concatIntChar(builder: StringBuilder, firstSelect: Int, end: Char): String {
        // Appends to the caller's builder and returns its whole content, not just the new part: a
        // builder holding "a", given 7 and ';', returns "a7;".
        return builder.apply {
            append(firstSelect)
            append(end)
        }.toString()
    }

    fun concatThreeStrings(builder: StringBuilder, start: String, middle: String, end: String): String {
        return builder.apply {
            append(start)
            append(middle)
            append(end)
        }.toString()
    }

    fun logTrace(builderValue: String, state: Int, nextState: String, value: Int, format: String) {
        // Concatenation turns the Int into decimal text, so ("s=", 2, "->", 3) logs "s=2->3", with
        // format passed as the first argument.
        FULogger.t(format, "" + builderValue + state + nextState + value)
    }

    fun logAndroid(builderValue: String, state: Int, nextState: String, stamp: Boolean, format: String) {
        FULogger.t(format, "" + builderValue + state + nextState + stamp)
    }

    /**
     * The two five-argument overloads differ only in the type of the fourth parameter: a Boolean
     * selects FULogger.t and an Int selects FULogger.d.
     */
    fun logAndroid(builderValue: String, subTaskState: Int, resState: String, context: Int, format: String) {
        FULogger.d(format, "" + builderValue + subTaskState + resState + context)
    }

    fun logAndroid(message: String, format: String, error: Throwable?) {
        // A null error is appended as the text null.
        LiteavLog.e(format, message + error)
    }

    fun logAndroid(error: Exception, enableDetail: StringBuilder, logPrefix: String) {
        // A null exception message is appended as null, and the builder still holds the message
        // after the call.
        enableDetail.append(error.message)
        Log.e(logPrefix, enableDetail.toString())
    }

    fun appendIntAndLog(builder: StringBuilder, value: Int, tag: String) {
        builder.append(value)
        FULogger.d(tag, builder.toString())
    }

    fun appendStrings(builder: StringBuilder, first: String, second: String, third: String, fourth: String) {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        builder.append(fourth)
    }

    fun appendTwoStrings(builderValue: String, state: String, nextState: String): StringBuilder {
        return StringBuilder(builderValue).append(state).append(nextState)
    }

    fun appendFourStrings(
        builderValue: String,
        value: String,
        nextState: String,
        targetSimulateSuccessRate: String,
        nextSimulateSuccessRate: String,
    ): StringBuilder {
        return StringBuilder(builderValue)
            .append(value)
            .append(nextState)
            .append(targetSimulateSuccessRate)
            .append(nextSimulateSuccessRate)
    }

    fun appendIntStringInt(builderValue: String, countInt: Int, optionalParameters: String, valueMayBeNull: Boolean, context: String): StringBuilder {
        return StringBuilder(builderValue)
            .append(countInt)
            .append(optionalParameters)
            .append(valueMayBeNull)
            .append(context)
    }

    fun appendStringString(
        addVideoVolume: String,
        addBGMVolume: Boolean,
        curBGMSize: String,
        disableChangeVolume: String,
        totalTime: String,
    ): StringBuilder {
        // The append order differs from the parameter order: curBGMSize and disableChangeVolume
        // come before the Boolean addBGMVolume.
        return StringBuilder(addVideoVolume)
            .append(curBGMSize)
            .append(disableChangeVolume)
            .append(addBGMVolume)
            .append(totalTime)
    }

    fun appendIntStringStringStringListInt(
        state: Int,
        builderValue: String,
        nextState: String,
        targetSimulateSuccessRate: String,
        nextSimulateSuccessRate: List<*>?,
    ): StringBuilder {
        // The list goes first, then nextState, the Int state and targetSimulateSuccessRate; a null
        // list appends null.
        return StringBuilder(builderValue)
            .append(nextSimulateSuccessRate)
            .append(nextState)
            .append(state)
            .append(targetSimulateSuccessRate)
    }

    fun hashIdentity(multiplier: Int, builderValue: Int, addend: String): Int {
        // Computes (hash + multiplier) * builderValue in Int arithmetic, which wraps on overflow.
        // For example, addend "a" has hash 97, so multiplier 3 and builderValue 31 give 3100.
        return addend.hashCode().plus(multiplier).times(builderValue)
    }

    fun hashIdentity(value: Double, multiplier: Int, builderValue: Int): Int {
        return value.hashCode().plus(multiplier).times(builderValue)
    }

    fun hashIdentity(value: Int, multiplier: Int, builderValue: Int): Int {
        // Int.hashCode is the value itself, so value 3, multiplier 1 and builderValue 31 give 124.
        return value.hashCode().plus(multiplier).times(builderValue)
    }
}
