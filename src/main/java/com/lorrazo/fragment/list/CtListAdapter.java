package com.lorrazo.fragment.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.ui.indexlv.IndexableXListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter over a list of row maps. Each row inflates getItemLayoutId(position) and is bound
 * through its CT tags; listCallback may then change the row view.
 */
public class CtListAdapter extends BaseAdapter {

    public Activity theAct;
    public List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    public int itemLayoutId;
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    public PullListFragment.ListCallback listCallback;

    public void setItemLayoutId(int layoutId) {
        itemLayoutId = layoutId;
    }

    public int getItemLayoutId(int position) {
        return itemLayoutId;
    }

    /** Shows list (append: after the current rows). */
    public void setItemList(List<Map<String, Object>> list, boolean append) {
        if (!append || items == null)
            items = new ArrayList<Map<String, Object>>();
        if (list != null)
            items.addAll(list);
        notifyDataSetChanged();
    }

    /** Shows list grouped and sorted by indexer (the letter of indexField, then sortField). */
    public void setIndexedItemList(IndexableXListView.Indexer indexer, List<Map<String, Object>> list, String indexField, String sortField) {
        setItemList(list == null ? null : indexer.index(list, indexField, sortField), false);
    }

    public Map<String, Object> getItemMap(int position) {
        if (items == null || position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemMap(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null)
            v = theAct.getLayoutInflater().inflate(getItemLayoutId(position), parent, false);
        CtActEnvHelper.createCtTagUIEx(theAct, v, getItemMap(position), urlExecEvent);
        if (listCallback != null)
            v = listCallback.getItemView(this, position, v);
        return v;
    }
}
