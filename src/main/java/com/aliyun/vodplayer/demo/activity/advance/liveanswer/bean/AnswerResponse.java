/*
 * Builds an answer response from JSON by parsing the result and data sub-objects separately. A
 * null input gives null, and each part is null when its own parser receives null.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class AnswerResponse extends BaseResponse {
    public AnswerInfo data;

    public static AnswerResponse getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        AnswerResponse response = new AnswerResponse();
        response.result = Result.getFromJson(JsonUtil.getJSONObject(json, "result"));
        response.data = AnswerInfo.getFromJson(JsonUtil.getJSONObject(json, "data"));

        return response;
    }
}
