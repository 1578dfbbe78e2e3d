/*
 * Builds a user-status response from JSON by parsing the result block and the survivor data
 * separately. Null input gives null, and either part is null when its sub-object is null.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class UserStatusResponse extends BaseResponse {
    public UserStatusInfo data;

    public static UserStatusResponse getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        UserStatusResponse userStatusResponse = new UserStatusResponse();
        userStatusResponse.result = Result.getFromJson(JsonUtil.getJSONObject(json, "result"));
        userStatusResponse.data = UserStatusInfo.getFromJson(JsonUtil.getJSONObject(json, "data"));

        return userStatusResponse;
    }
}
