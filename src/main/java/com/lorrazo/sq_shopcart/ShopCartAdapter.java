/*
 * Binds cart rows and keeps the ticked rows in checkedMap, keyed by each row's ID string. Every
 * tick change and every quantity request goes to the OnShopCartListener. The adapter changes no
 * item itself; it only reports the wanted quantity. Setting the map, clearing it or switching
 * editState redraws all rows.
 */
package com.lorrazo.sq_shopcart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_products.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Cart rows: a tick box keyed by the row's ID and -/+ for the quantity. Outside edit mode only
 * rows that can be bought (getItemState 1) can be ticked; in edit mode ("完成") every row can.
 */
public class ShopCartAdapter extends CtListAdapter {

    public interface OnShopCartListener {
        void onCheckChanged(Map<String, Map<String, Object>> map);

        void onQuantityChanged(String id, int qty);
    }

    /**
     * A map set through setCheckedMap is the caller's own object, so ticks made in rows also write
     * into it.
     */
    private Map<String, Map<String, Object>> checkedMap = new HashMap<String, Map<String, Object>>();
    private String editState = "编辑";
    private OnShopCartListener listener;

    public ShopCartAdapter() {
        itemLayoutId = R.layout.sq_shopcart_item;
    }

    /** 1 when the row can be bought, 0 when its stock (库存, when sent) is below its quantity. */
    public int getItemState(Map<String, Object> item) {
        // Example: 库存 "2" with 商品数量 "3" gives 0. A row without 库存 always gives 1, and a missing
        // quantity falls back to 1.
        if (item.get("库存") != null && DataUtils.toInt(item.get("库存"), 0) < DataUtils.toInt(item.get("商品数量"), 1))
            return 0;
        return 1;
    }

    public void setCheckedMap(Map<String, Map<String, Object>> map) {
        checkedMap = map;
        notifyDataSetChanged();
    }

    public Map<String, Map<String, Object>> getCheckedMap() {
        return checkedMap;
    }

    public void clearChecked() {
        checkedMap = new HashMap<String, Map<String, Object>>();
        notifyDataSetChanged();
    }

    public void setEditState(String state) {
        editState = state;
        notifyDataSetChanged();
    }

    public void setOnShopCartListener(OnShopCartListener l) {
        listener = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        final Map<String, Object> item = getItemMap(position);
        final String id = DataUtils.toStr(item.get("ID"));
        final int qty = DataUtils.toInt(item.get("商品数量"), 1);
        CheckBox box = (CheckBox) v.findViewById(R.id.cb_check);
        // The tick state is reapplied on every bind because convertView may be a recycled row with
        // another ID.
        box.setChecked(checkedMap.containsKey(id));
        // Any editState other than "完成" counts as normal mode, where unbuyable rows cannot be
        // ticked.
        box.setEnabled("完成".equals(editState) || getItemState(item) == 1);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) checkedMap.put(id, item);
                else checkedMap.remove(id);
                if (listener != null) listener.onCheckChanged(checkedMap);
            }
        });
        v.findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The minus button asks for nothing at quantity 1, so a row never goes below 1
                // from here. qty is the value read when the row was bound.
                if (qty > 1 && listener != null) listener.onQuantityChanged(id, qty - 1);
            }
        });
        v.findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onQuantityChanged(id, qty + 1);
            }
        });
        return v;
    }
}
