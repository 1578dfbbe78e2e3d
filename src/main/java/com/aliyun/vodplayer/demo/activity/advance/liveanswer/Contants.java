/*
 * Holds shared colors, intent extra keys and mutable global settings for the live quiz screens,
 * plus a helper that derives an id from the stream address.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer;

import android.graphics.Color;

public class Contants {
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_RED = Color.parseColor("#E23535");
    public static final int COLOR_YELLOW = Color.parseColor("#F8CD02");
    public static final int COLOR_DARK_GRAY = Color.parseColor("#E1E1E2");
    public static final int COLOR_GRAY = Color.parseColor("#DCDDDC");

    public static final String ROOM_HOST = "http://203.0.113.10";
    public static final String INTENT_KEY_WORKNO = "workNo";
    public static final String INTENT_KEY_LIVE_URL = "live_url";
    public static final String INTENT_KEY_SURVIVOR = "survivor";
    /**
     * Mutable and shared. getLiveId reads it on every call, so changing it changes the derived id.
     */
    public static String LIVE_URL = "http://stream.example/sei/7700.flv";
    public static boolean SERVIOR = false;
    public static String USER_ID = "";

    public static String getLiveId(){
        String liveId;
        liveId = LIVE_URL.trim();
        int sign = liveId.indexOf("//");
        liveId = liveId.substring(sign + 2);
        if (liveId.endsWith(".flv")) {
            liveId = liveId.substring(0, liveId.length() - 4);
        }
        return liveId;
    }
}
