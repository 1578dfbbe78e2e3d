/*
 * Sets up the Umeng share SDK at app start and handles share requests that come from an Activity.
 * Each request prepares one shared ShareHelper. It then either shares straight to the platform
 * named in the ShareContent or opens a share board at the bottom of the window. The activity that
 * last shared is kept through a weak reference, and only its activity results are passed on to
 * UMShareAPI.
 */
package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.share.model.CustomSharePlatform;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;
import com.lorrazo.share.widget.ShareBoardPopup;
import com.lorrazo.share.widget.ShareHelper;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.UMShareAPI;

import java.lang.ref.WeakReference;

public class NettedShareLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        UMShareAPI.get(theApp);
        UMConfigure.init(theApp,null,null,UMConfigure.DEVICE_TYPE_PHONE,"");
        // This parser comes from the common helpers package and is a different ShareHelper class
        // from the widget one held in shareOperator.
        AppUrlManager.registerParser(new com.lorrazo.common.helpers.ShareHelper.ShareUrlParser());
    }

    WeakReference<Activity> last_share_act = null;
    ShareBoardPopup shareBoard = null;
    /**
     * Static, so one operator is created lazily and reused by every loader instance and every
     * share call; prepare is called on it again for each request.
     */
    static ShareHelper shareOperator;
    @Override
    public boolean onAppShareInfo(Context ctx, String lastUrl, String curUrl, Object shareData)
    {
        // Only an Activity can host the share board or a direct share, so any other context, or
        // null, returns false.
        if (ctx==null || !(ctx instanceof Activity))
            return false;
        Activity act = (Activity)ctx;
        if (shareOperator==null)
            shareOperator = new ShareHelper();
        shareOperator.prepare(act,curUrl,shareData);
        // A weak reference, so this loader does not keep a finished activity alive;
        // onActivityResult compares against it.
        last_share_act = new WeakReference<Activity>(act);
        if (shareData instanceof ShareContent) {
            ShareContent sc = (ShareContent)shareData;
            // A direct share with a platform skips the board, so configurePlatforms is given no
            // board. A custom platform runs its own share with the operator; any other platform
            // goes through shareOn.
            if (sc.isDirectShare() && sc.getSharePlatform()!=null) {
                shareOperator.configurePlatforms((ShareBoardPopup)null);
                SharePlatform plf = sc.getSharePlatform();
                if (plf instanceof CustomSharePlatform)
                    ((CustomSharePlatform)plf).share(act,sc,shareOperator);
                else
                    shareOperator.shareOn(plf);
                return true;
            }
            // Without a direct platform, the board is built for this content and anchored to the
            // bottom of the activity's decor view.
            shareBoard = new ShareBoardPopup(act,shareOperator,sc);
            shareBoard.showAtLocation(act.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }

        // Also reached when shareData is not a ShareContent: the operator is prepared but nothing
        // is shown, and the result is still true.
        return true;
    }

    @Override
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        // Results for other activities are ignored. If the sharing activity has been collected,
        // get() returns null and its results are dropped too.
        if (last_share_act!=null && last_share_act.get()==act) {
            UMShareAPI.get(act).onActivityResult(requestCode, resultCode, data);
        }
    }
}
