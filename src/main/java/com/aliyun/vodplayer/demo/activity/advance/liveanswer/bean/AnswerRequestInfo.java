package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

/**
 * 玩家选择的答案信息
 */
public class AnswerRequestInfo {
    /**
     * 答题选中的答案ID
     */
    public String answerId;

    /**
     * 答题的题目ID
     */
    public String questionId;
}
