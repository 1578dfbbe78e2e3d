package com.lorrazo.sq_common.helper;

import com.lorrazo.ba.app.UserApp;

/**
 * Tells a screen whether data it shows has changed since it loaded: a stamp is the app's data
 * update counters (UserApp.incDataUpdateCounter) of the given names.
 */
public class DataRefreshHelper {

    public static String getRefreshStamp(String[] dataNames) {
        StringBuilder sb = new StringBuilder();
        for (String name : dataNames)
            sb.append(name).append('=').append(UserApp.getInstance().getDataUpdateCounter(name)).append(';');
        return sb.toString();
    }

    /** True when a counter of dataNames has moved since stamp was taken. */
    public static boolean isRefreshNeeded(String stamp, String[] dataNames) {
        return !getRefreshStamp(dataNames).equals(stamp);
    }
}
