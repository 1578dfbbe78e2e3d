/*
 * Lists voucher amounts in the addcoupon_item layout, recycling rows through a ViewHolder kept as
 * the view tag, with the last position optionally drawn as an add button.
 */
package com.lorrazo.sq_events.publish;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class VoucherAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
	/**
	 * When true, the last position shows the add label in black instead of reading its map.
	 */
	private boolean showAddButton = false;
	
	public VoucherAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}
	
	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows.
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
        	holder = (ViewHolder) convertView.getTag();
        }

        TextView tvContent = (TextView)holder.findView(R.id.tv_content);
        
        if (position == items.size() - 1 && showAddButton) {
        	tvContent.setText("添加代金券");
        	tvContent.setTextColor(context.getResources().getColor(R.color.lr_black));
        } else {
        	// Joins the prefix, the "addparam_money" value and 元; money 20 shows 代金券：20元, and a
        	// missing value appears as null in the text.
        	tvContent.setText(DataUtils.toStr(("代金券：" + items.get(position).get("addparam_money"))) + "元");
        	// Both branches set the text color, because recycled rows keep the color from their
        	// last binding.
        	tvContent.setTextColor(context.getResources().getColor(R.color.lr_red));
        }
        return convertView;
	}

}
