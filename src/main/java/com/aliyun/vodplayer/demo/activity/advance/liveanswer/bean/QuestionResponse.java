/*
 * Builds a question response from JSON by parsing the result block and the question data
 * separately. Null input gives null, and either part is null when its sub-object parses to null.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class QuestionResponse extends BaseResponse {
    public QuestionInfo data;

    public static QuestionResponse getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        QuestionResponse questionResponse = new QuestionResponse();
        questionResponse.result = Result.getFromJson(JsonUtil.getJSONObject(json, "result"));
        questionResponse.data = QuestionInfo.getFromJson(JsonUtil.getJSONObject(json, "data"));

        return questionResponse;
    }
}
