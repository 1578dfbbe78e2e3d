/*
 * Sets the submitter's postUrl to a JSON save endpoint on the current base URL each time a data
 * loader is created, then lets PublishSubmitter build the loader.
 */
package com.lorrazo.sq_events.publish;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.weixun.wxpub.PublishSubmitter;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PublishDataLoader extends PublishSubmitter {

    public String url = null;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    @Override
    protected CtUrlDataLoader createDataLoader() {
        postUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11316";
        return super.createDataLoader();
    }
}
