/*
 * Backs a list of rated comments. Each row is filled by CtActEnvHelper.createCtTagUIEx from its
 * map, and then a RatingBar is shown or hidden based on the item's 评价星数 value. The context must be
 * an Activity because it is cast for that call.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

/**
 * 邮箱——评论信适配器
 */
public class MailboxRatingAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    private CtActEnvHelper.OnCtViewUrlExecEvent listener;

    public MailboxRatingAdapter(Context context, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder(context, R.layout.act_sqgj_mailbox_commentlist_item);
            convertView = vh.getRootView();
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> item = items.get(position);
        CtActEnvHelper.createCtTagUIEx((Activity) context, convertView, item, listener);
        RatingBar ratingBar = (RatingBar) vh.findView(R.id.ratingbar);
        // Both branches set visibility because rows are recycled. A row that showed stars must be
        // hidden again when it is reused for an item whose value reads as empty or "0".
        if (DataUtils.toStr(item.get("评价星数")).equals("") || DataUtils.toStr(item.get("评价星数")).equals("0")) {
            ratingBar.setVisibility(View.GONE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            // Example: a value of "4" makes the bar draw four stars, and the indicator flag stops
            // the user from changing them.
            ratingBar.setNumStars(DataUtils.toInt(item.get("评价星数")));
            ratingBar.setIsIndicator(true);
        }
        return convertView;
    }
}
