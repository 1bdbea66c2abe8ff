/*
 * Gives each grid item offsets from its adapter position so columns split the horizontal spacing
 * evenly. spanCount must be positive, since it is used as a divisor.
 */
package grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


/**
 * 网格通用间距装饰器。
 */
public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spanCount;
    public final int spacing;

    /**
     * @param spanCount 每行列数
     * @param spacing   item 之间的间距（像素）
     */
    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // 均匀分配水平间距
        rect.left = spacing * column / spanCount;
        // With spanCount 3 and spacing 30, the columns get left/right offsets of 0/20, 10/10 and
        // 20/0, so each gap between columns is 30 and the outer edges are 0.
        rect.right = spacing - (column + 1) * spacing / spanCount;

        // 第一行顶部加间距
        if (position < spanCount) {
            rect.top = spacing;
        }
        // 所有item底部加间距
        rect.bottom = spacing;
    }
}
