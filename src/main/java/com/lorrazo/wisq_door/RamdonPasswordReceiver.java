/*
 * Handles two SDK broadcasts. A random-code broadcast carries a temporary password and its
 * deadline, which are copied into a new RamdonPasswordActivity. A token-fail broadcast whose error
 * message equals the re-fetch text starts a server request. When that request ends, the returned
 * device serial, door data and key serial are passed to ToolsUtil.getToken with the broadcast's
 * callback code.
 */
package com.lorrazo.wisq_door;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Map;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataEvt;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.dortador.sdk.Consts;
import com.dortador.sdk.utils.ToolsUtil;

public class RamdonPasswordReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (Consts.DORTADOR_RANDOM_CODE_ACTION.equals(intent.getAction())) {// 临时密码
			String password = intent.getStringExtra(Consts.DORTADOR_RANDOM_PASSWORD);
			// A missing deadline extra defaults to 0.
			long passwordDeadline = intent.getLongExtra(Consts.DORTADOR_RANDOM_PASSWORD_DEADLINE, 0);
			Intent it = new Intent(context, RamdonPasswordActivity.class);
			it.putExtra(Consts.DORTADOR_RANDOM_PASSWORD, password);
			it.putExtra(Consts.DORTADOR_RANDOM_PASSWORD_DEADLINE, passwordDeadline);
			// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity, so
			// startActivity would fail without it.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(it);
		}else if(Consts.DORTADOR_TOKEN_FAIL_ACTION.equals(intent.getAction())){ //token失效重新获取token
			// Final so the anonymous loader callback can hand it to GetTokenClassListener;
			// defaults to 0 when the extra is absent.
			final int callbackCode = intent.getIntExtra(Consts.DORTADOR_CALLBACK_CODE, 0);
			String errorMsg = intent.getStringExtra(Consts.DORTADOR_ERROR_MSG);
			if(Consts.AGAIN_GET_TOKEN_ERROR_MSG.equals(errorMsg)){
				CtUrlDataLoader userVLoader = new CtUrlDataLoader();
				userVLoader.setCtDataEvt(new CtDataEvt() {

					@Override
					public void onDataLoadError(String url, String result, CtUrlDataLoader loader) {
						
					}
					
					@Override
					public void onDataLoaded(String url, String result, CtUrlDataLoader loader) {
						
					}
					
					@Override
					public void onDataLoadEnd(Map<String, Object> dataMap, CtUrlDataLoader loader) {
						String error_no = (String)dataMap.get("error_no");
						// error_no has to be a numeric string for parseInt; a value equal to
						// TONEK_FAIL_ERROR_CODE shows a re-login toast and skips the token
						// request.
						if(Consts.TONEK_FAIL_ERROR_CODE == Integer.parseInt(error_no)){
							ToolsUtil.toast(context,"登录信息失效，请重新登录！！！");
							return;
						}
						
						String deviceSn = (String)dataMap.get(("device_sn"));
						String openDoorData = (String)dataMap.get("openDoorData");
						String keyDateSn = (String) dataMap.get("keyDateSn");
						// All three values must be non-empty; if any is missing, no token request
						// is made and nothing is shown.
						if(!TextUtils.isEmpty(deviceSn) && !TextUtils.isEmpty(openDoorData) && !TextUtils.isEmpty(keyDateSn)){
							ToolsUtil.getToken(context, deviceSn, openDoorData, keyDateSn, null, new GetTokenClassListener(context, callbackCode));
						}
					}
					
					@Override
					public void onDataLoadBegin(String url, CtUrlDataLoader loader) {
						
					}
				});
				userVLoader.custDataUrl = new StringBuilder(String.valueOf(UserApp.getBaseUrl())).append("asq_getdoortoken.nx?xxxx")
						.toString();
				// The loader shows a progress message while the request runs.
				userVLoader.showProgress = true;
				userVLoader.loadingMessage = "正在验证用户信息...";
				userVLoader.cacheExpireTm = 0;
				userVLoader.needVerifyCode = true;
				userVLoader.init(context, 1);
				userVLoader.refreshData();
			}
		
		}
	}

}
