package com.lorrazo.wisq_door;

import android.content.Context;

import com.dortador.sdk.Consts;
import com.dortador.sdk.HttpRespListener;
import com.dortador.sdk.result.BaseResult;
import com.dortador.sdk.utils.ToolsUtil;

/**
 * Answers a door token request: the failure's message, or that the token came, is shown on the
 * screen (or context) that asked, which keeps its callback code (Consts: none, open lock, password).
 */
public class GetTokenClassListener implements HttpRespListener {
	private final Context context;
	private final int callbackCode;

	public GetTokenClassListener(MainActivity activity) {
		this(activity, Consts.NOT_BACKCALL);
	}

	public GetTokenClassListener(Context context, int callbackCode) {
		this.context = context;
		this.callbackCode = callbackCode;
	}

	@Override
	public void onFail(int callBackCode, String errorMsg) {
		ToolsUtil.toast(context, errorMsg);
	}

	@Override
	public void onSuccess(int callBackCode, BaseResult result) {
		ToolsUtil.toast(context, "获取token成功");
	}
}
