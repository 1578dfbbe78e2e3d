/*
 * Supplies the horizontal category strip, one text cell per map's NAME value, with one position
 * highlighted. The activity sets selectedIndex and calls notifyDataSetChanged. getView then
 * colours the selected cell red and shows its underline, while every other cell is black with the
 * line hidden. getName returns the NAME text so callers can pass it on as the category.
 */
package com.lorrazo.sq_life.convenience;

import android.annotation.SuppressLint;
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

/**
 * 类别适配器
 */
public class CategoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference from the constructor; in the shown code the activity fills it before
     * creating the adapter.
     */
    private List<Map<String, Object>> items = null;
    /**
     * 选中的位置
     */
    private int selectedIndex = -1;

    public CategoryAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    public String getName(int position) {
        if (items != null) {
            // NAME is concatenated with "", so a map without NAME yields the text "null" rather
            // than null.
            return items.get(position).get("NAME") + "";
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the index, so the caller must call notifyDataSetChanged for the highlight to
     * move. The initial -1 matches no position, which means nothing is highlighted until this is
     * called.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @SuppressLint({"ViewHolder", "InflateParams", "NewApi"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder(context, R.layout.hlist_item);
            view = viewHolder.getRootView();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        TextView textView = (TextView) viewHolder.findView(R.id.text);
        View line = viewHolder.findView(R.id.line);
        // Both branches set the colour and the line visibility, so a recycled cell never keeps the
        // highlight of the position it showed before.
        if (selectedIndex == position) {
            textView.setTextColor(context.getResources().getColor(R.color.lr_red));
            line.setVisibility(View.VISIBLE);
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.black));
            line.setVisibility(View.GONE);
        }
        textView.setText(DataUtils.toStr(items.get(position).get("NAME")));
        return view;
    }
}
