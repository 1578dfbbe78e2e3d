/*
 * Shows one photo per list row in one of two modes chosen by setDisplayMode. Mode 1 loads items by
 * their "path" entry and can turn the last row into a fixed add-button image; any other mode
 * builds a server picture URL from the item's "ID" and stretches it to nearly the screen width.
 * Both setters only change fields, so a redraw is needed before they show.
 */
package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class EventPhotoAdapter extends BaseAdapter {


    private Context context;
    private List<Map<String,Object>> items = null;
    private int displayMode = 0;

    private boolean showAddButton = false;
    private int photoWidth;
    public EventPhotoAdapter(Context context, List<Map<String, Object>> dataList) {
        this.context =context;
        this.items=dataList;

        // The context is cast to Activity to read the display width, so it must be an Activity.
        // photoWidth is the screen width less 24dp, e.g. 1080 px minus 72 px gives 1008 px when
        // dpToPx(24) returns 72.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        photoWidth = dm.widthPixels-DataUtils.dpToPx(context,24.0F);
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rootView;
        if (convertView == null) {
            holder = new ViewHolder(context,
                    R.layout.act_sq_wisq_eventinfo_listview_item);
            rootView = holder.getRootView();
        } else {
            rootView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        if (displayMode == 1) {
            ImageView iv_content = (ImageView) holder.findView(R.id.photo_content);
            // 最后一项显示为添加按钮
            if (showAddButton && position==items.size()-1) {
                // With showAddButton on, the last list entry acts as a placeholder and its data is
                // not read.
                iv_content.setImageResource(com.lorrazo.sq_common.R.drawable.icon_public_logo3);
            } else {
                ImageLoaderHelper.getInstance().displayImage(context, items.get(position).get("path") + "", iv_content);
            }

        } else {
            String nailId = items.get(position).get("ID") + "";
            ImageView photo_content = (ImageView) holder.findView(R.id.photo_content);
            String picUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + nailId + "&sizeType=3&loadingImgRes=otherbg";
            // A fixed width with wrap_content height and adjustViewBounds lets the height follow
            // the picture's aspect ratio.
            photo_content.getLayoutParams().width = photoWidth;
            photo_content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            photo_content.setAdjustViewBounds(true);
            photo_content.setScaleType(ImageView.ScaleType.FIT_XY);
            CtWebImageLoader.loadImageUrlToView(context, photo_content, picUrl);
        }
        return rootView;
    }

}
