/*
 * Input filter that caps text length in Unicode code points: tag 0 allows 40 and any other tag
 * allows 10.
 */
package app.settings;

import android.text.InputFilter;
import android.text.Spanned;

/** 按码点数限制输入长度：0 为 40，其余为 10。 */
public class LengthInputFilter implements InputFilter {

    public final int index;

    public LengthInputFilter(int index) {
        this.index = index;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        switch (index) {
            case 0: {
                // Builds the text as it would read after the edit: dest before dstart, the new
                // source slice, then dest after dend. Counting code points makes a surrogate-pair
                // emoji count as one.
                String next = new StringBuilder().append(dest.subSequence(0, dstart))
                        .append(source.subSequence(start, end))
                        .append(dest.subSequence(dend, dest.length()))
                        .toString();
                // null keeps the edit, and "" drops it whole rather than truncating it. Example:
                // 39 code points plus 2 typed gives 41 > 40, so nothing is inserted.
                return next.codePointCount(0, next.length()) <= 40 ? null : "";
            }
            default:
                String next = new StringBuilder().append(dest.subSequence(0, dstart))
                        .append(source.subSequence(start, end))
                        .append(dest.subSequence(dend, dest.length()))
                        .toString();
                return next.codePointCount(0, next.length()) <= 10 ? null : "";
        }
    }
}
