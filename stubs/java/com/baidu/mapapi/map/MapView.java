package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the Baidu map SDK's map view (the SDK is not served): a plain view group that
 * draws no map; its BaiduMap keeps the map's state. A short tap that does not move is handed to
 * the map as a marker tap; other touches go on to the usual click and long-click handling.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map;
    private float downX, downY;
    private long downTime;
    private boolean moved;

    public MapView(Context context) {
        super(context);
        map = new BaiduMap(this);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
    }

    public final BaiduMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) moved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout())
                    map.onTap(event.getX(), event.getY());
                break;
        }
        super.onTouchEvent(event);
        return true;
    }
}
