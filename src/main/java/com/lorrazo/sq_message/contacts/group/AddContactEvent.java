/*
 * Loader callback for adding contacts. A result code of "0" clears the member selection through
 * OrgMemberListActivity.resetSelection and confirms with a toast. Any other code shows the
 * server's errorMsg. A load error shows its message, and cancel and after-fetch do nothing.
 */
package com.lorrazo.sq_message.contacts.group;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/** Adding a member as a contact (ctuser.nx?action=newContacts): a success is told and the selection cleared. */
class AddContactEvent implements CtDataLoader.OnCtDataEvent {
    private final OrgMemberListActivity activity;

    AddContactEvent(OrgMemberListActivity activity) {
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
        // Any code other than "0", null included, counts as a failure, and the selection is left
        // as it was.
        if (!"0".equals(loader.resultCode)) {
            UserApp.showShortToast(DataUtils.toStr(loader.dataMap.get("errorMsg")));
            return;
        }
        OrgMemberListActivity.resetSelection(activity);
        UserApp.showShortToast("已添加为联系人");
    }
}
