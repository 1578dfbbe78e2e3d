/*
 * Sets each grid cell's offsets so that the gap between neighbouring columns and at both outer
 * edges is spacePx, and every cell gets spacePx below it.
 */
package com.lorrazo.recycler;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid; full-width rows (headers) get none.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacePx;

    public GridItemDecoration() {
        this(10);
    }

    public GridItemDecoration(int spacePx) {
        this.spacePx = spacePx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Only grid layouts get offsets; any other layout manager leaves the rect as it was passed
        // in.
        if (lp instanceof GridLayoutManager.LayoutParams && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams glp = (GridLayoutManager.LayoutParams) lp;
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // A cell spanning all columns, such as a header from HeaderWrapperAdapter, gets no
            // gap.
            if (glp.getSpanSize() == spanCount) return;
            int col = glp.getSpanIndex();
            // Integer division splits the gap across columns: with spacePx 10 and 3 spans, columns
            // 0, 1 and 2 get left/right of 10/3, 7/6 and 4/10, so each inner gap is 3+7 or 6+4,
            // which is 10.
            outRect.left = spacePx - col * spacePx / spanCount;
            outRect.right = (col + 1) * spacePx / spanCount;
            outRect.bottom = spacePx;
        }
    }
}
