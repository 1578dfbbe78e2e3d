/*
 * Binds a list of maps to rows showing each map's "名称" value. Tapping a row opens
 * SqTXServiceDetailActivity with that row's "ID" as the "itemId" extra. The list is held by
 * reference, so the owner changes it in place and then calls notifyDataSetChanged.
 */
package com.lorrazo.sq_life.txservice;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

public class ServiceItemAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> items;

    public ServiceItemAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view shows nothing instead of failing.
        return items!=null?items.size():0;
    }

    @Override
    public Object getItem(int position) {
        return items!=null?items.get(position): null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        // A holder is inflated only when no view is recycled. Otherwise the holder kept in the
        // recycled view's tag is reused.
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_sq_txservice_item);
            v = holder.getRootView();
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        ((TextView) holder.findView(R.id.tv_name)).setText(DataUtils.toStr(items.get(position).get("名称")));
        // The listener is replaced on every bind, so a recycled view opens the item at its current
        // position, not the one it first showed.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SqTXServiceDetailActivity.class);
                intent.putExtra("itemId",DataUtils.toStr(items.get(position).get("ID")));
                context.startActivity(intent);
            }
        });

        return v;
    }

}
