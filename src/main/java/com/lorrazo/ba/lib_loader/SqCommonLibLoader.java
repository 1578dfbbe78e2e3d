/*
 * Registers the shared community screens and picks the community chooser by package flavour. URL
 * calls for sqweb are rewritten so that a target page following a _URL= marker becomes a url
 * parameter, and the rewritten URL then goes through the base handling. A successful result for
 * the share request code is turned into a SHARE_SUCCESS broadcast.
 */
package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_common.activity.JzWebViewActivity;
import com.lorrazo.sq_common.activity.SqChoosePoiActivity;
import com.lorrazo.sq_common.activity.SqWebViewActivity;
import com.lorrazo.sq_common.share.ShareRequestHelper;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_common.selectlist.sq.GjChooseCommunityActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;

public class SqCommonLibLoader extends AppLibLoader {

    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("choosePoi", SqChoosePoiActivity.class.getName());
        AppUrlManager.registerActParser("sqweb", SqWebViewActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sqweb/","act://sqweb/");
        AppUrlManager.registerActParser("jzweb", JzWebViewActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://jzweb/","act://jzweb/");
        // Decided once at init; callers use the same act name, choose_community, whichever
        // activity is picked.
        if (AppPackageChecker.isGuanjiaPackage())
            AppUrlManager.registerActParser("choose_community", GjChooseCommunityActivity.class.getName());
        else
            AppUrlManager.registerActParser("choose_community", ChooseCommunityActivity.class.getName());
    }

    @Override
    public String onAppURLCall(Context context, View srcView, String url) {
        if (url.startsWith("app://sqweb") || url.startsWith("act://sqweb")) {
            int pos = url.indexOf("_URL=");
            // If there is no marker, indexOf returns -1 and the URL goes on unchanged.
            if (pos>0) {
                String subUrl = url.substring(pos + 5);
                String newUrl = url.substring(0, pos);
                url = NetUtil.setUrlParam(newUrl, "url", subUrl);
            }
        }
        return super.onAppURLCall(context, srcView, url);
    }

    @Override
    public void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        // Both the matching request code and RESULT_OK are required; cancelled results and other
        // request codes send nothing.
        if (requestCode==ShareRequestHelper.getInstance().getRequestCode() && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent("SHARE_SUCCESS").putExtra("platform","5");
            UserApp.getInstance().sendBroadcast(intent);
        }
    }
}
