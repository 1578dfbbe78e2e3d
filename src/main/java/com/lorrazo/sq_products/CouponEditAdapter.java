/*
 * Backs a list of editable rows, each a map whose "gradient" and "value" entries are bound two-way
 * to a pair of EditTexts, with a delete icon per row. Each getView call detaches the watcher left
 * on a recycled field, attaches a new one bound to the current position, then sets the text, so
 * typing writes straight into the list the caller passed in. Deleting a row removes it from that
 * same list after a confirm dialog and redraws.
 */
package com.lorrazo.sq_products;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class CouponEditAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the caller's list reference, so edits and removals made here are visible through the
     * caller's own reference.
     */
    private List<Map<String, Object>> items = null;

    public CouponEditAdapter(Context context, List<Map<String, Object>> dataList) {
        this.context = context;
        this.items = dataList;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rootView;
        ViewHolder holder;
        if (items.size() == 0) {
            return convertView;
        }
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_sq_groupconpon_public_item);
            rootView = holder.getRootView();
        } else {
            // Recycled rows are expected to carry their ViewHolder as the view tag.
            holder = (ViewHolder) convertView.getTag();
            rootView = convertView;
        }

        final EditText et_number = (EditText) holder.findView(R.id.et_number);
        final EditText et_fare = (EditText) holder.findView(R.id.et_fare);
        ImageView iv_del = (ImageView) holder.findView(R.id.iv_del);
        // 移除复用视图上旧的监听，避免写入错误的行
        TextWatcher tw1 = (TextWatcher) et_number.getTag();
        if (tw1 != null) {
            et_number.removeTextChangedListener(tw1);
            et_number.setTag(null);
        }
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke overwrites "gradient" with the field's full text as a String,
                // whatever type the map held before.
                items.get(position).put("gradient", s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Keeping the watcher in the field's tag is what lets the removal above find it on the
        // next bind; otherwise typing in a reused row would also update the row it showed before.
        et_number.setTag(tw);
        et_number.addTextChangedListener(tw);
        // setText runs after the watcher is attached, so it fires once and writes the displayed
        // text back, turning the stored value into the string form DataUtils.toStr produced.
        et_number.setText(DataUtils.toStr(items.get(position).get("gradient")));

        // Same detach-then-attach sequence for the fare field, feeding the "value" key.
        TextWatcher tw2 = (TextWatcher) et_fare.getTag();
        if (tw2 != null) {
            et_fare.removeTextChangedListener(tw2);
            et_fare.setTag(null);
        }
        TextWatcher tw_fare = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                items.get(position).put("value", charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
         et_fare.setTag(tw_fare);
         et_fare.addTextChangedListener(tw_fare);
        et_fare.setText(DataUtils.toStr(items.get(position).get("value")));

        iv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = UserApp.createAlertBuilder(context);
                builder.setTitle("删除").setMessage("您确定要删除该步骤吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // position is the one captured when this row was last bound;
                                // remove shifts later rows down and notifyDataSetChanged rebinds
                                // them so their watchers and delete handlers pick up the new
                                // indices.
                                items.remove(position);
                                notifyDataSetChanged();

                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        });

        return rootView;
    }


}
