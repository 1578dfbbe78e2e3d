/*
 * Feeds a list view from a list of maps, one map per row. getView inflates itemLayoutId only when
 * no recycled view is given, then rebinds the ct-tagged views inside it from that row's map
 * through CtActEnvHelper.createCtTagUIEx. theAct and itemLayoutId must be set before the first
 * getView.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列表适配器：每行用itemLayoutId的布局，按ct标记用该行的Map显示（CtActEnvHelper.createCtTagUIEx）。
 */
public class CtListViewAdapter extends BaseAdapter {
    public Activity theAct;
    public int itemLayoutId;
    public List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();

    public void setTheAct(Activity act) {
        theAct = act;
    }

    public void setItemLayoutId(int layoutId) {
        itemLayoutId = layoutId;
    }

    /** 设置行数据（与调用方共用该List），notify为true时刷新列表 **/
    public void setItemList(List<Map<String, Object>> items, boolean notify) {
        // The list is stored as given. Later changes by the caller show after
        // notifyDataSetChanged, and null gives zero rows.
        itemList = items;
        if (notify) notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = theAct.getLayoutInflater().inflate(itemLayoutId, parent, false);
        // Runs for reused views too, so a recycled row shows its new map's values.
        CtActEnvHelper.createCtTagUIEx(theAct, convertView, itemList.get(position), null);
        return convertView;
    }
}
