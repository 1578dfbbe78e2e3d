/*
 * Handles the answer to the join request. A resultCode other than "0" shows the server's errorMsg
 * as a toast. "0" toasts 已加入 and calls loadOrgInfo, so the page fetches the record again and now
 * lists the user. Transport errors only toast; cancel and afterFetchData do nothing.
 */
package com.lorrazo.sq_message.contacts.group;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/** Joining the organisation (cvId 10722): on success the page reloads with the user among its members. */
class JoinOrgEvent implements CtDataLoader.OnCtDataEvent {
    private final OrgInfoActivity activity;

    JoinOrgEvent(OrgInfoActivity activity) {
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
        UserApp.showShortToast("已加入");
        activity.loadOrgInfo();
    }
}
