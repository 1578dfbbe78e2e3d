/*
 * Builds rows from sq_business_event_item through CtListAdapter. Each row shows the tv_mine mark
 * when its 作者编号 equals the creator id given to setCreatorId.
 */
package com.lorrazo.sq_business;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_events.R;

/** Rows of a shop's events; events that the shop's creator published are marked. */
public class BusinessEventAdapter extends CtListAdapter {

    private int creatorId;

    public BusinessEventAdapter() {
        itemLayoutId = R.layout.sq_business_event_item;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        int author = DataUtils.toInt(getItemMap(position).get("作者编号"));
        // The mark is set either way, so a recycled row never keeps its old state. A creator id of
        // 0, the value before setCreatorId, hides the mark on every row.
        v.findViewById(R.id.tv_mine).setVisibility(creatorId != 0 && author == creatorId ? View.VISIBLE : View.GONE);
        return v;
    }
}
