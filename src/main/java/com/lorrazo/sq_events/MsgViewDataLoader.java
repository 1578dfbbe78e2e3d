/*
 * Loads one message's details from the msgView action on the current host, cached in
 * ctsys_wx_info. initLoaderParams stores itemId from the params before handing them to the
 * superclass, and getDataUrl rebuilds the URL from the user id and itemId on each call.
 */
package com.lorrazo.sq_events;

import android.content.Context;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

public class MsgViewDataLoader extends CtUrlDataLoader  {
    /**
     * Stays 0 until a positive itemId is passed in.
     */
    protected int itemId;
    public MsgViewDataLoader(){
        cacheTableName = "ctsys_wx_info";
    }
    @Override
    public void init(Context context, int MsgId) {

        super.init(context, MsgId);
    }

    @Override
    public String getDataUrl() {
        custDataUrl = UserApp.getCurrentHostUrl()+"/ctweixun.nx?action=msgView"+
                "&userId="+UserApp.getInstance().getUserId()+
                "&itemId="+ itemId;
        return super.getDataUrl();
    }

    @Override
    public void initLoaderParams(Context context, Map<String, String> params) {
        int itemId = DataUtils.toInt(params.get("itemId"));
        // A value of 0 or less keeps the itemId already set.
        if(itemId>0)
            this.itemId = itemId;
        super.initLoaderParams(context, params);
    }

}
