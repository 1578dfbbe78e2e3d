/*
 * Parses the answer check from JSON into isCorrect; a null object yields null rather than an
 * instance.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class AnswerInfo {

    /**
     * 是否答对
     */
    public boolean isCorrect;

    public static AnswerInfo getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        AnswerInfo answerInfo = new AnswerInfo();
        answerInfo.isCorrect = JsonUtil.getBoolean(json, "isCorrect");

        return answerInfo;
    }
}
