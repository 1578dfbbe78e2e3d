/*
 * Binds a list of appointment record maps to list rows, one row per map, showing a title,
 * committee name, formatted time and a status label. Rows are reused through a ViewHolder kept as
 * the view's tag. getCount and getItem accept a null list, but getView reads the list directly, so
 * it relies on the list view only asking for positions below getCount.
 */
package com.lorrazo.sq_life.committee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.DateFormatter;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

/**
 * "我的预约"列表的适配器
 */
public class AppointmentListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The reference passed in is stored, not copied, so the caller changes this list and then
     * calls notifyDataSetChanged.
     */
    private List<Map<String, Object>> items = null;

    public AppointmentListAdapter(Context context, List<Map<String, Object>> items) {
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
        // A new row inflates the item layout through ViewHolder, while a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder(context, R.layout.act_sq_myappointlist_item);
            view = viewHolder.getRootView();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        TextView title = (TextView) viewHolder.findView(R.id.title);
        TextView committeeName = (TextView) viewHolder.findView(R.id.committeeName);
        TextView time = (TextView) viewHolder.findView(R.id.time);
        TextView state = (TextView) viewHolder.findView(R.id.state);
        Map<String, Object> map = items.get(position);

        title.setText(DataUtils.toStr(map.get("appoint_name")));
        committeeName.setText(DataUtils.toStr(map.get("committeename")));
        // appoint_time is read as seconds and multiplied by 1000 to give milliseconds, which are
        // passed as a string. For example, 1700000000 becomes "1700000000000" before being
        // formatted to minute precision.
        time.setText(DateFormatter.formatMillisToMinute(String.valueOf(DataUtils.toLong(map.get("appoint_time")) * 1000L)));
        int s = DataUtils.toInt(map.get("state"));
        // Visibility is reset on every bind because a recycled row may have been hidden by the
        // default branch for an earlier item.
        state.setVisibility(View.VISIBLE);
        switch (s) {
            case 0:
                state.setText("预约中");
                break;
            case 1:
                state.setText("已完结");
                break;
            // Any state other than 0 or 1 hides the label.
            default:
                state.setVisibility(View.GONE);
                break;
        }
        return view;
    }
}
