/*
 * Parses a question from JSON, including its option array through OptionInfo; a null object yields
 * null.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 下行：题目信息
 */
public class QuestionInfo {
    /**
     * 问题ID
     */
    public String questionId;

    /**
     * 问题的标题
     */
    public String questionTitle;

    /**
     * 该题目对应的选项列表
     */
    public OptionInfo[] options;

    /**
     * 该问题还有多少秒回答结束
     */
    public int remainSeconds = 10;

    /**
     * 已经答这个题目的人数
     */
    public int totalUserNumber;

    public static QuestionInfo getFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        QuestionInfo questionInfo = new QuestionInfo();
        questionInfo.questionId = JsonUtil.getString(json, "questionId");
        questionInfo.questionTitle = JsonUtil.getString(json, "questionTitle");
        questionInfo.options = OptionInfo.getFromArray(JsonUtil.getArray(json, "options"));
        // This overwrites the default of 10 whenever the question comes from JSON, so the default
        // applies only to instances built directly.
        questionInfo.remainSeconds = JsonUtil.getInt(json, "remainSeconds");
        questionInfo.totalUserNumber = JsonUtil.getInt(json, "totalUserNumber");

        return questionInfo;
    }
}
