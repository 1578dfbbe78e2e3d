/*
 * Feeds a list or grid of shortcut entries, each a map whose "name" and "icon" values fill a text
 * label and an image resource. Rows are inflated once through ViewHolder and later recycled from
 * the row's tag. A shared notifyCount, set through setNotifyCount, decides whether the entry with
 * id "6" shows its notification badge.
 */
package home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class ConvenienceAdapter extends BaseAdapter {

    private List<Map<String, Object>> items;
    Context context;
    /**
     * Pending-notification count; only its sign matters, because the badge shows for any value
     * above zero.
     */
    private int notifyCount = 0;

    public ConvenienceAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_sqn_convenience_item);
            view = holder.getRootView();
        } else {
            view = convertView;
            // Recycling depends on the holder having been stored as the root view's tag when the
            // row was first built.
            holder = (ViewHolder) view.getTag();
        }
        Map<String, Object> item = items.get(position);

        TextView tvName = (TextView) holder.findView(R.id.tv_name);
        ImageView ivIcon = (ImageView) holder.findView(R.id.iv_icon);
        TextView tvNotify = (TextView) holder.findView(R.id.tv_notify);

        if (tvNotify != null) {
            // Reset first so a recycled row that once held the badged entry does not carry the
            // badge over to another entry.
            tvNotify.setVisibility(View.GONE);
            if (DataUtils.toStr(item.get("id")).equals("6")) {
                if (notifyCount > 0) {
                    tvNotify.setVisibility(View.VISIBLE);
                } else {
                    tvNotify.setVisibility(View.GONE);
                }
            }
        }

        tvName.setText(DataUtils.toStr(item.get("name")));
        // The icon value is converted to an int and used directly as a drawable resource id.
        ivIcon.setImageResource(DataUtils.toInt(item.get("icon")));

        return view;
    }

    public void setNotifyCount(int count) {
        notifyCount = count;
        notifyDataSetChanged();
    }
}
