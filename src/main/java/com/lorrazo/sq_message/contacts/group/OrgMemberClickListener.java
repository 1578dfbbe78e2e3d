/*
 * Opens the member list for the loaded organisation, passing orgId, the 名称 as orgName and 创建人编号 as
 * createId. Clicks that arrive before orgData is set are ignored.
 */
package com.lorrazo.sq_message.contacts.group;

import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

/** Opens the organisation's member list (OrgMemberListActivity) with its id, name and creator. */
class OrgMemberClickListener implements View.OnClickListener {
    final OrgInfoActivity activity;

    OrgMemberClickListener(OrgInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.orgData == null) return;
        // The name is URL-encoded because characters such as & or spaces in it would otherwise
        // break the query string.
        UserApp.gotoUrl(activity, v, "act://com.lorrazo.sq_message.contacts.group.OrgMemberListActivity/?orgId=" + activity.orgId
                + "&orgName=" + NetUtil.urlEncode(DataUtils.toStr(activity.orgData.get("名称")))
                + "&createId=(Integer)" + DataUtils.toInt(activity.orgData.get("创建人编号")));
    }
}
