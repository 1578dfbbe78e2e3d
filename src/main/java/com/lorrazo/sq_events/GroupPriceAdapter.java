/*
 * Lists group-buy price tiers, each row reading "<tier>人团购￥<price>". Once a paid amount is set, a
 * row also shows the refund when the paid amount covers that tier's price. Rows reuse the
 * ViewHolder stored as the recycled view's tag.
 */
package com.lorrazo.sq_events;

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

public class GroupPriceAdapter extends BaseAdapter {
    private List<Map<String, Object>> items = null;
    private Context context;
    /**
     * Zero, the starting value, means no refund text is shown.
     */
    private double paidAmount;

    public GroupPriceAdapter(Context context,
                            List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }
    //set paid amount
    public void setPaidAmount(double amount){
        // Only rows bound after this call show the new refund text.
        this.paidAmount = amount;
    }
    @Override
    public int getCount() {
        // A null list counts as empty.
        if (items != null)
            return items.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null)
            return items.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An empty list returns the recycled view unchanged, which may be null.
        if (items.size() == 0)
            return convertView;
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {

            holder = new ViewHolder(context,
                    R.layout.act_sq_eventinfo_groupconpon_item);
            view = holder.getRootView();

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        TextView tvValue = (TextView) holder.findView(R.id.tv_value);
        TextView tvRepice = (TextView) holder.findView(R.id.tv_reprice);
        Map<String, Object> item = items.get(position);
        NumberFormat nf = NumberFormat.getNumberInstance();
        // Prices show up to two decimals in the default locale, e.g. 19.9 as "19.9" and 20.0 as
        // "20".
        nf.setMaximumFractionDigits(2);
        tvValue.setText(DataUtils.toStr(item.get("梯度值"))
                + "人团购￥"
                + nf.format(DataUtils.toDouble(item.get("梯度价"),0d)));
        // Cleared first so a reused row does not keep an earlier tier's refund.
        tvRepice.setText("");
        if(paidAmount!=0d){
            double price = DataUtils.toDouble(item.get("梯度价"),0d);
            // With 30 paid and a tier price of 25 the row reads "退回￥5"; with 20 paid it stays
            // blank.
            if(paidAmount>=price){
                tvRepice.setText("退回￥"+nf.format(paidAmount-price));
            }
        }

        return view;
    }
}
