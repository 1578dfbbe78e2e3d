/*
 * Parses the code and message strings of a reply's result block from JSON. A null object returns
 * null, so responses can tell that the block is missing.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class Result {
    /**
     * 业务码
     */
    public String code;

    /**
     * 业务消息
     */
    public String message;

    public static Result getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        Result result = new Result();
        result.code = JsonUtil.getString(json, "code");
        result.message = JsonUtil.getString(json, "message");

        return result;
    }
}
