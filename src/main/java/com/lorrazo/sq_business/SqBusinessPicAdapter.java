/*
 * Fills one grid cell per picture map. Each cell shows either a local file through
 * ImageLoaderHelper or a server image that CtWebImageLoader loads from the current base URL using
 * the row's ID. picType, one of SqBusinessPicActivity's modes, decides which, together with
 * whether the row has a non-empty path in MODE_NET_AND_LOCAL. A null list counts as having no
 * cells.
 */
package com.lorrazo.sq_business;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

/**
 * Grid of a shop's pictures: server pictures by ID (cvId 12901) in MODE_NET, local files by "path"
 * in MODE_LOCAL; in MODE_NET_AND_LOCAL a row with a "path" is local.
 */
public class SqBusinessPicAdapter extends BaseAdapter {

    private final Context context;
    private final List<Map<String, Object>> pics;
    private final int picType;

    public SqBusinessPicAdapter(Context context, List<Map<String, Object>> pics, int picType) {
        this.context = context;
        this.pics = pics;
        this.picType = picType;
    }

    @Override
    public int getCount() {
        return pics == null ? 0 : pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused cell keeps its ImageView, which gets the current row's image below.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.sq_business_pic_item, parent, false);
        ImageView image = (ImageView) v.findViewById(R.id.image);
        Map<String, Object> pic = pics.get(position);
        String path = DataUtils.toStr(pic.get("path"));
        // For example, in MODE_NET_AND_LOCAL a row with path "/x.jpg" is local and a row with only
        // an ID comes from the server. In MODE_NET, and in any mode other than the two named,
        // every row comes from the server, path or not.
        boolean local = picType == SqBusinessPicActivity.MODE_LOCAL
                || (picType == SqBusinessPicActivity.MODE_NET_AND_LOCAL && path.length() > 0);
        if (local)
            ImageLoaderHelper.getInstance().displayImage(context, path, image);
        else
            CtWebImageLoader.loadImageUrlToView(context, image, UserApp.getCurrentBaseUrl() + "ct/cv.nx?cvId=12901&itemId="
                    + DataUtils.toStr(pic.get("ID")) + "&sizeType=2&addparam_P_IMGDN=1");
        return v;
    }
}
