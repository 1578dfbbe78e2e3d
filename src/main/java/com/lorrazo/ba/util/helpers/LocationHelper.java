/*
 * Base for one location request: startLocating stores the caller's context, listener and progress
 * flag and clears cancelled, while subclasses do the locating and implement stopLocating and
 * cancel. Results go to LocationListener, where only onLocated must be overridden. implClass and
 * running are static, so every instance shares them.
 */
package com.lorrazo.ba.util.helpers;

import android.content.Context;

/**
 * 定位的基类；具体实现类（如地图库的 NmapLocationFinder）登记在 implClass，
 * 由 UserApp.createHelper() 创建
 */
public abstract class LocationHelper {
    /** 实现定位的类 **/
    public static Class implClass;
    /** 是否有定位正在进行 **/
    public static boolean running;

    /** 调用者的Context **/
    public Context context;
    public LocationListener listener;
    public boolean showProgress;
    public boolean cancelled;
    /** 超时（毫秒），不大于0时不超时 **/
    public long timeoutMillis = 30000;
    /** 还可以接受的定位结果个数 **/
    public int remainingFixes = 1;
    /** 0-只取坐标，1-同时取地址，2/3-显示名取不同的地址部分 **/
    public int addrMode;
    /** 0-不转换坐标，1-通用偏移，其他-GPS偏移 **/
    public int coordType;

    public void startLocating(Context context, LocationListener listener, boolean showProgress) {
        this.context = context;
        this.listener = listener;
        this.showProgress = showProgress;
        this.cancelled = false;
        // A count of zero or less is reset to 1, so each start accepts at least one result.
        if (remainingFixes <= 0) remainingFixes = 1;
    }

    public abstract void stopLocating();

    public abstract boolean cancel();

    public static abstract class LocationListener {
        public abstract void onLocated(double longitude, double latitude, String name, String address);

        public void onError(String msg) {
        }

        public void onCancel() {
        }
    }
}
