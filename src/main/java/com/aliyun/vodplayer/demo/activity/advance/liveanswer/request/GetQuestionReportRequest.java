/*
 * Requests the report for one question of a live quiz by posting a GetQuestionReportParam as JSON,
 * and passes the parsed question data to the listener. runInBackground serializes the stored
 * parameter with Gson, posts it to the getQuestionReport endpoint, and parses the reply through
 * QuestionResponse.getFromJson, the same parser GetQuestionRequest uses. A reply succeeds only
 * when it parses, has non-null data and a result, and that result's code matches "Success"
 * ignoring case.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.request;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.QuestionResponse;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.Result;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetQuestionReportRequest extends BaseRequest {
    private static final String TAG = GetQuestionReportRequest.class.getSimpleName();

    /**
     * Assigned in the constructor and never reassigned; Gson reads its current field values each
     * time runInBackground runs.
     */
    private GetQuestionReportParam getQuestionReportParam;

    public GetQuestionReportRequest(Context context, GetQuestionReportParam getQuestionReportParam, OnRequestListener onRequestListener) {
        super(context, onRequestListener);

        this.getQuestionReportParam = getQuestionReportParam;
    }

    @Override
    public void runInBackground() {
        try {
            Gson gson = new Gson();
            String data = gson.toJson(getQuestionReportParam);

            VcPlayerLog.d(TAG, "GetQuestionReportRequest url = http://203.0.113.10/mgr/getQuestionReport , data = " + data);
            String response = HttpClientUtil.doPost("http://203.0.113.10/mgr/getQuestionReport", data);

            VcPlayerLog.d(TAG, "GetQuestionReportRequest response : " + response);
            // TextUtils.isEmpty covers both a null and an empty reply, and either one stops here
            // as a data error.
            if (TextUtils.isEmpty(response)) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
                return;
            }

            JSONObject jsonObject = new JSONObject(response);
            QuestionResponse questionResponse = QuestionResponse.getFromJson(jsonObject);

            // Both a null parse result and a parsed reply without data end as the same data error,
            // and the result object is never consulted in that case.
            if (questionResponse == null || questionResponse.data == null) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
                return;
            }

            Result result = questionResponse.result;
            if (result != null) {
                // Matching ignores case, so "SUCCESS" also succeeds and hands
                // questionResponse.data to the listener; any other code forwards result.message.
                if (result.code.equalsIgnoreCase("Success")) {
                    sendSuccessResult(questionResponse.data, "");
                } else {
                    sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(), result.message, "");
                }
            } else {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
            }
        } catch (JSONException e) {
            // Reached when the body is not valid JSON; JSONException is caught before Exception
            // because it is its subclass.
            VcPlayerLog.e(TAG, "e : " + e.getMessage());
            sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");

        } catch (Exception e) {
            // All remaining exceptions, including any raised during the POST, map to
            // ALIVC_ERR_NO_NETWORK.
            VcPlayerLog.e(TAG, "e : " + e.getMessage());
            sendFailResult(AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(),
                    AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getDescription(mContextWeak.get()), "");
        }
    }

    @Override
    public void stopInner() {

    }

    /**
     * Both fields go into the body, for example liveId "L1" and questionId "Q7" give
     * {"liveId":"L1","questionId":"Q7"}; a null field is left out.
     */
    public static class GetQuestionReportParam {
        public String liveId;
        public String questionId;
    }
}
