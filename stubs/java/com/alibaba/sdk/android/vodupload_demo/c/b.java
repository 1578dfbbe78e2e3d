// Stand-in for the VOD upload demo's network watcher (com.alibaba.sdk.android.vodupload_demo.c.b):
// reports to its listener when the network comes back (a) or goes away (a()).
package com.alibaba.sdk.android.vodupload_demo.c;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class b {
    public interface b_2 {
        void a(boolean missAllPermission);
        void a();
    }

    private final Activity activity;
    private b_2 listener;

    public b(Activity activity) {
        this.activity = activity;
    }

    public void a(b_2 l) {
        listener = l;
    }

    /** Starts watching the connectivity broadcasts. */
    public void a() {
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (listener == null) return;
                if (info != null && info.isConnected()) listener.a(false);
                else listener.a();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
