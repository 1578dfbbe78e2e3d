/*
 * Lets the user drag article rows up and down to reorder them; swiping is turned off. While a row
 * is dragged, its content is dimmed and its add button is hidden, and both are restored when the
 * drag ends. Each move reorders the shared step list in place and then tells the adapter, so the
 * data and the screen stay in step.
 */
package com.lorrazo.article;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.lorrazo.sq_daren.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ArticleTouchCallback extends ItemTouchHelper.Callback {

    private List<Map<String,Object>> items;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    public ArticleTouchCallback(List<Map<String,Object>> items,RecyclerView.Adapter<RecyclerView.ViewHolder>  adapter){
        this.items=items;
        this.adapter=adapter;
    }
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //拖拽
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;// 上下
        // With swipe flags of 0, onSwiped is never reached.
        int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // These are adapter positions; the loops below treat the list index as one lower than each
        // of them.
        int fromPosition = viewHolder.getAdapterPosition();//得到拖动ViewHolder的position
        int toPosition = target.getAdapterPosition();

        // Moves the dragged entry by swapping neighbours. Example downward: from 2 to 4 swaps list
        // indexes 1 and 2, then 2 and 3, which carries index 1 to index 3.
        if(fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i - 1, i);
            }
        } else {
            // Example upward: from 4 to 2 swaps list indexes 3 and 2, then 2 and 1, which carries
            // index 3 to index 1.
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i - 1, i -2);
            }
        }
        // So far only the list has changed; this moves the row on screen to match.
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;//返回true表示执行拖动
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    // 拖动完成后
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undoes what onSelectedChanged set; rows are reused, so a dimmed row would otherwise stay
        // dimmed.
        viewHolder.itemView.findViewById(R.id.ll_content).setAlpha(1f);
        viewHolder.itemView.findViewById(R.id.btn_addItem).setVisibility(View.VISIBLE);
    }

    // 拖动时
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The styling is applied only when a drag or swipe starts, never for the idle state.
        if(actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            viewHolder.itemView.findViewById(R.id.ll_content).setAlpha(0.8f);
            viewHolder.itemView.findViewById(R.id.btn_addItem).setVisibility(View.INVISIBLE);

        }
        // The base call runs after the styling and also runs for the idle state.
        super.onSelectedChanged(viewHolder, actionState);
    }
}
