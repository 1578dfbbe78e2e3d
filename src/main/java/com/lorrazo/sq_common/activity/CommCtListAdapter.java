package com.lorrazo.sq_common.activity;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.weixun.msgview.ListHelper;

/**
 * A CtListAdapter whose rows are finished by a ListHelper (msgHelper): after the CT binding of a
 * row, msgHelper.bindItem gets the row's data map and view.
 */
public class CommCtListAdapter extends CtListAdapter {
    public ListHelper msgHelper;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (msgHelper != null) msgHelper.bindItem(getItemMap(position), v);
        return v;
    }
}
