/*
 * Logs the user out: builds a signed logout URL, sends it as a JSON request on an AsyncTask and
 * handles the result on the UI thread. logout stores the context, mode and callback in fields that
 * onLogoutResult reads later, so each instance serves one logout. Non-silent mode shows a blocking
 * spinner whose Back key kills the pending connection.
 */
package com.lorrazo.ba.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

public class LogoutHelper {
	public static interface LogoutCallback {
		public void afterLogout();
	}
	public static Class<?> selfClass = LogoutHelper.class;
	class LogoutTask extends AsyncTask<String, Integer, Object>{
		private LogoutHelper owner;
		LogoutTask() {
			owner = LogoutHelper.this;
		}
		/**
		 * Any Throwable, including errors, is returned as the result, so onPostExecute treats
		 * failure as an ordinary value.
		 */
		private Object doRequest(String...params) {
			try {
				return owner.sendLogoutRequest(params[0]);
			} catch (Throwable e) {
				return e;
			}
		}
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread; progressDialog is null in silent mode or once the dialog has
			// been dismissed.
			UserApp.dismissDialog(owner.progressDialog);
			owner.onLogoutResult(result);
		}
		@Override
		protected Object doInBackground(String... params) {
			return doRequest(params);
		}
	}
	private ProgressDialog progressDialog=null;
	private Context context;
	private String requestUrl;
	private boolean silent;
	private LogoutCallback callback;
	public void logout(Context ctx, boolean silent, LogoutCallback callback) {
		context = ctx!=null?ctx:(Context)UserApp.getInstance();
		this.callback = callback;
		this.silent = silent;
		if (!silent) {
			progressDialog = UserApp.createProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(UserApp.getStringResourceOrDefault("ba_logging_out", "正在注销..."));
			progressDialog.setCancelable(false);
			final LogoutHelper helper = this;
			DialogInterface.OnKeyListener keyLsr = new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						NetUtil.killConnections(helper.requestUrl);
						UserApp.dismissDialog(progressDialog);
						return true;
					}
					return false;
				}
			};
			progressDialog.setOnKeyListener(keyLsr);
			DialogInterface.OnDismissListener lsr = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog = null;
				}
				
			};
			progressDialog.setOnDismissListener(lsr);
			UserApp.showDialog(progressDialog);
		}
		// Assigned after the dialog is shown; the Back handler reads this field when the key is
		// pressed, not when the handler is created.
		requestUrl = this.buildLogoutUrl();
		UserApp.getInstance().beforeLogout();
		new LogoutTask().execute(requestUrl);
	}
	public void onLogoutResult(Object result) {
		// A cancelled request ends here without calling UserApp logout.
		if (UserApp.isCancelError(result)) return;
		// On failure nothing is reset and UserApp logout is not called; a toast is shown only when
		// not silent.
		if (result instanceof Throwable) {
			if (!silent) {
				UserApp.showShortToast(context, UserApp.formatStringResource("ba_logout_error","注销出错-%s",new Object[]{((Exception)result).getMessage()}));
			}
			return;
		} else {
			// A silent logout keeps the stored user defaults; the callback runs before UserApp
			// logout in both modes.
			if (silent) {
				if (callback != null) callback.afterLogout();
			} else {
				UserApp.getInstance().resetUserDefaults();
				UserApp.getInstance().saveUserInfo();
				if (callback != null) callback.afterLogout();
			}
		}
		UserApp.getInstance().logout();
	}
	public String buildLogoutUrl() {
		String url = UserApp.getServerUrl() + UserApp.logoutUrl
				+ "&addparam=P_CURVER:" + UserApp.getAppVersion()
				+ "&addparam=P_APPTYPE:" + UserApp.getAliasAppType()
				+ "&addparam=P_DEVID:"
				+ UserApp.getInstance().getDeviceId2()
				+ "&addparam=P_DEVINFO:"
				+ NetUtil.urlEncode(UserApp.getInstance().getDeviceModel());
		// tk adds the current time in milliseconds so each URL differs, and it is appended before
		// signing, so verifyCode covers it.
		url += "&tk=" + Long.toString(System.currentTimeMillis());
		String vurl = NetUtil.signUrl(url);
		vurl = url + "&verifyCode=" + vurl;
		vurl = UserApp.getInstance().toRawText(vurl);
		return vurl;
	}
	public Object sendLogoutRequest(String urlLink) {
		return UserApp.getInstance().requestJson(urlLink, null, 0L);
	}

	public static void start(Context ctx, boolean silent, LogoutCallback callback) {
		try {
			// Created through selfClass, so assigning a subclass there changes which helper start
			// uses; failures are only printed.
			LogoutHelper logoutHelper = (LogoutHelper) selfClass.newInstance();
			logoutHelper.logout(ctx, silent, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
