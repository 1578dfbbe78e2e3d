/*
 * Backs a list of assignment records. Each row is a map, inflated once from
 * act_sqgj_mailbox_assign_item and then recycled, and its content is handed to
 * CtActEnvHelper.createCtTagUIEx together with the listener given at construction. A null item
 * list counts as zero rows.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

/**
 * 邮箱——指派信息适配器
 */
public class MailboxAssignAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    /**
     * Passed unchanged to createCtTagUIEx for every row, so every row shares this one listener.
     */
    private CtActEnvHelper.OnCtViewUrlExecEvent listener;

    public MailboxAssignAdapter(Context context, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent listener) {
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
            vh = new ViewHolder(context, R.layout.act_sqgj_mailbox_assign_item);
            convertView = vh.getRootView();
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> item = items.get(position);
        // The context is cast to Activity here, so the adapter must be built with an Activity; any
        // other Context throws ClassCastException on the first row.
        CtActEnvHelper.createCtTagUIEx((Activity) context, convertView, item, listener);

        return convertView;
    }
}
