/*
 * Binds the follow button in each row of a follow or fan list and sends follow or unfollow
 * requests for that row's person. The button starts from the row's "关注" value, but later clicks
 * branch on the button's current text. After a successful request, the label set in
 * requestAttention therefore decides the next action. A follow attempt on the signed-in user's own
 * id is refused with a toast and sends nothing; unfollow has no such check.
 */
package com.lorrazo.sq_daren;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.weixun.msgview.ListHelper;

import java.util.Map;

/***
 * 达人关注/粉丝Adapter
 ***/
@SuppressLint("ResourceAsColor")
public class DarenFollowAdapter extends ListHelper {
    private String type = "1";

    public void setType(String type) {
        this.type = type;
    }

    @Override
    @SuppressLint("NewApi")
    public void bindItem(final Map<String, Object> rowData, View root) {
        // A missing or non-numeric "关注" counts as 0, so the row shows as not followed.
        final int value = DataUtils.toInt(rowData.get("关注"), 0);
        final String personId = DataUtils.toStr(rowData.get("人员编号"));
        final Button button = (Button) root.findViewById(R.id.btn);

        if (value == 0) {
            button.setText("关注");
            button.setBackground(context.getResources().getDrawable(R.drawable.btn_bg_solid_red));
        } else {
            button.setText("已关注");
            button.setBackground(context.getResources().getDrawable(R.drawable.btn_bg_solid_gray));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any label other than "已关注" is treated as not followed.
                if (button.getText().toString().equals("已关注")) {
                    requestAttention(2, button, personId, rowData);
                } else {
                    //关注
                    if (UserApp.getInstance().getUserId() == DataUtils.toInt(personId)) {
                        UserApp.showShortToast("自己不可以关注自己");
                    } else {
                        requestAttention(1, button, personId, rowData);
                    }

                }
            }
        });
    }

    /**
     * Same endpoint and state codes as DarenUserPageActivity.updateAttention: 1 follows and 2
     * unfollows. The button changes and rowData's "关注" takes the new state for later rebinding.
     */
    private void requestAttention(final int state, final Button button, final String darenId, final Map<String, Object> rowData) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // Any result code other than "0" returns here, leaving both the button and the row
                // map unchanged and showing nothing.
                if (!"0".equals(dataLoader.resultCode)) {
                    return;
                }
                rowData.put("关注", state == 1 ? 1 : 0);
                if (state == 1) {
                    button.setText("已关注");
                    button.setBackground(context.getResources().getDrawable(R.drawable.btn_bg_solid_gray));
                } else if (state == 2) {
                    button.setText("关注");
                    button.setBackground(context.getResources().getDrawable(R.drawable.btn_bg_solid_red));
                }
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataError(String msg) {
                // Load errors are shown in a dialog, and the button keeps its previous state.
                UserApp.showDialogMessage(context, "提示", msg);
            }

            @Override
            public void afterFetchData() {

            }
        });
        // darenId and state are appended to the query as they are, without encoding.
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711168&itemId=1&addparam_darenid=" + darenId + "&addparam_state=" + state;
        dataLoader.init(context, 1);
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
    }
}
