package com.lorrazo.sq_message.contacts.group;

import android.view.View;

import com.lorrazo.ba.app.UserApp;

/** Invites people to the organisation: opens its QR code screen (qrcodeActivityName) for the organisation. */
class AddIconClickListener implements View.OnClickListener {
    final OrgMemberListActivity activity;

    AddIconClickListener(OrgMemberListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UserApp.gotoUrl(activity, v, "act://" + activity.qrcodeActivityName + "/?orgId=" + activity.orgId);
    }
}
