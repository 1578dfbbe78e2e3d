/*
 * Turns list rows into cards for a two-column grid and sends taps to a detail screen; each row is
 * a map keyed by the server's column names. The adapter reads the list reference it received, and
 * callers change that list and then call refreshItems to repaint. Each cover is given a height of
 * 1.5 times a column width worked out from the screen, and the row's TYPE picks both the corner
 * icon and the screen a tap opens.
 */
package com.lorrazo.sq_daren;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.article.DarenArticleDetailActivity;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ScreenUtil;

import java.util.List;
import java.util.Map;

public class DarenListAdapter extends RecyclerView.Adapter{

    private List<Map<String, Object>> items;
    private Context context;
    private LayoutInflater inflater;
    private int itemWidth;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DarenViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public DarenListAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Half of the screen width less 30dp; for example, at 1080px wide and density 3 it is
        // (1080 - 90) / 2 = 495px.
        itemWidth = (ScreenUtil.getScreenSize(context).x - DataUtils.dpToPx(context, 30.0F)) / 2;

    }

    public DarenViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.frg_daren_homepage_item, parent, false);
        DarenViewHolder viewHolder = new DarenViewHolder(root);
        return viewHolder;
    }

    public void bindItem(DarenViewHolder holder, int position) {
        final Map<String, Object> item = items.get(position);
        holder.titleView.setText(DataUtils.toStr(item.get("名称")));
        holder.sqView.setText(DataUtils.toStr(item.get("社区名称")));
        holder.zanCountView.setText("" + DataUtils.toInt(item.get("票数"), 0));
        holder.userNameView.setText(DataUtils.toStr(item.get("创建者")));

        final String coverUrl = DataUtils.toStr(item.get("封面链接"));
        ViewGroup.LayoutParams params = holder.coverImage.getLayoutParams();
        // Set on every bind, because holders are recycled; with a 495px column the cover is (int)
        // 742.5 = 742px tall.
        params.height =(int)(itemWidth*1.5);
        // An empty cover URL clears the image, so a recycled holder does not keep showing the
        // previous row's cover.
        if (!TextUtils.isEmpty(coverUrl)) {
            CtWebImageLoader.loadImageUrlToView(context, holder.coverImage, coverUrl);
        } else {
            holder.coverImage.setImageDrawable(null);
        }
        String url = UserApp.getBaseUrl() + "ctuser.nx?action=getUserPortrait&userId=" + DataUtils.toStr(item.get("创建人编号")) + "&sizeType=1&loadingImgRes=wx_portrait_default";
        CtWebImageLoader.loadImageUrlToView(context, holder.userLogoView, url);

        // TYPE is read with 1 as the fallback given to DataUtils.toInt; 2 selects the picture icon
        // and the article detail screen, and any other value selects the play icon and the video
        // detail screen.
        final int type = DataUtils.toInt(item.get("TYPE"), 1);
        if (type == 2) {
            holder.playIcon.setImageResource(R.drawable.icon_daren_pic);
        } else {
            holder.playIcon.setImageResource(R.drawable.icon_play);
        }
        holder.numberView.setText("No." + DataUtils.toStr(item.get("作品编号")));
        // The listener is set again on each bind, and it captures this row's map and type, so a
        // recycled view always opens the row it currently shows.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type == 2){
                    String url = "act://"+DarenArticleDetailActivity.class.getName()+"/?Id="+item.get("ID");
                    UserApp.gotoUrlWithContext(context,url);
                }else{
                    String url = "act://videoDetails/?itemId=" + DataUtils.toStr(item.get("ID"));
                    UserApp.gotoUrlWithContext(context, url);
                }
            }
        });
    }

    /**
     * Only notifies; the datas argument is not read, because the adapter already holds the list
     * instance the caller changes in place.
     */
    public void refreshItems(List<Map<String, Object>> datas) {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    /**
     * Looks up the card's child views once per inflated card, so binding does not search the view
     * tree again.
     */
    public class DarenViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        TextView numberView;
        TextView userNameView;
        TextView zanCountView;
        TextView sqView;
        ImageView coverImage;
        ImageView playIcon;
        View rootView;
        ImageView userLogoView;

        public DarenViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            numberView = (TextView) itemView.findViewById(R.id.tv_numberno);
            sqView = (TextView) itemView.findViewById(R.id.tv_sq);
            userNameView = (TextView) itemView.findViewById(R.id.tv_username);
            zanCountView = (TextView) itemView.findViewById(R.id.tv_zancount);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_pic);
            playIcon = (ImageView) itemView.findViewById(R.id.iv_play);
            rootView = itemView.findViewById(R.id.rootView);
            userLogoView = (ImageView) itemView.findViewById(R.id.iv_userlogo);
        }
    }
}
