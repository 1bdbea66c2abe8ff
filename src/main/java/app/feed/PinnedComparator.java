/*
 * Orders conversations with pinned ones first. It compares the second argument's pinned flag with
 * the first's, which reverses natural boolean order.
 */
package app.feed;

import com.obdavio.qinghuan.network.RemoteConversation;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PinnedComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((RemoteConversation) obj2).getPinned(), ((RemoteConversation) obj).getPinned());
    }
}
