/*
 * Builds a user-count response from JSON by parsing the result block and the count data
 * separately. Null input gives null, and either part may be null.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class UserCountResponse extends BaseResponse {
    public UserCountInfo data;

    public static UserCountResponse getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        UserCountResponse userCountResponse = new UserCountResponse();
        userCountResponse.result = Result.getFromJson(JsonUtil.getJSONObject(json, "result"));
        userCountResponse.data = UserCountInfo.getFromJson(JsonUtil.getJSONObject(json, "data"));

        return userCountResponse;
    }
}
