/*
 * Fills OrgMemberListActivity's grid from the member query's itemList when resultCode is "0";
 * otherwise it toasts errorMsg. The first answer creates the OrgGridAdapter, and later answers
 * reuse it.
 */
package com.lorrazo.sq_message.contacts.group;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/** The organisation's members (cvtId 10575 by OID) fill the member grid. */
class MemberListLoadEvent implements CtDataLoader.OnCtDataEvent {
    private final OrgMemberListActivity activity;

    MemberListLoadEvent(OrgMemberListActivity activity) {
        this.activity = activity;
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
        OrgMemberListActivity a = activity;
        a.refreshing = false;
        // memberList is replaced by a new list rather than filled in place. The adapter is
        // therefore either built on it or handed it through setItemList. The selection is reset
        // because old positions no longer match the new rows.
        a.memberList = DataUtils.getMapList(loader.dataMap, null, "itemList", "");
        OrgMemberListActivity.resetSelection(a);
        if (a.memberAdapter == null) {
            a.memberAdapter = new OrgGridAdapter(a, a.memberList);
            a.memberGrid.setAdapter(a.memberAdapter);
        } else {
            a.memberAdapter.setItemList(a.memberList, true);
        }
    }
}
