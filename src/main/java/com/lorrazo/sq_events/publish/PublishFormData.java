/*
 * Implements PublishFormHelper for an event form. initViews binds the text fields and cover image
 * from the activity's layout, and fillFormData copies them into the submission map under "main."
 * and "addparam_" keys. initViews must run before fillFormData, since the view fields stay null
 * until then. The caller supplies typeId and selectedRange, and passes the attachment session
 * through setAttachSessionId; the publish callbacks are empty.
 */
package com.lorrazo.sq_events.publish;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_events.R;
import com.lorrazo.weixun.wxpub.PublishFormHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishFormData implements PublishFormHelper {
    public EditText feeEdit;
    public EditText remarksEdit;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView addressView;
    public TextView sortView;
    public TextView rangeView;
    public String selectedRegionId = null;
    /**
     * Set by the caller from a region LEVEL; -1 means nothing has been picked.
     */
    public int selectedRange = -1;
    public List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Sent as addparam_ATTSESSIONID; stays null if setAttachSessionId is never called.
     */
    public String attachSessionId;
    /**
     * Sent unchanged as addparam_typeId, and null unless assigned.
     */
    public String typeId;

    protected ImageView coverImage;

    private Activity activity;
    protected EditText titleEdit;
    protected EditText contentEdit;

    @Override
    public void initViews(Activity activity) {
        this.activity = activity;
        coverImage = (ImageView) this.activity.findViewById(R.id.mainview);
        sortView = (TextView) this.activity.findViewById(R.id.select_sort);
        rangeView = (TextView) this.activity.findViewById(R.id.select_range);
        titleEdit = (EditText) this.activity.findViewById(R.id.et_title);
        contentEdit = (EditText) this.activity.findViewById(R.id.et_context);
        feeEdit = (EditText) this.activity.findViewById(R.id.et_fare);
        startTimeView = (TextView) this.activity.findViewById(R.id.et_time);
        endTimeView = (TextView) this.activity.findViewById(R.id.et_endtime);
        addressView = (TextView) this.activity.findViewById(R.id.et_address);
        remarksEdit = (EditText) this.activity.findViewById(R.id.et_remarks);

        // Uses the same role test as fillFormData, so the range picker is visible exactly when
        // selectedRange is read.
        if (AdminRoleManager.getInstance().isAnyAdmin() || "150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            rangeView.setVisibility(View.VISIBLE);
        } else {
            rangeView.setVisibility(View.GONE);
        }
    }

    /**
     * The three publish callbacks do nothing here.
     */
    @Override
    public void onPublishSuccess(CtDataLoader dataLoader) {

    }

    @Override
    public void onPublishCanceled() {

    }

    @Override
    public void onPublishError(String msg) {

    }

    /**
     * 获取数据的Map
     *
     * @param frmData
     */
    @Override
    public void fillFormData(Map<String, Object> frmData) {
        frmData.put("main.标题", titleEdit.getText().toString());
        frmData.put("main.内容", contentEdit.getText().toString());
        // Joins start and end with "~", so start A and end B give "A~B", and an empty end gives
        // "A~". The stored value is a StringBuffer, not a String.
        frmData.put("main.活动时间", new StringBuffer(startTimeView.getText().toString())
                .append("~").append(endTimeView.getText().toString()));
        frmData.put("addparam_starttime", startTimeView.getText().toString());
        if ("".equals(endTimeView.getText().toString())) {
            frmData.put("addparam_stoptime", "");
        } else {
            frmData.put("addparam_stoptime", endTimeView.getText().toString());
        }
        String fare = feeEdit.getText().toString();
        // Only an empty fee or exactly "0" becomes 免费; inputs such as "0.00" or "00" are sent as
        // typed.
        if ("".equals(fare) || fare.equals("0")) {
            fare = "免费";
        }
        frmData.put("main.活动地点", addressView.getText().toString());
        frmData.put("main.活动金额", fare);
        frmData.put("main.备注", remarksEdit.getText().toString());
        // The author id and name come from the logged-in UserApp instance, not from the form.
        frmData.put("main.作者编号", UserApp.getInstance().getUserId());
        frmData.put("main.作者名称", UserApp.getInstance().getRealName());
        frmData.put("main.消息类别", "11");

        //管理员账号需选择发布范围
        if (AdminRoleManager.getInstance().isAnyAdmin() || "150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
            // Admins and role "150" users, who see the range picker, decide the scope.
            // selectedRange follows LEVEL from getRegionList:
            // -1 (nothing chosen) and 3 mean the current community. 0 takes getPIds index 1, 1
            // takes index 2, and 2 takes the current parent id. Any other value leaves QID and
            // SQID unset.
            if (selectedRange == -1 || selectedRange == 3) {
                frmData.put("addparam_QID", "0");
                frmData.put("addparam_SQID", OrgStore.getCurOrgId());
            } else if (selectedRange == 0) {//全省
                // get(1) and get(2) need getPIds to return at least two and three ids
                // respectively.
                frmData.put("addparam_QID", OrgStore.getPIds(activity).get(1));
                frmData.put("addparam_SQID", "0");
            } else if (selectedRange == 1) {//全市
                frmData.put("addparam_QID", OrgStore.getPIds(activity).get(2));
                frmData.put("addparam_SQID", "0");
            } else if (selectedRange == 2) {//全区
                frmData.put("addparam_QID", OrgStore.getCurSqPId());
                frmData.put("addparam_SQID", "0");
            }
        } else {
            // Users without an admin role or ROLETYPE "150" always publish to the current
            // community.
            frmData.put("addparam_QID", "0");
            frmData.put("addparam_SQID", OrgStore.getCurOrgId());
        }

        frmData.put("addparam_typeId", typeId);
        frmData.put("addparam_userId", UserApp.getInstance().getUserId());
        // The title is sent twice, under main.标题 and addparam_TITLE.
        frmData.put("addparam_TITLE", titleEdit.getText().toString());
        frmData.put("addparam_ATTSESSIONID", attachSessionId);

    }

    @Override
    public void beforePublish(Map<String, Object> map) {
    }

    @Override
    public void afterPublish(Map<String, Object> map) {
    }

    @Override
    public void setAttachSessionId(String sessionId) {
        attachSessionId = sessionId;
    }

}
