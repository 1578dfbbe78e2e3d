/*
 * Parses the remaining-player count from JSON into userCount; a null object gives null rather than
 * an instance holding zero.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class UserCountInfo {
    /**
     * 剩余人数
     */
    public int userCount;

    public static UserCountInfo getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        UserCountInfo userCountInfo = new UserCountInfo();
        userCountInfo.userCount = JsonUtil.getInt(json, "userCount");

        return userCountInfo;
    }
}
