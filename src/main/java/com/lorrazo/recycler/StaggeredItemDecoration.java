/*
 * Sets the offsets of each staggered-grid cell: the full gap at the outer sides and half on the
 * inner sides, with spacePx below every cell.
 */
package com.lorrazo.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Even gaps between the cells of a staggered grid; full-span rows get none.
 */
public class StaggeredItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacePx;

    public StaggeredItemDecoration() {
        this(10);
    }

    public StaggeredItemDecoration(int spacePx) {
        this.spacePx = spacePx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Other layout managers leave the rect unchanged.
        if (!(view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) return;
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        // Full-span rows, such as the headers that HeaderWrapperAdapter marks, get no gap.
        if (lp.isFullSpan()) return;
        // With 2 spans and spacePx 10, column 0 gets left 10 and right 5, and column 1 gets left 5
        // and right 10, so the middle gap is 10.
        outRect.left = lp.getSpanIndex() == 0 ? spacePx : spacePx / 2;
        outRect.right = lp.getSpanIndex() == 0 ? spacePx / 2 : spacePx;
        outRect.bottom = spacePx;
    }
}
