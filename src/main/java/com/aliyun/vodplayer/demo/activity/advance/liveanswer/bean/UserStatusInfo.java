/*
 * Parses the isSurvivor flag from JSON into an instance; a null object gives null.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class UserStatusInfo {
    public boolean isSurvivor;

    public static UserStatusInfo getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        UserStatusInfo userStatusInfo = new UserStatusInfo();
        userStatusInfo.isSurvivor = JsonUtil.getBoolean(json, "isSurvivor");

        return userStatusInfo;
    }
}
