/*
 * Adapts a list of coupon-claim records to rows that show the claimer's name with phone number and
 * the claim time. setStatus changes the name colour for every row. Rows are reused through
 * ViewHolder.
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

public class CouponRecordAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> records;
    /**
     * Compared as a string; only "1" selects the grey name colour, so the default empty value
     * gives red.
     */
    private String status = "";

    public void setStatus(String status) {
        this.status = status;
    }

    public CouponRecordAdapter(Context context, List<Map<String, Object>> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        // With null records the count is 0, which keeps getView from being called on the null
        // list.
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
        ViewHolder viewHolder;
        // A new row is inflated only when there is nothing to recycle; a recycled row is expected
        // to carry its ViewHolder as its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder(context, R.layout.couponinfo_record_item);
            convertView = viewHolder.getRootView();
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TextView tv_name = (TextView) viewHolder.findView(R.id.tv_name);
        TextView tv_time = (TextView) viewHolder.findView(R.id.tv_time);
        Map<String, Object> record = records.get(position);

        if ("1".equals(status)) {
            tv_name.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
        } else {
            tv_name.setTextColor(context.getResources().getColor(R.color.lr_red));
        }
        // Produces text such as 张三(13800000000): the name followed by the phone number in
        // parentheses, each passed through DataUtils.toStr.
        tv_name.setText(DataUtils.toStr(record.get("领券人名字")) + "(" + DataUtils.toStr(record.get("领券手机号码")) + ")");
        tv_time.setText(DataUtils.toStr(record.get("领券时间")));

        return convertView;
    }

}
