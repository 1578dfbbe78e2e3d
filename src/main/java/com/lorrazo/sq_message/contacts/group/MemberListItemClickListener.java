/*
 * Reads the clicked row's record from the activity's memberList by its position and routes to the
 * contact page through UserApp.gotoUrl.
 */
package com.lorrazo.sq_message.contacts.group;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

/** A member's cell opens the member's page (ContactInfoActivity, by 成员编号). */
class MemberListItemClickListener implements AdapterView.OnItemClickListener {
    private final OrgMemberListActivity activity;

    MemberListItemClickListener(OrgMemberListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes memberList directly, so the list's rows must follow memberList's
        // order.
        UserApp.gotoUrl(activity, view, "act://com.lorrazo.sq_message.contacts.ContactInfoActivity/?id="
                + DataUtils.toStr(activity.memberList.get(position).get("成员编号")));
    }
}
