// Stand-in for the Aliyun player UI kit's NetWatchdog: watches connectivity broadcasts and reports
// Wi-Fi to mobile, mobile to Wi-Fi and disconnection to its listener.
package com.aliyun.vodplayerview.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWatchdog {
    public interface NetChangeListener {
        void onWifiTo4G();
        void on4GToWifi();
        void onNetDisconnected();
    }

    private final Context context;
    private NetChangeListener listener;
    private boolean watching;
    private int lastType = -2;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            int type = info != null && info.isConnected() ? info.getType() : -1;
            if (listener != null && type != lastType) {
                if (type == -1) listener.onNetDisconnected();
                else if (type == ConnectivityManager.TYPE_MOBILE && lastType == ConnectivityManager.TYPE_WIFI) listener.onWifiTo4G();
                else if (type == ConnectivityManager.TYPE_WIFI && lastType == ConnectivityManager.TYPE_MOBILE) listener.on4GToWifi();
            }
            lastType = type;
        }
    };

    public NetWatchdog(Context context) { this.context = context.getApplicationContext(); }

    public void setNetChangeListener(NetChangeListener l) { listener = l; }

    public void startWatch() {
        if (watching) return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        lastType = info != null && info.isConnected() ? info.getType() : -1;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        watching = true;
    }

    public void stopWatch() {
        if (!watching) return;
        context.unregisterReceiver(receiver);
        watching = false;
    }
}
