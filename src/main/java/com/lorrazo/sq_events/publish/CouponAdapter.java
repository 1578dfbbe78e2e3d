/*
 * Renders each map in items with the addcoupon_item layout, recycling rows through a ViewHolder
 * kept as the view tag. With showAddButton set, the last position is drawn as an add entry instead
 * of reading its map. In couponMode 1, rows show a style description from "addparam_describe";
 * otherwise they describe a coupon by "addparam_typeId" and "addparam_denomination".
 */
package com.lorrazo.sq_events.publish;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class CouponAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	/**
	 * When true, the item at the last position is displayed as the add button and its data is not
	 * read.
	 */
	private boolean showAddButton = false;
	/**
	 * 0 draws coupon rows and 1 draws style rows.
	 */
	private int couponMode = 0;
	
	public CouponAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}
	
	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so getView is not asked for any row.
		if(items != null)
			return items.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		if(items != null)
			return items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        if (convertView == null) {
        	holder = new ViewHolder(context, R.layout.addcoupon_item);
        	convertView = holder.getRootView();
        } else {
        	// Relies on a recycled row carrying its ViewHolder as its tag.
        	holder = (ViewHolder) convertView.getTag();
        }

        LinearLayout llContent = (LinearLayout)holder.findView(R.id.ll_content);
        ImageView ivIcon = (ImageView)holder.findView(R.id.iv_icon);
        TextView tvContent = (TextView)holder.findView(R.id.tv_content);
        
        // Style mode returns early, so the coupon branch below never runs for it.
        if (couponMode == 1) {
        	if(position == items.size() - 1 && showAddButton) {
        		// Every branch sets background, icon visibility, text and color, because a
        		// recycled row still shows whatever its last binding left.
        		llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
        		tvContent.setText("添加规格");
        		ivIcon.setVisibility(View.VISIBLE);
        		tvContent.setTextColor(context.getResources().getColor(R.color.lr_black));	
        	} else {
        		llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
        		ivIcon.setVisibility(View.GONE);
        		tvContent.setText("款式："+items.get(position).get("addparam_describe"));
        		tvContent.setTextColor(context.getResources().getColor(R.color.white));
        	}
        	return convertView;
        }
        
        if (position == items.size() - 1 && showAddButton) { // 是否是添加按钮
    		llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
    		tvContent.setText("添加优惠券");
    		ivIcon.setVisibility(View.VISIBLE);
    		tvContent.setTextColor(context.getResources().getColor(R.color.lr_black));
        } else { // 优惠券的Item显示的不同类型面值
        	llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wisq_addcoupo_item_bg));
    		ivIcon.setVisibility(View.GONE);
    		// Types "0" and "1" append the denomination with 元, and "2" appends 折; for example,
    		// type "2" with denomination 8 shows 折扣券8折. Any other type leaves the text from the
    		// row's previous binding.
    		String type = DataUtils.toStr(items.get(position).get("addparam_typeId"));
    		if(type.equals("0")) {
	    		tvContent.setText("满减券" + items.get(position).get("addparam_denomination") + "元");
    		} else if(type.equals("1")) {
    			tvContent.setText("直抵券"+items.get(position).get("addparam_denomination")+"元");
    		} else if(type.equals("2")) {
    			tvContent.setText("折扣券"+items.get(position).get("addparam_denomination")+"折");
    		}
    		tvContent.setTextColor(context.getResources().getColor(R.color.white));
        }
        return convertView;
	}

}
