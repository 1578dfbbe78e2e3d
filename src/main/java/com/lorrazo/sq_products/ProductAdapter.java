/*
 * Lays out a two-column product grid whose first two positions are fixed add-product tiles and
 * whose other positions each show a product's name, price, picture and a shelve/unshelve label.
 * Tapping the label asks for confirmation, then hands the product's "ID" and a target status to
 * the registered OnShelfListener; the adapter does not change the item or reload itself. The label
 * comes only from each item's "是否上架" field, so it changes only when the data is updated and
 * redrawn.
 */
package com.lorrazo.sq_products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class ProductAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;

    private boolean editMode = false;
    int itemWidth;

    public ProductAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        // Half the screen width less 20dp, one cell per column; e.g. 1080 px with dpToPx(20) = 60
        // gives 510 px. Requires an Activity context.
        itemWidth = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - DataUtils.dpToPx(context, 20.0F)) / 2;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    OnShelfListener shelfListener;

    public void setShelfListener(OnShelfListener shelfListener) {
        this.shelfListener = shelfListener;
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
            holder = new ViewHolder(context, R.layout.act_sq_products_manager_items);
            rootView = holder.getRootView();
        } else {
            rootView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // getCount counts the two add tiles, so the list must also hold entries at positions 0 and
        // 1; their maps are fetched here but not read.
        final Map<String, Object> item = items.get(position);

        ImageView image = (ImageView) holder.findView(R.id.image);
        final TextView tv_title = (TextView) holder.findView(R.id.tv_title);
        final TextView tv_price = (TextView) holder.findView(R.id.tv_price);
        final TextView tv_status = (TextView) holder.findView(R.id.tv_status);
        final ImageView iv_del = (ImageView) holder.findView(R.id.iv_del);
        final ImageView iv_Changeprice = (ImageView) holder.findView(R.id.iv_edit);
        image.getLayoutParams().width = itemWidth;

        // 前两项为添加商品入口
        if (position == 0 || position == 1) {
            // Views are hidden here and re-shown in the other branch because a recycled row may
            // come from either kind of position.
            iv_del.setVisibility(View.GONE);
            iv_Changeprice.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
            tv_price.setVisibility(View.GONE);
            tv_status.setVisibility(View.GONE);

            // Integer division truncates before scaling: 510/5 = 102, times 3.7 = 377.4, cast to
            // 377; the add tiles add 29dp on top of the product picture height.
            image.getLayoutParams().height = (int)(itemWidth/5*3.7+ DataUtils.dpToPx(context,29.0F));
            if (position == 0) {
                image.setImageResource(R.drawable.add_product1);
            } else {
                image.setImageResource(R.drawable.add_product2);
            }
        } else {

            tv_title.setVisibility(View.VISIBLE);
            tv_price.setVisibility(View.VISIBLE);
            tv_status.setVisibility(View.VISIBLE);
            tv_title.setText(DataUtils.toStr(item.get("商品名称")));
            tv_price.setText("￥" + DataUtils.toStr(item.get("购买金额")));
            final String picUrl = DataUtils.toStr(item.get("PICURL"));
            image.getLayoutParams().height = (int)(itemWidth/5*3.7);
            if (TextUtils.isEmpty(picUrl)) {
                image.setImageResource(R.drawable.otherbg);
            } else {
                CtWebImageLoader.loadImageUrlToView(context, image, picUrl + "&sizeType=2&loadingImgRes=otherbg");
            }
            iv_Changeprice.setVisibility(View.GONE);
            iv_del.setVisibility(View.GONE);

            // Status "1" shows the 下架 action, which sends "-3"; any other value, including an
            // empty or missing field, shows 上架 and sends "0".
            if (DataUtils.toStr(item.get("是否上架")).equals("1")) {
                tv_status.setText("下架");
                // A new listener is set on every bind, replacing the one a recycled view carried,
                // so the captured item always matches this row.
                tv_status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = UserApp.createAlertBuilder(context);
                        AlertDialog dialog = builder.setTitle("提示").setMessage("您确定下架此商品？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With no listener registered the confirmation does
                                        // nothing.
                                        if (shelfListener != null) {
                                            shelfListener.onShelfChanged(DataUtils.toStr(item.get("ID")), "-3");
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null).create();
                        UserApp.showDialog(dialog);
                    }
                });
            } else {
                tv_status.setText("上架");
                tv_status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = UserApp.createAlertBuilder(context);
                        AlertDialog dialog = builder.setTitle("提示").setMessage("您确定上架此商品？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (shelfListener != null) {
                                            shelfListener.onShelfChanged(DataUtils.toStr(item.get("ID")), "0");
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null).create();
                        UserApp.showDialog(dialog);
                    }
                });
            }

        }
        return rootView;
    }

    /**
     * Implemented by the owner to apply the shelf change for the given product ID; the status
     * values are the ones chosen in getView.
     */
    interface OnShelfListener {
        /**
         * @param status -3或0
         */
        void onShelfChanged(String dataId, String status);
    }
}
