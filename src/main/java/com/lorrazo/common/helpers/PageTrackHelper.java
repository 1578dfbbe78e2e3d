package com.lorrazo.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Page and event tracking kept in the app: each page's time on screen and each event are written
 * to the log (tag "PageTrack"); no analytics service is used.
 */
public class PageTrackHelper {
    private static final String LOG_TAG = "PageTrack";
    private static final Map<String, Long> resumedAt = new HashMap<String, Long>();

    public static void onPageResume(Activity act) {
        if (act == null) return;
        String page = act.getClass().getSimpleName();
        resumedAt.put(page, System.currentTimeMillis());
        Log.d(LOG_TAG, "page start: " + page);
    }

    public static void onPagePause(Activity act) {
        if (act == null) return;
        String page = act.getClass().getSimpleName();
        Long start = resumedAt.remove(page);
        Log.d(LOG_TAG, "page end: " + page + (start == null ? "" : ", " + (System.currentTimeMillis() - start) + " ms"));
    }

    public static void trackEvent(Context ctx, String event, String label, int count) {
        Log.d(LOG_TAG, "event: " + event + " [" + label + "] x" + count);
    }
}
