package com.lorrazo.sq_message.contacts.group;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * The save of an intro or bulletin: on success the organisation's page is marked for reloading
 * (REFRESH_ORG_INFO) and the editor closes; an error is shown.
 */
class EditSaveEvent implements CtDataLoader.OnCtDataEvent {
    private final OrgEditActivity activity;

    EditSaveEvent(OrgEditActivity activity) {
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
        UserApp.getInstance().incDataUpdateCounter("REFRESH_ORG_INFO");
        activity.finish();
    }
}
