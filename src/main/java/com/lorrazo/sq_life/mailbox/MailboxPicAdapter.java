/*
 * Shows attachment pictures as square thumbnails in a grid. The constructor measures the screen
 * once and fixes one side length for all cells. Each getView then sizes the image to that square
 * and loads a thumbnail URL built from the item's ID through CtWebImageLoader. Rows are inflated
 * from act_feedback_item and recycled.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * 邮箱——图片适配器
 */
public class MailboxPicAdapter extends BaseAdapter {

    private List<Map<String, Object>> items = null;
    private Context context;
    private int itemSize;

    public MailboxPicAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        // Requires an Activity context, since the window manager used to measure the screen is
        // read from it.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: if the screen is 1080 px wide and dpToPx gives 300 for 100 dp and 15 for 5 dp,
        // the side is (1080 - 300) / 4 - 15 = 195 - 15 = 180 px; the division is integer division.
        int screenWidth = dm.widthPixels;
        // 每行4张图片的边长
        itemSize =  (screenWidth-DataUtils.dpToPx(context, 100.0F))/4 - DataUtils.dpToPx(context, 5.0F);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            vh = new ViewHolder(context, R.layout.act_feedback_item);
            view = vh.getRootView();
        } else {
            vh = (ViewHolder) view.getTag();
        }
        ImageView imageView = (ImageView) vh.findView(R.id.image);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize,itemSize);
        imageView.setLayoutParams(params);
        // sizeType=1 is the same value the reply adapter puts in its small list; the picture is
        // chosen by the item's ID.
        String pathThumb = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + items.get(i).get("ID") + "&sizeType=1&loadingImgRes=otherbg";
        CtWebImageLoader.loadImageUrlToView(context, imageView, pathThumb);
        return view;
    }
}
