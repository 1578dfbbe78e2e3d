package com.lorrazo.sq_message.contacts.group;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * The member list's tagged views: the organisation's edit commands are taken here and do nothing
 * (the list holds no intro or bulletin to edit); other URLs go on.
 */
class MemberListCtEvent implements CtActEnvHelper.OnCtViewUrlExecEvent {
    private final OrgMemberListActivity activity;

    MemberListCtEvent(OrgMemberListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean doExecUrl(Activity act, View view, String url) {
        return OrgMemberListActivity.isEditCmd(url);
    }
}
