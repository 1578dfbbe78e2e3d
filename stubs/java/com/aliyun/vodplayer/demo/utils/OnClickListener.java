// Stand-in for the Aliyun player demo's click listener: isDoubleClick() is true for a tap within
// 500 ms of the one before on the same listener.
package com.aliyun.vodplayer.demo.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class OnClickListener implements View.OnClickListener {
    private long lastClick = -1000;

    public boolean isDoubleClick() {
        long now = SystemClock.uptimeMillis();
        boolean dbl = now - lastClick < 500;
        lastClick = now;
        return dbl;
    }
}
