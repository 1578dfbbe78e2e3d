/*
 * Tells the server that a user has entered a live quiz by posting an EnterParam as JSON, and
 * reduces the reply to a success or failure callback. runInBackground serializes the stored
 * parameter with Gson, posts it, parses the reply with EnterResponse.getFromJson, and then
 * inspects only its result object. On success it passes empty strings rather than response data,
 * so listeners learn only that the call succeeded.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.request;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.EnterResponse;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.Result;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnterRequest extends BaseRequest {
    private static final String TAG = AppEnterRequest.class.getSimpleName();

    /**
     * Set once in the constructor and read only by runInBackground; if it is null, Gson serializes
     * it as the literal text null.
     */
    private EnterParam enterParam;

    public AppEnterRequest(Context context, EnterParam enterParam, OnRequestListener onRequestListener) {
        super(context, onRequestListener);

        this.enterParam = enterParam;
    }

    @Override
    public void runInBackground() {
        try {
            Gson gson = new Gson();
            String data = gson.toJson(enterParam);

            VcPlayerLog.d(TAG, "AppEnterRequest url = http://203.0.113.10/app/enter , data = " + data);
            String response = HttpClientUtil.doPost("http://203.0.113.10/app/enter", data);

            VcPlayerLog.d(TAG, "AppEnterRequest response : " + response);
            // A null or "" reply from doPost is reported as a data error without attempting to
            // parse it.
            if (TextUtils.isEmpty(response)) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
                return;
            }

            JSONObject jsonObject = new JSONObject(response);
            EnterResponse enterResponse = EnterResponse.getFromJson(jsonObject);

            // Unlike the other requests in this package, this one needs no data field: a non-null
            // response with a matching result is enough.
            if (enterResponse == null) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
                return;
            }

            Result result = enterResponse.result;
            if (result != null) {
                if (result.code.equalsIgnoreCase("Success")) {
                    sendSuccessResult("", "");
                } else {
                    // A rejection from the server keeps its own message text. The other failures
                    // here use the description looked up from AliyunErrorCode with the stored
                    // context.
                    sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(), result.message, "");
                }
            } else {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
            }
        } catch (JSONException e) {
            // A malformed body makes the JSONObject constructor throw, and that is reported as a
            // data error rather than a network error.
            VcPlayerLog.e(TAG, "e : " + e.getMessage());
            sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");

        } catch (Exception e) {
            // Any other exception, such as one thrown from doPost, is reported as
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
     * Serialized field by field into the request body, so liveId "L1" and userId "U1" become
     * {"liveId":"L1","userId":"U1"}.
     */
    public static class EnterParam {
        // 直播id
        public String liveId;
        public String userId;
    }
}
