/*
 * Callbacks a CtUrlDataLoader raises around one URL load: begin first, then either loaded followed
 * by end with the parsed map, or error with its message.
 */
package com.lorrazo.ba.ctact;

import java.util.Map;

/**
 * CtUrlDataLoader的URL事件（setCtDataEvt(CtDataEvt)）：开始加载、加载成功（url、resultCode）、
 * 成功后的数据（dataMap）、出错（url、错误信息）。
 */
public interface CtDataEvt {
    public void onDataLoadBegin(String url, CtUrlDataLoader loader);

    public void onDataLoaded(String url, String result, CtUrlDataLoader loader);

    public void onDataLoadEnd(Map<String, Object> dataMap, CtUrlDataLoader loader);

    public void onDataLoadError(String url, String result, CtUrlDataLoader loader);
}
