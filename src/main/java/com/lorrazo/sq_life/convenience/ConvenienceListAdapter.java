/*
 * Binds each directory row through the base list adapter after writing the adapter's category into
 * that row's map, then sets two click handlers on the row. Each handler closes over the map of the
 * position bound last, so a recycled view always acts on its current row. The category is written
 * again on every bind, so a later setCategory shows only on rows bound after it.
 */
package com.lorrazo.sq_life.convenience;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * Rows of the phone directory (bizname, address, telephone, bound by the row layout's tags) under
 * the current category. The call button dials the row's telephone; a tap on the row opens
 * SqConvenienceDetailActivity with the row's details.
 */
public class ConvenienceListAdapter extends CtListAdapter {
    /**
     * Empty until setCategory is called, so rows bound before that get an empty category.
     */
    private String category = "";

    public ConvenienceListAdapter() {
        itemLayoutId = R.layout.act_sq_convenience_item;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Map<String, Object> item = getItemMap(position);
        // Written before super.getView so the base binding can already read it; this changes the
        // adapter's own item map, not a copy.
        item.put("category", category);
        View v = super.getView(position, convertView, parent);
        v.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tel = DataUtils.toStr(item.get("telephone"));
                // An empty or missing telephone does nothing; ACTION_DIAL only opens the dialer
                // with the number filled in and places no call.
                if (tel.length() > 0)
                    theAct.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(theAct, SqConvenienceDetailActivity.class);
                intent.putExtra("bizname", DataUtils.toStr(item.get("bizname")));
                intent.putExtra("address", DataUtils.toStr(item.get("address")));
                intent.putExtra("linker", DataUtils.toStr(item.get("linker")));
                // Fee scale and service items are URL-encoded, unlike the three plain fields, so
                // they reach the detail screen in encoded form.
                intent.putExtra("fee_scale", NetUtil.urlEncode(DataUtils.toStr(item.get("fee_scale"))));
                intent.putExtra("service_items", NetUtil.urlEncode(DataUtils.toStr(item.get("service_items"))));
                theAct.startActivity(intent);
            }
        });
        return v;
    }
}
