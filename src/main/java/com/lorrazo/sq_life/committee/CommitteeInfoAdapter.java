/*
 * Binds each appointment-type row from its map and rebuilds that row's sub-item buttons from the
 * "sub" list on every bind. Each click captures its sub map and sends subid, subname, the
 * adapter's committee id and, if set, the parent title to SqCommitteeDetailActivity. parentTitle
 * is read at click time, so a title set after binding still reaches the intent.
 */
package com.lorrazo.sq_life.committee;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of a committee's appointment types (appoint_typename, appoint_description, appoint_icon),
 * each with a button per sub-item; a sub-item opens SqCommitteeDetailActivity.
 */
public class CommitteeInfoAdapter extends BaseAdapter {
    private final Context context;
    private final List<Map<String, Object>> items;
    /**
     * Held as an int, so it is put into the intent as an int extra.
     */
    private final int committeeId;
    /**
     * While null, the parentTitle extra is left out of the intent.
     */
    private String parentTitle;

    public CommitteeInfoAdapter(Context context, List<Map<String, Object>> items, int committeeId) {
        this.context = context;
        this.items = items;
        this.committeeId = committeeId;
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            // A new holder supplies the root view; the recycled branch expects the holder to be
            // stored in the view's tag.
            holder = new ViewHolder(context, R.layout.act_sq_committee_info_item);
            view = holder.getRootView();
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        Map<String, Object> item = items.get(position);
        ((TextView) holder.findView(R.id.tv_typename)).setText(DataUtils.toStr(item.get("appoint_typename")));
        ((TextView) holder.findView(R.id.tv_description)).setText(DataUtils.toStr(item.get("appoint_description")));
        String icon = DataUtils.toStr(item.get("appoint_icon"));
        // The image loader is only called for a non-empty icon URL.
        if (icon.length() > 0)
            CtWebImageLoader.loadImageUrlToView(context, (android.widget.ImageView) holder.findView(R.id.iv_icon), icon);
        LinearLayout subsLayout = holder.findView(R.id.ll_subs);
        // Removes sub-item views left from a recycled row before adding this row's.
        subsLayout.removeAllViews();
        List<Map<String, Object>> subs = DataUtils.toMapList(item.get("sub"));
        // With no "sub" list the row has no buttons.
        if (subs != null) {
            for (final Map<String, Object> sub : subs) {
                TextView subView = new TextView(context);
                subView.setText(DataUtils.toStr(sub.get("subname")));
                // Padding values are raw pixels, not dp.
                subView.setPadding(16, 12, 16, 12);
                subView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SqCommitteeDetailActivity.class);
                        // subid goes through DataUtils.toInt, so it is sent as an int extra.
                        intent.putExtra("subid", DataUtils.toInt(sub.get("subid")));
                        intent.putExtra("committeeid", committeeId);
                        intent.putExtra("subname", DataUtils.toStr(sub.get("subname")));
                        if (parentTitle != null) intent.putExtra("parentTitle", parentTitle);
                        context.startActivity(intent);
                    }
                });
                subsLayout.addView(subView);
            }
        }
        return view;
    }
}
