/*
 * Adapts a list of category records to a ListView, showing each record's NAME in one text view per
 * row. The row whose position equals selectedIndex gets black text and all others white. The
 * caller changes the selection with setSelectedIndex and must then call notifyDataSetChanged for
 * rows to redraw.
 */
package com.lorrazo.sq_life.quntuan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class GroupSortAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> items;
    /**
     * -1 matches no position, so no row is highlighted until a selection is set.
     */
    private int selectedIndex = -1;

    public GroupSortAdapter(List<Map<String, Object>> typeList, Context ctx) {
        // Keeps the caller's list reference, so in-place changes to that list appear after
        // notifyDataSetChanged.
        items = typeList;
        context = ctx;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows rather than an exception.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vHolder;
        // New rows are inflated through ViewHolder; recycled rows get their holder back from the
        // view's tag.
        if (view == null) {
            vHolder = new ViewHolder(context, R.layout.act_sq_groupteam_sort_item);
            view = vHolder.getRootView();
        } else {
            vHolder = (ViewHolder) view.getTag();
        }
        TextView textView = (TextView) vHolder.findView(R.id.tv_name);


        // Both branches set the colour because a recycled row keeps whatever colour it was last
        // given.
        if (selectedIndex == i){
            textView.setTextColor(context.getResources().getColor(R.color.black));
        }else{
            textView.setTextColor(context.getResources().getColor(R.color.white));
        }
        textView.setText(DataUtils.toStr(items.get(i).get("NAME")));
        return view;
    }

    /**
     * Only stores the index; nothing redraws until the adapter is notified.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
