/*
 * Parses the enter reply, which carries only the result block. Null JSON gives null, and a null
 * result sub-object leaves result null.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 进入 答题 响应数据
 */
public class EnterResponse extends BaseResponse {

    public static EnterResponse getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        EnterResponse enterResponse = new EnterResponse();
        enterResponse.result = Result.getFromJson(JsonUtil.getJSONObject(json, "result"));

        return enterResponse;
    }
}
