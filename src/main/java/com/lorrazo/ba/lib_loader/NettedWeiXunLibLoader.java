/*
 * Registers four WeiXun screens by act name, giving each activity class as a string name rather
 * than a class reference.
 */
package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;

public class NettedWeiXunLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("viewwx", "com.lorrazo.weixun.wxinfo.WxMsgInfoActivity");
        AppUrlManager.registerActParser("wxpub", "com.lorrazo.weixun.wxpub.WxPublishActivity");
        AppUrlManager.registerActParser("wxreply", "com.lorrazo.weixun.wxpub.WxReplyActivity");
        AppUrlManager.registerActParser("showChatMsgs", "com.lorrazo.weixun.chat.ChatMsgsActivity");
    }
}
