/*
 * Lists group-buy price tiers, one row per map, showing the head count, the tier price and, when a
 * paid amount is set, how much would be returned at that tier. Tier maps are read by the keys 梯度值
 * and 梯度价. paidAmount is a single value shared by all rows, so it has to be set before the rows
 * are drawn.
 */
package com.lorrazo.sq_products;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.ViewHolder;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class GroupBuyAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String ,Object>> items= null;
    /** 已支付价格 */
    private double paidAmount;

    public GroupBuyAdapter(Context context, List<Map<String,Object>> items) {
        this.context = context;
        this.items = items;
    }
    /**传入原已支付价格，用于计算退回金额*/
    public void setPaidAmount(double paidAmount)
    {
        this.paidAmount = paidAmount;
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
        // With an empty list no row is built and the incoming view is returned unchanged.
        if(items.size()==0) return view;
        ViewHolder holder;
        View v;
        if (view == null) {
            holder = new ViewHolder(context, R.layout.act_sq_eventinfo_groupconpon_item);
            v = holder.getRootView();
        } else {
            v = view;
            holder = (ViewHolder) v.getTag();
        }
        TextView tv_value = (TextView)holder.findView(R.id.tv_value);
        TextView tv_refund = (TextView)holder.findView(R.id.tv_reprice);
        Map kk = items.get(i);
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        tv_value.setText(DataUtils.toStr(kk.get("梯度值"))+"人团购￥"+nf.format(DataUtils.toDouble(kk.get("梯度价"),0)));
        // 0 counts as "no payment given". A refund shows only when paid ≥ tier price: paid 50 with
        // tier 42.5 shows 退回￥7.5. Otherwise tv_refund is left empty.
        tv_refund.setText("");
        if(paidAmount != 0) {
            double gradePrice = DataUtils.toDouble(kk.get("梯度价"),0);
            if(paidAmount >= gradePrice) {
                tv_refund.setText("退回￥"+nf.format(paidAmount - gradePrice));
            }
        }
        return v;
    }
}
