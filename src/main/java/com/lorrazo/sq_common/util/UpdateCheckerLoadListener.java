/*
 * Receives the update-check response, stores its UPDATEINFO map in UpdateChecker.updateInfo, and
 * clears the stored MINVER app parameter when none came back.
 */
package com.lorrazo.sq_common.util;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

final class UpdateCheckerLoadListener implements CtDataLoader.OnCtDataEvent
{
    @Override
    public void onDataLoaded(CtDataLoader ctDl) {
        UpdateChecker.updateInfo = DataUtils.toMap(ctDl.dataMap.get("UPDATEINFO"));
        if(UpdateChecker.updateInfo == null)
        {  // clear minver
            UserApp.getInstance().setAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null);
        }
        // The callback fires only when update info exists, and it is cleared after every load,
        // cancel or error, so it runs at most once per registration.
        if(UpdateChecker.updateInfo != null && UpdateChecker.updateCallback != null)
            UpdateChecker.updateCallback.onChecked();
        UpdateChecker.updateCallback = null;
    }

    @Override
    public void onDataCanceled() {
        UpdateChecker.updateCallback = null;
    }

    @Override
    public void onDataError(String msg) {
        UpdateChecker.updateCallback = null;
    }

    @Override
    public void afterFetchData() {

    }
}
