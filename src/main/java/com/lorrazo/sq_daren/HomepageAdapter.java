/*
 * Binds each row map to a card showing title, creator, cover and an audit label, and a tap opens
 * the video detail route with the row's ID. The label depends on the type given to setType. For
 * "0" it appears as a 审核 button only when the signed-in user's ROLENAMES contain the 达人视频审核员 role,
 * and a tap passes "1" and the row to the OnAuditListener. For "2" it shows the row's 审核结果, and
 * any other type hides it.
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

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Video cards of the review list (cvtId 17647) in a staggered grid. type "0" (pending) shows an
 * audit button to users whose ROLENAMES include the reviewer role, "2" (rejected) shows the audit
 * result. A card opens the video.
 */
public class HomepageAdapter extends RecyclerView.Adapter<HomepageAdapter.VideoViewHolder> {

    /**
     * Implemented by the screen that holds the list, which decides what the audit dialog does with
     * the row.
     */
    public interface OnAuditListener {
        void showAuditDialog(String type, Map<String, Object> item);
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied. A null list is treated as having no rows.
     */
    private final List<Map<String, Object>> items;
    /**
     * Optional: an audit tap with no listener set does nothing.
     */
    private OnAuditListener auditListener;
    /**
     * Null until setType is called, and null hides the audit label on every card.
     */
    private String type;

    public HomepageAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public void setOnAuditListener(OnAuditListener l) {
        auditListener = l;
    }

    /**
     * Read during binding, so cards already on screen change only after a notify or refreshItems.
     */
    public void setType(String type) {
        this.type = type;
    }

    /** The fragment changes the list this adapter holds in place; notifying is enough. */
    public void refreshItems(List<Map<String, Object>> list) {
        notifyDataSetChanged();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false lets the RecyclerView add the card itself while the parent still
        // supplies its layout params.
        return new VideoViewHolder(inflater.inflate(R.layout.frg_daren_homepage_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final Map<String, Object> item = items.get(position);
        holder.titleView.setText(DataUtils.toStr(item.get("名称")));
        holder.userNameView.setText(DataUtils.toStr(item.get("创建者")));
        String coverUrl = DataUtils.toStr(item.get("封面链接"));
        // An empty 封面链接 skips the image load entirely.
        if (!TextUtils.isEmpty(coverUrl)) CtWebImageLoader.loadImageUrlToView(context, holder.coverImage, coverUrl);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserApp.gotoUrlWithContext(context, "act://videoDetails/?itemId=" + DataUtils.toStr(item.get("ID")));
            }
        });
        // Hidden and unhooked first because holders are reused. A card bound earlier with a 审核
        // button must not keep it when bound to a row that shows none.
        holder.auditView.setVisibility(View.GONE);
        holder.auditView.setOnClickListener(null);
        if ("0".equals(type)) {
            // Matched by substring, so the role name counts anywhere in the ROLENAMES text.
            String roleNames = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"));
            if (roleNames.contains("达人视频审核员")) {
                holder.auditView.setVisibility(View.VISIBLE);
                holder.auditView.setText("审核");
                holder.auditView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type "1" passed here names the audit action the dialog opens with.
                        if (auditListener != null) auditListener.showAuditDialog("1", item);
                    }
                });
            }
        } else if ("2".equals(type)) {
            holder.auditView.setVisibility(View.VISIBLE);
            holder.auditView.setText(DataUtils.toStr(item.get("审核结果")));
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero cards.
        return items != null ? items.size() : 0;
    }

    /**
     * Looks up the card's views once per holder, so binding does not search the view tree again.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView, userNameView, auditView;
        final ImageView coverImage;
        final View rootView;

        VideoViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            userNameView = (TextView) itemView.findViewById(R.id.tv_username);
            auditView = (TextView) itemView.findViewById(R.id.tv_shenghe);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_pic);
            rootView = itemView.findViewById(R.id.rootView);
        }
    }
}
