/*
 * Binds a list of string-keyed row maps to rows that show an icon and the row's NAME value, and
 * routes each row tap to a screen chosen by that name. The owning activity passes in its own list,
 * so it can clear and refill that list and then call notifyDataSetChanged to update the rows. The
 * itemType given at construction picks one icon for every row. Rows whose name matches none of the
 * fixed names open SqLifeServiceSubListActivity, with the row's ID passed as typeId.
 */
package com.lorrazo.sq_find.lifeservice;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

public class LifeServiceAdapter extends BaseAdapter {
    private Context context;//运行上下文
    private List<Map<String, Object>> items;//信息集合
    /**
     * Set once by the constructor. 1 selects the sq_wwxd icon for every row, and any other value
     * selects the sq_instructions icon.
     */
    private int itemType = 0; //  1 - 五微行动

    public LifeServiceAdapter(Context con, List<Map<String, Object>> items, int itemType) {
        this.context = con;
        this.items = items;
        this.itemType = itemType;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a row when the list is refilled
        // in another order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 获取holder对象
        ViewHolder holder;
        //如果缓存view为空，则生成缓存view的holder对象
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_sq_lifeservice_item);
            convertView = holder.getRootView();
            //如果缓存view不为空，则获取相应的holder对象
        } else {
            // A recycled row reuses the holder stored in its tag instead of inflating the layout
            // again.
            holder = (ViewHolder) convertView.getTag();
        }

        final TextView name = (TextView) holder.findView(R.id.tv_name);
        ImageView img = (ImageView) holder.findView(R.id.img);
        if(itemType == 1) {
            img.setImageResource(R.drawable.sq_wwxd);
        }else {
            img.setImageResource(R.drawable.sq_instructions);
        }

        final String name_str = DataUtils.toStr(items.get(position).get("NAME"));
        name.setText(name_str);

        // The listener is replaced on every bind, so a recycled row navigates by the name captured
        // for its current position, not its previous one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (name_str.equals("政务服务") || name_str.equals("党员服务")) {
                    //跳转到委员会列表界面
                    UserApp.gotoUrlWithContext(context, "act://committee/?checkChooseOrg=1&checkCommittee=1&title=" + name_str);
                } else if (name_str.equals("生活服务")) {
                    //跳转到便民服务界面
                    UserApp.gotoUrlWithContext(context, "act://convenience/?title=" + name_str);
                } else if(name_str.equals("关爱服务")) {
                    UserApp.gotoUrlWithContext(context, "act://sixLifeService/?pageType=1");
                } else if(name_str.equals("微心愿")) {
                    UserApp.gotoUrlWithContext(context, "act://wishList/?checkLogin=4&checkChooseOrg=1&pageType=0&title=" + name_str);
                } else if(name_str.equals("微救助")) {
                    UserApp.gotoUrlWithContext(context, "act://send_secretary/?checkLogin=4&checkChooseOrg=1&title=" + name_str);
                } else if(name_str.equals("微行动")) {
                    UserApp.gotoUrlWithContext(context, "act://micro_action/?checkLogin=4&checkChooseOrg=1&pageType=0&title=" + name_str);
                } else if(name_str.equals("同心服务")){
                    UserApp.gotoUrlWithContext(context, "act://txservice/");
                }else {
                    // Any other name falls through to the sub-list, which builds its list url from
                    // typeId and branches on title. 关爱服务 is caught above, so from here only 文体服务
                    // and 法律服务 get that screen's special url or header.
                    Intent intent = new Intent(context, SqLifeServiceSubListActivity.class);
                    intent.putExtra("typeId", DataUtils.toStr(items.get(position).get("ID")));
                    intent.putExtra("title",name_str);
                    context.startActivity(intent);
                }
            }
        });

        return convertView;
    }
}
