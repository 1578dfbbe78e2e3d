/*
 * Lists picture entries as image tiles, loading each picture from the value stored under its path
 * key. When the add button is on, the last position shows an add image instead of its own picture.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;

import java.util.List;
import java.util.Map;

public class LocalPicAdapter extends BaseAdapter {

    private Context context ;
    private List<Map<String, Object>> data = null;
    private boolean showAddButton = false;

    public LocalPicAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never called for positions in it.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.act_feedback_item,null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // With the add button on, the caller's list must hold an extra entry at the end, because
        // that entry's path is never shown. Other entries are read with +"", so a missing path
        // becomes the text null.
        if(showAddButton && position ==(data.size()-1))
            image.setImageResource(R.drawable.add_img);
        else
        ImageLoaderHelper.getInstance().displayImage(context, data.get(position).get("path")+"", image);
        return view;
    }

}
