/*
 * Rows are built by CtListAdapter's getView with the sq_order_product_item layout. This adapter
 * only rewrites tv_mode, the delivery line, from the row's flags.
 */
package com.lorrazo.sq_order;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

/** Rows of an order being confirmed: picture, name, spec, price, quantity and delivery mode. */
public class OrderItemAdapter extends CtListAdapter {

    public OrderItemAdapter(Context context, List<Map<String, Object>> list, CtActEnvHelper.OnCtViewUrlExecEvent event) {
        // The context must be an Activity because it is cast to one; any other Context throws
        // ClassCastException.
        theAct = (Activity) context;
        items = list;
        urlExecEvent = event;
        itemLayoutId = R.layout.sq_order_product_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        Map<String, Object> m = getItemMap(position);
        TextView mode = (TextView) v.findViewById(R.id.tv_mode);
        // 社区自提 is checked first, so a row flagged "1" for both modes shows the pickup text with
        // its 自提社区. With neither flag set, the line is set empty, which also clears text left on a
        // recycled view.
        if ("1".equals(DataUtils.toStr(m.get("社区自提"))))
            mode.setText("社区自提：" + DataUtils.toStr(m.get("自提社区")));
        else if ("1".equals(DataUtils.toStr(m.get("送货上门"))))
            mode.setText("配送方式：物流配送");
        else
            mode.setText("");
        return v;
    }
}
