/*
 * Turns a JSON array of options into an OptionInfo array of the same length. From each entry it
 * reads the id, description, correctness flag and pick count.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下行：单个选项信息
 */
public class OptionInfo {
    /**
     * 对应当前题目的选项ID
     */
    public String answerId;

    /**
     * 选项描述
     */
    public String answerDesc;

    /**
     * 是否为正确答案
     */
    public boolean isCorrect;

    /**
     * 选择当前选项的人数
     */
    public int userNumber;

    /**
     * A null array gives null, and an empty array gives an empty array.
     */
    public static OptionInfo[] getFromArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        int optionCount = jsonArray.length();
        OptionInfo[] optionInfos = new OptionInfo[optionCount];
        for (int i = 0; i < optionCount; i++) {
            JSONObject jsonObject = JsonUtil.getJSONObjectAt(jsonArray, i);
            // An entry that parses to null stays as a null element rather than shortening the
            // array, so callers may meet null options.
            optionInfos[i] = getFromJson(jsonObject);
        }

        return optionInfos;
    }

    private static OptionInfo getFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        OptionInfo optionInfo = new OptionInfo();
        optionInfo.answerId = JsonUtil.getString(jsonObject, "answerId");
        optionInfo.answerDesc = JsonUtil.getString(jsonObject, "answerDesc");
        optionInfo.isCorrect = JsonUtil.getBoolean(jsonObject, "isCorrect");
        optionInfo.userNumber = JsonUtil.getInt(jsonObject, "userNumber");

        return optionInfo;
    }
}
