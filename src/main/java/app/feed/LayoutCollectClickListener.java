/*
 * Nav tab click handler for MainActivity. It pulls the LinearLayout out of each pair in the given
 * list and passes the clicked tab, its index and all tab layouts to selectNavTab.
 */
package app.feed;

import android.view.View;
import android.widget.LinearLayout;

import com.obdavio.qinghuan.main.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class LayoutCollectClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final int index;
    public final List layouts;

    public LayoutCollectClickListener(MainActivity mainActivity, LinearLayout linearLayout, int i, List list) {
        this.activity = mainActivity;
        this.layout = linearLayout;
        this.index = i;
        this.layouts = list;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        LinearLayout linearLayout = this.layout;
        int i = this.index;
        List layouts = this.layouts;
        int zero = MainActivity.ZERO;
        Iterable iterable = (Iterable) layouts;
        // collectionSizeOrDefault returns the list's size for a Collection and 10 otherwise; the
        // value is used only as the initial capacity.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            // Every element must be a Pair whose first value is a LinearLayout, or the cast fails;
            // the second value is not read.
            arrayList.add((LinearLayout) ((Pair) it.next()).getFirst());
        }
        // The tab layouts are passed in list order, so index i should refer to the same ordering.
        mainActivity.selectNavTab(linearLayout, i, arrayList);
    }
}
