package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.lorrazo.ba.app.UserApp;

import java.util.Map;

/**
 * 各功能库的加载器基类。UserApp 启动时扫描本包找到所有子类并各建一个实例，
 * 然后在app和activity的各个事件中调用下面的钩子；这里的钩子都不做任何事。
 */
public class AppLibLoader {
    public UserApp theApp = UserApp.getInstance();

    public void onAppInit() {
    }

    public void onAppStart() {
    }

    public void onAppExit() {
    }

    public void doHandleMessage(Message msg) {
    }

    public void onActResume(Activity act) {
    }

    public void onActPause(Activity act) {
    }

    public void onActStop(Activity act) {
    }

    public void onAppEvent(Context ctx, String eventName, String eventParam, int eventType) {
    }

    public void onAppError(String errMsg) {
    }

    /** 返回处理后的url；返回null时不再继续打开该url **/
    public String onAppURLCall(Context ctx, View srcView, String url) {
        return url;
    }

    /** 返回true表示已经处理了分享 **/
    public boolean onAppShareInfo(Context ctx, String title, String text, Object img) {
        return false;
    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
    }

    public void beforeUserLogout() {
    }

    public void afterUserLogout() {
    }

    public void afterUserLogin(boolean autoLogin) {
    }

    public void onPushMessageReceived(int pushType, String pushConf, Map<String, Object> pushInfo) {
    }

    /** 返回非null表示已处理该命令 **/
    public String callCustCmd(Context ctx, String cmd, String paramSrc, String params) {
        return null;
    }

    /** 返回非null时作为该网络请求的结果 **/
    public Object beforeNetReq(String urlText, String paramsText, Map<String, Object> params, boolean byCtx) {
        return null;
    }

    public void afterNetReq(String urlText, String paramsText, Map<String, Object> params, Object result, Object loadedData) {
    }
}
