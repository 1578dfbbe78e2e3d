/*
 * Renders a horizontal tab strip from maps carrying a "NAME" value, with an optional icon per
 * position taken from iconIds. Rows are recycled through ViewHolder tags. The tab at
 * selectedPosition is drawn red with its underline visible, and every other tab is drawn black
 * with its underline invisible.
 */
package home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class TabAdapter extends BaseAdapter {
    private List<Map<String, Object>> items = null;
    private Context context;
    /**
     * The starting value -1 matches no position, so no tab is highlighted until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;// 选中的位置
    /**
     * Screen width in pixels, read once at construction and not read again afterwards.
     */
    private int screenWidth;
    private int[] iconIds;

    public TabAdapter(Context context, List<Map<String, Object>> items, int[] iconIds) {
        this.context = context;
        this.items = items;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.iconIds = iconIds;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        // Only stores the index; the strip changes color once its views are rebound, for example
        // after notifyDataSetChanged.
        selectedPosition = position;
    }

    @SuppressLint({"ViewHolder", "InflateParams", "NewApi"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.shhlist_item);
            view = holder.getRootView();
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // 少于5项时平分屏幕宽度
        LinearLayout ll_item = (LinearLayout) holder.findView(R.id.ll_item);
        if (ll_item != null) {
            // For example, 3 tabs on a 1080-pixel screen each get 360 pixels; with 5 or more tabs
            // each one wraps its content instead.
            if (items.size() < 5) {
                ll_item.setLayoutParams(new LinearLayout.LayoutParams(
                        screenWidth / items.size(), LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                ll_item.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        TextView text = (TextView) holder.findView(R.id.text);
        ImageView img = (ImageView) holder.findView(R.id.img);
        View line = (View) holder.findView(R.id.line);
        if (selectedPosition == position) {
            text.setTextColor(context.getResources().getColor(R.color.lr_red));
            line.setVisibility(View.VISIBLE);
        } else {
            text.setTextColor(context.getResources().getColor(R.color.lr_black));
            line.setVisibility(View.INVISIBLE);
        }

        // Positions past the end of iconIds, or every position when it is null, get no image and
        // take no space.
        if(iconIds != null && iconIds.length > position) {
            img.setVisibility(View.VISIBLE);
            img.setImageDrawable(context.getResources().getDrawable(iconIds[position]));
        }else {
            img.setVisibility(View.GONE);
        }


        text.setText(DataUtils.toStr(items.get(position).get("NAME")));
        return view;
    }
}
