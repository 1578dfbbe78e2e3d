package com.lorrazo.ba.ctact;

import android.content.Context;

/**
 * 由AppUrlManager.registerParser登记的URL解析器：gotoURL依次询问（后登记的先问），
 * gotoUrl返回true表示该URL已处理。
 */
public interface AppUrlParserIntf {
    public boolean isMyUrl(String url);

    public boolean gotoUrl(Context context, String url);

    public String getSampleUrl();

    public String getParserName();

    public String getDescribe();

    public String getUrlProtocol();
}
