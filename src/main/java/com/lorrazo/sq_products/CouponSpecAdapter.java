/*
 * Renders a list of maps as rows that are either product specs (mode 1) or coupons (any other
 * mode), with an optional trailing "add" row. getView uses one layout for both modes and sets
 * background, icon visibility, text and colour per row. setMode and setShowAddButton only change
 * fields, so they take effect on the next getView. With the add button on, the last map in items
 * is drawn as the button and its data is never read, so the list needs an extra last entry for it.
 */
package com.lorrazo.sq_products;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class CouponSpecAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String ,Object>> items= null;
    private boolean showAddButton = false;
    private int mode = 0; /*1:规格，其它:优惠券*/

    public CouponSpecAdapter(Context context, List<Map<String,Object>> items) {
        this.context = context;
        this.items = items;
    }
    /**设置模式*/
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    public void setShowAddButton(boolean show)
    {
        showAddButton =show;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View v;
        // The cast relies on each recycled row carrying its ViewHolder as the view tag.
        if (view == null) {
            holder = new ViewHolder(context, R.layout.addcoupon_item);
            v = holder.getRootView();
        } else {
            v = view;
            holder = (ViewHolder) v.getTag();
        }
        LinearLayout ll_content = (LinearLayout)holder.findView(R.id.ll_content);
        ImageView iv_icon = (ImageView)holder.findView(R.id.iv_icon);
        TextView tv_content=(TextView)holder.findView(R.id.tv_content);

        if(mode ==1)
        {
            // Only the last position, and only with showAddButton on, becomes the "add spec"
            // button: grey hollow background, visible icon, black text. For example, 3 items with
            // the flag on give two spec rows and one button.
            if(i==items.size()-1&&showAddButton)
            {
                ll_content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
                tv_content.setText("添加规格");
                iv_icon.setVisibility(View.VISIBLE);
                tv_content.setTextColor(context.getResources().getColor(R.color.lr_black));
            }else {
                ll_content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
                iv_icon.setVisibility(View.GONE);
                // A missing addparam_describe is concatenated as "null", giving "款式：null".
                tv_content.setText("款式："+items.get(i).get("addparam_describe"));
               tv_content.setTextColor(context.getResources().getColor(R.color.white));
            }
        }else {
            if(i==items.size()-1&&showAddButton)
            {
                ll_content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
                tv_content.setText("添加优惠券");
                iv_icon.setVisibility(View.VISIBLE);
                tv_content.setTextColor(context.getResources().getColor(R.color.lr_black));
            }else {
                ll_content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
                iv_icon.setVisibility(View.GONE);
                // The type id is compared as a string, so 0, 1 and 2 pick the full-reduction,
                // direct-deduction and discount labels. The first two end in 元 and the discount
                // ends in 折; for example, typeId 2 with denomination 8.5 shows "折扣券8.5折".
                String typeId =DataUtils.toStr(items.get(i).get("addparam_typeId"));
                if(typeId.equals("0")){
                    tv_content.setText("满减券"+items.get(i).get("addparam_denomination")+"元");
                }else if(typeId.equals("1")){
                    tv_content.setText("直抵券"+items.get(i).get("addparam_denomination")+"元");
                }else if(typeId.equals("2")){
                    tv_content.setText("折扣券"+items.get(i).get("addparam_denomination")+"折");
                }
                tv_content.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        return v;
    }
}
