/*
 * Backs a list of editable rows, each a map in the shared items list. Two text fields write what
 * the user types straight into that row's map under "gradient" and "value", and a delete icon
 * removes the row after a confirm dialog. Row views are recycled, so each EditText keeps its
 * current TextWatcher in its own tag. getView removes the watcher left by the previous position
 * before attaching one bound to the new position; without that, typing in a reused row would also
 * overwrite another row's map.
 */
package com.lorrazo.sq_coupon;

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
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class CouponItemAdapter extends BaseAdapter{
    /**
     * Shared with the caller and edited in place: watchers put values into its maps and the delete
     * dialog removes entries, so the caller sees those changes in the same list.
     */
    private List<Map<String, Object>> items = null;
    private Context context;

    public CouponItemAdapter(Context context,List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int arg0) {
        if (items != null) {
            return items.get(arg0);
        }
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // The row position doubles as its id, so ids shift when a row above is deleted.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View root = convertView;
        // With an empty list nothing is bound and convertView is returned as given.
        if (items.size() != 0) {
            if (convertView == null) {
                holder = new ViewHolder(context, R.layout.act_sq_groupconpon_public_item);
                root = holder.getRootView();
            } else {
                // A recycled row already carries its holder as its tag, so the layout is not
                // inflated again.
                holder = (ViewHolder) convertView.getTag();
            }

            EditText number = (EditText) holder.findView(R.id.et_number);
            EditText fare = (EditText) holder.findView(R.id.et_fare);
            ImageView add = (ImageView) holder.findView(R.id.iv_del);

            // 移除复用视图上遗留的监听，避免写入错误的行
            final TextWatcher oldNumber = (TextWatcher) number.getTag();
            if (oldNumber != null) {
                number.removeTextChangedListener(oldNumber);
                number.setTag(null);
            }
            TextWatcher extraChecker = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    items.get(position).put("gradient", s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            number.setTag(extraChecker);
            number.addTextChangedListener(extraChecker);
            // The watcher is attached before setText, so setText itself fires onTextChanged and
            // the row's "gradient" entry is rewritten as the displayed string.
            number.setText(DataUtils.toStr(items.get(position).get("gradient")));


            final TextWatcher oldFare = (TextWatcher) fare.getTag();
            if (oldFare != null) {
                fare.removeTextChangedListener(oldFare);
                fare.setTag(null);
            }
            TextWatcher extraChecker1 = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    items.get(position).put("value", s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            fare.setTag(extraChecker1);
            fare.addTextChangedListener(extraChecker1);
            // Same order as above, so this setText rewrites "value" in the map as a string.
            fare.setText(DataUtils.toStr(items.get(position).get("value")));


            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserApp.createAlertBuilder(context)
                            .setTitle("删除")
                            .setMessage("您确定要删除该步骤吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes by the position captured at bind time.
                                    // notifyDataSetChanged then rebinds the visible rows, giving
                                    // the rows below new positions and new watchers; for example,
                                    // deleting row 1 of 3 makes the former row 2 rebind as
                                    // position 1.
                                    items.remove(position);
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });
        }

        return root;
    }
}
