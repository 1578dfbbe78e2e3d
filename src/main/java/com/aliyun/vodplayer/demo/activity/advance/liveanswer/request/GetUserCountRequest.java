/*
 * Asks the server for the user count of a live quiz by posting a UserCountParam as JSON and hands
 * the parsed count data to the listener. runInBackground serializes the stored parameter with
 * Gson, posts it, and parses the reply with UserCountResponse.getFromJson. Data is forwarded only
 * when the reply parses, carries data and a result, and the result code matches "Success" ignoring
 * case. Empty or malformed replies, server rejections, and other exceptions each map to a
 * different sendFailResult code.
 */
package com.aliyun.vodplayer.demo.activity.advance.liveanswer.request;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.Result;
import com.aliyun.vodplayer.demo.activity.advance.liveanswer.bean.UserCountResponse;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserCountRequest extends BaseRequest {
    private static final String TAG = GetUserCountRequest.class.getSimpleName();

    /**
     * Stored by the constructor and read only when runInBackground serializes it.
     */
    private UserCountParam userCountParam;

    public GetUserCountRequest(Context context, UserCountParam userCountParam, OnRequestListener onRequestListener) {
        super(context, onRequestListener);

        this.userCountParam = userCountParam;
    }

    @Override
    public void runInBackground() {
        try {
            Gson gson = new Gson();
            // liveId "L1" with userId "U1" becomes {"liveId":"L1","userId":"U1"}; a null field is
            // dropped from the JSON.
            String data = gson.toJson(userCountParam);

            VcPlayerLog.d(TAG, "GetUserCountRequest url = http://203.0.113.10/app/getUserCount , data = " + data);
            String response = HttpClientUtil.doPost("http://203.0.113.10/app/getUserCount", data);

            VcPlayerLog.d(TAG, "GetUserCountRequest response : " + response);
            // TextUtils.isEmpty is true for null and for "", so both cases are reported as
            // ALIVC_ERR_DATA_ERROR.
            if (TextUtils.isEmpty(response)) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
                return;
            }

            JSONObject jsonObject = new JSONObject(response);
            UserCountResponse userCountResponse = UserCountResponse.getFromJson(jsonObject);

            // A missing data object fails here even if the result says success, because this check
            // runs first.
            if (userCountResponse == null || userCountResponse.data == null){
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
                return;
            }

            Result result = userCountResponse.result;
            if (result != null) {
                // Case is ignored in the comparison; a mismatch reports ALIVC_ERR_REQUEST_ERROR
                // with the server's message instead of a looked-up description.
                if (result.code.equalsIgnoreCase("Success")) {
                    sendSuccessResult(userCountResponse.data, "");
                } else {
                    sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(), result.message, "");
                }
            } else {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                        AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");
            }
        } catch (JSONException e) {
            // Malformed JSON ends here as a data error; this catch has to precede the general one
            // because JSONException extends Exception.
            VcPlayerLog.e(TAG, "e : " + e.getMessage());
            sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
                    AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(mContextWeak.get()), "");

        } catch (Exception e) {
            // Any other exception, such as one raised while posting, is reported as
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
     * Its public fields become the JSON keys liveId and userId in the request body.
     */
    public static class UserCountParam {
        public String liveId;
        public String userId;
    }
}
