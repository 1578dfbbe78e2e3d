/*
 * Fills each row inflated by the base list adapter with its face value, spending condition and a
 * state label, then picks the row background from that label.
 */
package com.lorrazo.sq_coupon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_events.R;

import java.util.Map;

/**
 * Coupon rows: value ("N折" for type "2", else "￥N"), condition, and state; used, expired or not
 * started rows are drawn grey.
 */
public class DiscountCouponItemAdapter extends CtListAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        Map<String, Object> item = getItemMap(position);
        // Type "2" is a discount rate: a 券面值 of 8 shows 8折. Any other type shows ￥8.
        String value = DataUtils.toStr(item.get("券面值"));
        ((TextView) v.findViewById(R.id.tv_value)).setText("2".equals(DataUtils.toStr(item.get("优惠券类型"))) ? value + "折" : "￥" + value);
        // An empty 使用条件 shows nothing, while 100 shows 满100消费可使用.
        String cond = DataUtils.toStr(item.get("使用条件"));
        ((TextView) v.findViewById(R.id.tv_useconditions)).setText(cond.length() == 0 ? "" : "满" + cond + "消费可使用");
        // Later checks overwrite earlier ones, so 未开始 wins over 已使用, which wins over 已过期. A row
        // that is both expired and used reads 已使用.
        String state = "可使用";
        if (DataUtils.toInt(item.get("是否过期")) == 1) state = "已过期";
        if (DataUtils.toInt(item.get("是否使用")) == 1) state = "已使用";
        if ("0".equals(DataUtils.toStr(item.get("是否开始")))) state = "未开始";
        ((TextView) v.findViewById(R.id.tv_status)).setText(state);
        // Only 可使用 rows get bg_02. Every other state gets bg_03.
        v.findViewById(R.id.flayout).setBackgroundResource("可使用".equals(state)
                ? R.drawable.wisq_event_coupon_bg_02 : R.drawable.wisq_event_coupon_bg_03);
        return v;
    }
}
