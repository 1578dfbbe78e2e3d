/*
 * Binds mail record maps to list rows, one row per map, showing the post title, committee name and
 * a status label. Rows are reused through a ViewHolder stored in the view's tag. The list
 * reference is kept as passed, so the caller edits it and then notifies the adapter.
 */
package com.lorrazo.sq_life.committee;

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
 * "我的来信"列表的适配器
 */
public class MailListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items = null;

    public MailListAdapter(Context context, List<Map<String, Object>> items) {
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // A new row inflates the mail item layout, while a recycled row takes its ViewHolder back
        // from the tag instead of looking its views up again.
        if (convertView == null) {
            viewHolder = new ViewHolder(context, R.layout.act_sq_mymaillist_item);
            view = viewHolder.getRootView();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        TextView title = (TextView) viewHolder.findView(R.id.title);
        TextView committeeName = (TextView) viewHolder.findView(R.id.committeeName);
        TextView state = (TextView) viewHolder.findView(R.id.state);
        // getView indexes items without a null check and depends on getCount having returned zero
        // when items is null.
        Map<String, Object> map = items.get(position);

        title.setText(DataUtils.toStr(map.get("post_title")));
        committeeName.setText(DataUtils.toStr(map.get("committeename")));
        // State 0 selects the in-progress text and state 1 the completed text.
        int s = DataUtils.toInt(map.get("state"));
        switch (s) {
            case 0:
                state.setText("受理中");
                break;
            case 1:
                state.setText("已完结");
                break;
        }
        return view;
    }
}
