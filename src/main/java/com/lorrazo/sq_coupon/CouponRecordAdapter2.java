/*
 * Lists coupon purchase records, one map per record. Each row shows the buyer's name with the
 * phone in brackets, plus the purchase time. A single status string set by setStatus colors every
 * row's name: gray when it is "1", red otherwise.
 */
package com.lorrazo.sq_coupon;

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

// 团购券记录适配器
public class CouponRecordAdapter2 extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> records;
	/**
	 * Starts empty, so rows draw red until setStatus("1") is called. A later change reaches rows
	 * already on screen only after the list redraws them, for example after notifyDataSetChanged.
	 */
	private String status = "";

	public CouponRecordAdapter2(Context context,
			List<Map<String, Object>> records) {
		super();
		this.context = context;
		this.records = records;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public int getCount() {
		return records != null ? records.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return records != null ? records.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder(context, R.layout.couponinfo_record_item);
			convertView = holder.getRootView();
		} else {
			// A recycled row is expected to carry its ViewHolder as its tag.
			holder = (ViewHolder) convertView.getTag();
		}
		TextView tv_name = (TextView) holder.findView(R.id.tv_name);
		TextView tv_time = (TextView) holder.findView(R.id.tv_time);
		Map<String, Object> record = records.get(position);
		if("1".equals(status)) {
			tv_name.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
		}else {
			tv_name.setTextColor(context.getResources().getColor(R.color.lr_red));
		}
		String name = DataUtils.toStr(record.get("购券人名字"));
		String phone = DataUtils.toStr(record.get("购券手机号码"));
		tv_name.setText(name + "(" + phone + ")");
		tv_time.setText(DataUtils.toStr(record.get("购券时间")));
		return convertView;
	}
}
