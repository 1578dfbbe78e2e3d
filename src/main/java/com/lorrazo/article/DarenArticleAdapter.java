/*
 * Binds article rows for a RecyclerView from a list of maps shared with the caller. Each row gets
 * a title, a cover image chosen by "封面ID", a time, like and read counts, and a tap handler that
 * opens the detail activity by "ID". The type string set by the caller controls the right-hand
 * label. With "0", an audit button is shown only to users whose role names contain the reviewer
 * role, and its clicks reach the listener as action "1". With "2", the label shows the item's
 * stored audit result.
 */
package com.lorrazo.article;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_daren.R;

import java.util.List;
import java.util.Map;

public class DarenArticleAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;
    private OnItemActionListener listener;
    private String type; // 用来判断是否显示右侧按钮

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder always returns an ArticleViewHolder.
        bindHolder((ArticleViewHolder) holder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    interface OnItemActionListener {
        void onItemAction(String type, Map<String, Object> params);
    }

    public void setItemActionListener(OnItemActionListener listener){
        this.listener = listener;
    }

    public void setType(String type) {
        this.type = type;

    }

    public DarenArticleAdapter(Context context, List<Map<String, Object>> list) {
        items = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    public ArticleViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.frg_daren_acticle_item, parent, false);
        //view布局加载
        return new ArticleViewHolder(view);
    }


    public void bindHolder(ArticleViewHolder holder, int position) {
        Log.i("net_test", "onBindViewHolder: "+items.get(position).get("课程名"));
        Map<String, Object> item = items.get(position);
        holder.titleView.setText(DataUtils.toStr(item.get("课程名")));
        String url = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?cvId=710516&addparam_P_IMGDN=1&itemId=" + item.get("封面ID") + "&loadingImgRes=otherbg";
        CtWebImageLoader.loadImageUrlToView(context, holder.picView, url);
        holder.timeView.setText(DataUtils.toStr( item.get("活动时间")));
        // Missing counts display through DataUtils.toInt with 0 passed as the fallback.
        holder.likeCountView.setText("点赞" + DataUtils.toInt(item.get("点赞数"), 0));
        holder.readCountView.setText("阅读" + DataUtils.toInt(item.get("阅读数"), 0));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserApp.gotoUrlWithContext(context, "act://" + DarenArticleDetailActivity.class.getName() + "/?Id=" + item.get("ID"));
            }
        });
        // A null or empty type hides the label; "0" and "2" make it visible with different
        // content.
        if (type != null && !type.equals("")) {
            if ("0".equals(type)) {
                String roleName = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"));
                // Role check is a substring match on the user's ROLENAMES value.
                if (roleName.contains("达人视频审核员")) {
                    holder.auditView.setVisibility(View.VISIBLE);
                    holder.auditView.setText("审核");
                    holder.auditView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(listener !=null){
                                // Action "1" is the audit action that ArticleListFragment handles;
                                // clicks are dropped when no listener is set.
                                listener.onItemAction("1",item);
                            }
                        }
                    });
                }
            } else if ("2".equals(type)) {
                holder.auditView.setVisibility(View.VISIBLE);
                holder.auditView.setText(DataUtils.toStr(item.get("审核结果")));
            }
        } else {
            holder.auditView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, timeView;
        ImageView picView;
        View rootView;
        TextView auditView;
        TextView readCountView;
        TextView likeCountView;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            timeView = itemView.findViewById(R.id.tv_time);
            picView = itemView.findViewById(R.id.iv_pic);
            rootView = itemView.findViewById(R.id.rootView);
            auditView = itemView.findViewById(R.id.tv_shenghe);
            readCountView = itemView.findViewById(R.id.tv_readcount);
            likeCountView = itemView.findViewById(R.id.tv_zancount);
        }
    }

    public void updateData(List<Map<String, Object>> list) {
        // The list argument is not stored; the adapter still reads the list it was built with,
        // which the caller edits in place before calling this.
        notifyDataSetChanged();
    }
}
