/*
 * The wrapper reports position p as header p while p is below the header count, and otherwise
 * sends p minus that count to the inner adapter. Each header gets its own view type counting down
 * from HEADER_TYPE_BASE, which onCreateViewHolder turns back into a header index. Inner change
 * events come back shifted by the same count. The span lookup installed at attach time keeps
 * headers full width in grids.
 */
package com.lorrazo.recycler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a RecyclerView adapter and shows header views above its rows. Headers span the full
 * width in grid and staggered layouts; the inner adapter keeps its own positions (position minus
 * the header count), and changes to it are passed on to this adapter.
 */
public class HeaderWrapperAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * An inner view type in the range HEADER_TYPE_BASE down to HEADER_TYPE_BASE minus (header
     * count - 1) would be read as a header.
     */
    private static final int HEADER_TYPE_BASE = -1000;
    private final T inner;
    private final List<View> headers = new ArrayList<View>();

    public HeaderWrapperAdapter(T inner) {
        this.inner = inner;
        // Inner positions are shifted by the current header count, so inner item 0 is reported as
        // outer position headers.size().
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move is reported as a full data change rather than a shifted move.
                notifyDataSetChanged();
            }
        });
    }

    public T getInnerAdapter() {
        return inner;
    }

    public void addHeaderView(View view) {
        // Null and already added views are ignored, so each header appears once.
        if (view == null || headers.contains(view)) return;
        headers.add(view);
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        return headers.size();
    }

    private boolean isHeader(int position) {
        return position < headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 headers, position 1 gets type -1001, and position 2 goes to the inner adapter as
        // position 0.
        if (isHeader(position)) return HEADER_TYPE_BASE - position;
        return inner.getItemViewType(position - headers.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types made by getItemViewType for an existing header pass: with 2 headers, -1000
        // and -1001.
        if (viewType <= HEADER_TYPE_BASE && viewType > HEADER_TYPE_BASE - headers.size()) {
            // This reverses the type: -1000 - (-1001) gives header index 1.
            View header = headers.get(HEADER_TYPE_BASE - viewType);
            // A view can have only one parent, so it is detached from any earlier one before a new
            // holder wraps it.
            if (header.getParent() instanceof ViewGroup) ((ViewGroup) header.getParent()).removeView(header);
            // The header's width is set to MATCH_PARENT, and its own height is kept when it has
            // layout params.
            if (!(header.getLayoutParams() instanceof RecyclerView.LayoutParams)) {
                ViewGroup.LayoutParams lp = header.getLayoutParams();
                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Staggered grids need their own params so that onBindViewHolder can mark the header
            // full span.
            if (parent instanceof RecyclerView
                    && ((RecyclerView) parent).getLayoutManager() instanceof StaggeredGridLayoutManager
                    && !(header.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) {
                header.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(
                        (RecyclerView.LayoutParams) header.getLayoutParams()));
            }
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers have no data to bind; the only step is setting full span in a staggered grid.
        if (isHeader(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams)
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            return;
        }
        inner.onBindViewHolder(holder, position - headers.size());
    }

    @Override
    public int getItemCount() {
        return headers.size() + inner.getItemCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // Only the layout manager present when the adapter is attached is read, so a grid manager
        // must be set on the RecyclerView before this adapter.
        if (lm instanceof GridLayoutManager) {
            final GridLayoutManager glm = (GridLayoutManager) lm;
            final GridLayoutManager.SpanSizeLookup old = glm.getSpanSizeLookup();
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (isHeader(position)) return glm.getSpanCount();
                    // Other positions are passed unchanged to the lookup that was there before, or
                    // take one span when there was none.
                    return old != null ? old.getSpanSize(position) : 1;
                }
            });
        }
    }
}
