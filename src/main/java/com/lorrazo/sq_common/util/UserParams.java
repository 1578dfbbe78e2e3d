/*
 * Builds a query of the user key plus the update counter for each named parameter; removeParams
 * bumps those counters, so a query built earlier stops matching a fresh one.
 */
package com.lorrazo.sq_common.util;

import com.lorrazo.ba.app.UserApp;

/**
 * 用户参数，提供参数组合查询参数接口
 */
public class UserParams {

    public static String buildQuery(String... params) {
        StringBuffer result = new StringBuffer();
        result.append("UID=" + UserApp.getInstance().getUserIdKey());
        for (String param : params) {
            result.append("&" + param + "=" + UserApp.getInstance().getDataUpdateCounter(param));
        }
        return result.toString();
    }

    public static void removeParams(String... params) {
        for (String param : params) {
            UserApp.getInstance().incDataUpdateCounter(param);
        }
    }

    /**
     * A null origin always counts as changed.
     */
    public static boolean paramsChanged(String origin, String... params) {
        String now = UserParams.buildQuery(params);
        return origin == null || !origin.equals(now);
    }


}
