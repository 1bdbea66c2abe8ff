/*
 * Orders lists for several screens through one Comparator. Its kind picks the rule, and its source
 * holds what that rule needs: a base comparator, a button group or an entry store. Kinds 3, 5 and
 * 7 use the source as data rather than as a comparator. A negative result puts the first argument
 * first, as with any Comparator, so several tie-breaks swap their arguments to sort largest first.
 */
package app.feed;

import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.obdavio.qinghuan.network.RemoteAccountSession;
import com.obdavio.qinghuan.network.RemoteCenterMessage;
import com.obdavio.qinghuan.network.RemoteConversation;

import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import account.storage.CacheEntry;
import entrycache.CachedEntry;
import entrystore.EntryStore;
import entrystore.StoreEntry;
import sorting.SortKeyComparator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class MultiComparator implements Comparator {
    public final int kind;
    public final Object source;

    public MultiComparator(Object obj, int i) {
        this.kind = i;
        this.source = obj;
    }

    // Most kinds run a base comparator first and break ties with a second key.
    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                int compare = ((PinnedComparator) this.source).compare(obj, obj2);
                // The tie-break swaps its arguments, so newer last-message times come first:
                // comparing 200 with 100 returns negative for the 200 row.
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((RemoteConversation) obj2).getLastTimeSeconds()), Long.valueOf(((RemoteConversation) obj).getLastTimeSeconds())) : compare;
            case 1:
                int compare2 = ((MultiComparator) this.source).compare(obj, obj2);
                if (compare2 != 0) {
                    return compare2;
                }
                // Ties go by numeric person id, largest first. An id that is not a number counts
                // as 0, so "12" sorts before "abc".
                Long longOrNull2 = StringsKt.toLongOrNull(((RemoteConversation) obj2).getPerson().getId());
                if (longOrNull2 == null) {
                    longOrNull2 = 0L;
                }
                Long longOrNull3 = StringsKt.toLongOrNull(((RemoteConversation) obj).getPerson().getId());
                return ComparisonsKt.compareValues(longOrNull2, Long.valueOf(longOrNull3 != null ? longOrNull3.longValue() : 0L));
            case 2:
                int compare3 = ((SortKeyComparator) this.source).compare(obj, obj2);
                // Ties on the sort key fall back to message id in ascending order, unlike the
                // descending conversation keys.
                return compare3 == 0 ? ComparisonsKt.compareValues(((RemoteCenterMessage) obj).getId(), ((RemoteCenterMessage) obj2).getId()) : compare3;
            case 3:
                MaterialButton materialButton = (MaterialButton) obj;
                MaterialButton materialButton2 = (MaterialButton) obj2;
                ViewGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.source;
                // Boolean order puts false first, so unchecked buttons come before checked ones.
                // Among those, unpressed come before pressed, then the lower child index comes
                // first.
                int result = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (result == 0) {
                    result = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                    if (result == 0) {
                        result = Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton2)));
                    }
                }
                return result;
            case 4:
                int compare4 = ((SortKeyComparator) this.source).compare(obj, obj2);
                // Sessions tied on sort key put the most recently active first.
                return compare4 == 0 ? ComparisonsKt.compareValues(Long.valueOf(((RemoteAccountSession) obj2).getLastActiveAtSeconds()), Long.valueOf(((RemoteAccountSession) obj).getLastActiveAtSeconds())) : compare4;
            case 5:
                String str = (String) obj;
                String str2 = (String) obj2;
                ConcurrentHashMap concurrentHashMap = ((EntryStore) this.source).entries;
                // Keys are looked up in the store and the larger sort key comes first: keys
                // holding 9 and 5 put 9 first. Every compared key must be present, or reading
                // sortKey on the null entry throws NullPointerException.
                return Long.compare(((StoreEntry) concurrentHashMap.get(str2)).sortKey, ((StoreEntry) concurrentHashMap.get(str)).sortKey);
            case 6:
                int compare5 = ((SortKeyComparator) this.source).compare(obj, obj2);
                // Cache entries tied on sort key fall back to their key in natural order.
                return compare5 == 0 ? ComparisonsKt.compareValues(((CacheEntry) obj).key, ((CacheEntry) obj2).key) : compare5;
            case 7:
                String str3 = (String) obj;
                String str4 = (String) obj2;
                ConcurrentHashMap concurrentHashMap2 = ((EntryStore) this.source).entries;
                long rightKey = ((CachedEntry) concurrentHashMap2.get(str4)).sortKey;
                long leftKey = ((CachedEntry) concurrentHashMap2.get(str3)).sortKey;
                // Same larger-first order as kind 5, written out by hand for the cached entry
                // type.
                return rightKey < leftKey ? -1 : rightKey == leftKey ? 0 : 1;
            case 8:
                int compare6 = ((SortKeyComparator) this.source).compare(obj, obj2);
                // Strings tied on sort key fall back to natural string order, so distinct strings
                // never compare equal.
                return compare6 == 0 ? ComparisonsKt.compareValues((String) obj, (String) obj2) : compare6;
            case 9:
                int compare7 = ((SortKeyComparator) this.source).compare(obj, obj2);
                return compare7 == 0 ? ComparisonsKt.compareValues((String) obj, (String) obj2) : compare7;
            case 10:
                int compare8 = ((PinnedComparator) this.source).compare(obj, obj2);
                return compare8 == 0 ? ComparisonsKt.compareValues(Long.valueOf(((RemoteConversation) obj2).getLastTimeSeconds()), Long.valueOf(((RemoteConversation) obj).getLastTimeSeconds())) : compare8;
            default:
                // Same rule as kind 1: the delegate comparator decides first, then numeric person
                // id, largest first, with non-numeric ids as 0.
                int compare9 = ((MultiComparator) this.source).compare(obj, obj2);
                if (compare9 != 0) {
                    return compare9;
                }
                Long longOrNull4 = StringsKt.toLongOrNull(((RemoteConversation) obj2).getPerson().getId());
                if (longOrNull4 == null) {
                    longOrNull4 = 0L;
                }
                Long longOrNull5 = StringsKt.toLongOrNull(((RemoteConversation) obj).getPerson().getId());
                return ComparisonsKt.compareValues(longOrNull4, Long.valueOf(longOrNull5 != null ? longOrNull5.longValue() : 0L));
        }
    }
}
