/*
 * Binds each step of an article draft to a row with a picture, text, a delete control and an add
 * control. Each step is a map that holds a picture path under "path" and text under "describe".
 * Taps are not handled here: each becomes an action id plus the step's current list index and goes
 * to the one ItemActionListener set through setItemListener. The list is the caller's own, kept by
 * reference, so reordering or removing entries there changes what indexOfItem finds at tap time.
 */
package com.lorrazo.article;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_daren.R;

import java.util.List;
import java.util.Map;

public class ArticleItemAdapter extends RecyclerView.Adapter {
    /**
     * Receives every tap; all taps are dropped while it is null.
     */
    ItemActionListener itemListener;

    interface ItemActionListener
    {
        /**
         * actionId is 1 for add, 2 for a confirmed delete, 3 for a text tap, 4 for a picture tap
         * with no path and 5 for a picture tap with a path; view is non-null only for id 1, where
         * it is the add button.
         */
        void onItemAction(int actionId, int position, View view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createHolder.
        bindHolder((ItemViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setItemListener(ItemActionListener listener) {
        this.itemListener = listener;
    }

    public ArticleItemAdapter(Context context, List<Map<String,Object>> items){
        this.items=items;
        this.context=context;
        inflater=LayoutInflater.from(context);
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.act_daren_publish_acticle_item,parent,false);
        return new ItemViewHolder(view);
    }

    public void bindHolder(ItemViewHolder holder, int position) {
        // The map itself is captured for the listeners below, so they look up its index at click
        // time rather than using the position bound now.
        final Map<String, Object> item = items.get(position);
        String path=DataUtils.toStr(items.get(position).get("path"));
        // An empty path shows the bundled placeholder instead of loading an image.
        if(path.equals("")){
            holder.picView.setImageResource(R.drawable.artcile_item_defaultpic);
        }else{
            ImageLoaderHelper.getInstance().displayImage(context,path, holder.picView);

        }

        // Listeners are set again on every bind, so a recycled row does not keep the closures of
        // the step it showed before.
        holder.picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the path captured at bind time, so the id reflects the picture state when
                // the row was last bound.
                if(path.equals("")){
                    if (itemListener != null)
                        itemListener.onItemAction(4, indexOfItem(item),null);
                }else{
                    if (itemListener != null)
                        itemListener.onItemAction(5, indexOfItem(item),null);
                }

            }
        });
        holder.contentText.setText(DataUtils.toStr(items.get(position).get("describe")));
        holder.contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An index of -1 means the step left the list after this bind; such taps are
                // dropped.
                int current = indexOfItem(item);
                if (itemListener != null && current != -1)
                    itemListener.onItemAction(3, current, null);

            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed here; the listener gets id 2 only after the positive button,
                // and the negative button just closes the dialog.
                UserApp.createAlertBuilder(context)
                        .setTitle("删除")
                        .setMessage("您确定要删除该步骤吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int current = indexOfItem(item);
                                if (itemListener != null && current != -1)
                                    itemListener.onItemAction(2, current, null);

                            }
                        })
                .setNegativeButton("取消",null)
                .show();
            }
        });

        // Like ids 4 and 5, id 1 is sent without checking for -1, so the listener may receive that
        // index.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null)
                    itemListener.onItemAction(1, indexOfItem(item),v);
            }
        });
    }

    // The item's index now; a drag moves it without a new bind, and a header shifts the
    // adapter position.
    private int indexOfItem(Map<String, Object> item) {
        // Compares by identity, not equals, so two steps with equal contents are still told apart.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item) return i;
        return -1;
    }

    private Context context;
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items!=null?items.size():0;
    }

    /**
     * Looks up the four views once per inflated row, so each bind reuses them instead of searching
     * the view tree again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView contentText;
        ImageView picView;
        ImageView deleteButton;
        ImageView addButton;
        /**
         * Each id must exist in the layout inflated by createHolder; findViewById returns null for
         * a missing id and binding would then fail.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            contentText=(TextView)itemView.findViewById(R.id.tv_itemContent);
            picView=(ImageView)itemView.findViewById(R.id.iv_itemPic);
            deleteButton=(ImageView)itemView.findViewById(R.id.iv_itemDel);
            addButton=(ImageView)itemView.findViewById(R.id.btn_addItem);
        }
    }
}
