/*
 * Holds the parsed result block shared by the response subclasses.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean;

public class BaseResponse {
    public Result result;

}
