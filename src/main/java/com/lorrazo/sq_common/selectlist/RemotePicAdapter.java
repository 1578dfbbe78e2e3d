/*
 * Grid adapter for pictures stored on the server. It sizes each square cell from the screen width
 * for four columns and loads each picture by the ID value of its entry through CtWebImageLoader.
 */
package com.lorrazo.sq_common.selectlist;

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

public class RemotePicAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> data = null;
    private int itemSize;


    public RemotePicAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Takes 50dp from the screen width, splits the rest into four and takes 10dp off each
        // cell. If 50dp is 150px and 10dp is 30px, a 1080px screen gives (1080 - 150) / 4 - 30 =
        // 232 - 30 = 202px.
        itemSize = (dm.widthPixels - DataUtils.dpToPx(context, 50.0F)) / 4 - DataUtils.dpToPx(context, 10.0F);//列数为4

    }


    @Override
    public int getCount() {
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
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_feedback_item);
            view = holder.getRootView();
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();

        }
        ImageView image = (ImageView) holder.findView(R.id.image);
        // Every bind sets the image to a square of itemSize pixels.
        image.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
        // The request goes to the current base URL with the entry's ID value; the size and
        // loading-image parameters are fixed.
        String url = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + data.get(position).get("ID") + "&sizeType=1&loadingImgRes=otherbg";
        CtWebImageLoader.loadImageUrlToView(context, image, url);
        return view;
    }

}
