/*
 * Holds every option for building a StyledDialog as one immutable value. It replaces the generated
 * hashCode and toString so that the items array is hashed and printed by its entries, and so that
 * two neutral-button slots the type does not carry still show up in both.
 */
package app.ui.widget

import android.content.DialogInterface
import android.view.View

data class Spec(
    val title: CharSequence?,
    val message: CharSequence?,
    val customView: View?,
    val items: Array<CharSequence>?,
    val singleChoiceIndex: Int,
    val itemListener: DialogInterface.OnClickListener?,
    val positiveLabel: String?,
    val positiveListener: DialogInterface.OnClickListener?,
    val negativeLabel: String?,
    val negativeListener: DialogInterface.OnClickListener?,
    val cancelable: Boolean,
    val cancelableOnTouchOutside: Boolean,
    val cancelListener: DialogInterface.OnCancelListener?,
) {
    /**
     * Walks the fields in declaration order, multiplying the running value by 31 before adding
     * each field's hash, with 0 for null. Example: with title null and message "a", the result
     * goes 0, then 0 * 31 + 97 = 97. Items use contentHashCode, so two specs holding different
     * arrays with the same entries hash alike.
     */
    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = result * 31 + (message?.hashCode() ?: 0)
        result = result * 31 + (customView?.hashCode() ?: 0)
        result = result * 31 + (items?.contentHashCode() ?: 0)
        result = result * 31 + singleChoiceIndex.hashCode()
        result = result * 31 + (itemListener?.hashCode() ?: 0)
        result = result * 31 + (positiveLabel?.hashCode() ?: 0)
        result = result * 31 + (positiveListener?.hashCode() ?: 0)
        // The neutral label and listener are always null and each add only a factor of 31
        result = result * 31 * 31 * 31 + (negativeLabel?.hashCode() ?: 0)
        result = result * 31 + (negativeListener?.hashCode() ?: 0)
        result = result * 31 + cancelable.hashCode()
        result = result * 31 + cancelableOnTouchOutside.hashCode()
        result = result * 31 + (cancelListener?.hashCode() ?: 0)
        return result
    }

    /**
     * A null items array prints as "null"; otherwise the entries are listed through
     * contentToString.
     */
    override fun toString(): String =
        "Spec(title=$title, message=$message, customView=$customView, items=${items.contentToString()}, " +
            "singleChoiceIndex=$singleChoiceIndex, itemListener=$itemListener, positiveLabel=$positiveLabel, " +
            "positiveListener=$positiveListener, neutralLabel=null, neutralListener=null, " +
            "negativeLabel=$negativeLabel, negativeListener=$negativeListener, cancelable=$cancelable, " +
            "cancelableOnTouchOutside=$cancelableOnTouchOutside, cancelListener=$cancelListener)"
}

/** The name the dialog builders import. */
typealias DialogSpec = Spec
