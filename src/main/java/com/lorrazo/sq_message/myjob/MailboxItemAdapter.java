/*
 * Renders each mailbox job row. After the base adapter builds the row, it picks a portrait by the
 * mailbox type given through setMailboxType, shows a status label from the item's 警情状态 value, and
 * makes a tap open the item's detail page. With the default empty mailbox type, no portrait is
 * set.
 */
package com.lorrazo.sq_message.myjob;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_message.R;

import java.util.Map;

public class MailboxItemAdapter extends CtListAdapter {

    private String mailboxType = "";
    public void setMailboxType(String mailboxType) {
        this.mailboxType = mailboxType ;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View convView = super.getView(position, convertView, parent);
        final Map<String, Object> item = getItemMap(position);

        // 按信箱类型显示头像
        ImageView portrait = (ImageView)CtActEnvHelper.findSubviewOfCtName(convView, "msg_item_portrait");
        // Type "1" shows life_function_01, "2" shows life_function_03 and "3" shows
        // life_function_00. Any other value leaves the portrait as the base adapter left it.
        if(mailboxType.equals("1"))
            portrait.setImageDrawable(theAct.getResources().getDrawable(R.drawable.life_function_01));
        else if(mailboxType.equals("2"))
            portrait.setImageDrawable(theAct.getResources().getDrawable(R.drawable.life_function_03));
        else if(mailboxType.equals("3"))
            portrait.setImageDrawable(theAct.getResources().getDrawable(R.drawable.life_function_00));

        // 警情状态：0 待处理，1 处理中，2 已处理，其他不显示
        TextView img_status = (TextView) CtActEnvHelper.findSubviewOfCtName(convView, "msg_item_status");
        int jobStatus = DataUtils.toInt(item.get("警情状态"));
        // Visibility is set on every call, so only the default branch hides the label. For
        // example, status 5 clears the text and sets the label to GONE.
        img_status.setVisibility(View.VISIBLE);
        switch (jobStatus) {
            case 0:
                img_status.setText("待处理");
                break;
            case 1:
                img_status.setText("处理中");
                break;
            case 2:
                img_status.setText("已处理");
                break;
            default:
                img_status.setText("");
                img_status.setVisibility(View.GONE);
        }

        convView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "act://mailbox_info/?itemId=" + DataUtils.toStr(item.get("ID"))+"&mailboxType"+"="+mailboxType;
                UserApp.gotoUrlFromContext(theAct, url);

            }
        });


                return convView;
    }
}
