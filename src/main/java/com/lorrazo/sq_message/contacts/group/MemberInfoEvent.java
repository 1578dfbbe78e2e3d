package com.lorrazo.sq_message.contacts.group;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/** The answer to OrgMemberListActivity.loadMemberInfo (cvId 11061 with ORGID and USERID, the request that takes a member out of an organisation): the member leaves the grid and the organisation's page is marked for reloading. */
class MemberInfoEvent implements CtDataLoader.OnCtDataEvent {
    private final OrgMemberListActivity activity;
    private final int userId;

    MemberInfoEvent(OrgMemberListActivity activity, int userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public void afterFetchData() {
    }

    @Override
    public void onDataCanceled() {
    }

    @Override
    public void onDataError(String msg) {
        UserApp.showShortToast(msg);
    }

    @Override
    public void onDataLoaded(CtDataLoader loader) {
        if (!"0".equals(loader.resultCode)) {
            UserApp.showShortToast(DataUtils.toStr(loader.dataMap.get("errorMsg")));
            return;
        }
        // cvId 11061 takes the member USERID out of the organisation ORGID (OrgListAdapter.removeOrg sends the same)
        for (int i = activity.memberList.size() - 1; i >= 0; i--)
            if (DataUtils.toInt(activity.memberList.get(i).get("成员编号")) == userId)
                activity.memberList.remove(i);
        OrgMemberListActivity.resetSelection(activity);
        if (activity.memberAdapter != null)
            activity.memberAdapter.notifyDataSetChanged();
        UserApp.getInstance().incDataUpdateCounter("REFRESH_ORG_INFO");
    }
}
