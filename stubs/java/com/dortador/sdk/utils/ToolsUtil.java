package com.dortador.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dortador.sdk.Consts;
import com.dortador.sdk.HttpRespListener;
import com.dortador.sdk.result.BaseResult;

/**
 * Stand-in for the door SDK's tools (com.dortador.sdk, outside this program). getToken asks the door
 * maker's service for a door token in the real SDK; that service is outside reach, so the stand-in
 * answers from what it is given: all three values present → a token made of them, else a failure.
 * The answer comes on the main thread, as a reply would.
 */
public class ToolsUtil {

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void getToken(Context context, final String key, final String userName, final String appId,
			Object callback, final HttpRespListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) return;
				if (isEmpty(key) || isEmpty(userName) || isEmpty(appId))
					listener.onFail(Consts.NOT_BACKCALL, "参数不能为空");
				else
					listener.onSuccess(Consts.NOT_BACKCALL, new BaseResult(0, "ok", key + ":" + userName + ":" + appId));
			}
		});
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
