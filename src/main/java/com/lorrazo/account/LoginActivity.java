/*
 * Base class for login screens, working both as the form handler and through LoginUrlParser as the
 * app-URL entry. onCreate calls the subclass's initView before createCtTagUI. The intent extras
 * carry the opening URL's parameters, which onLoginSuccess reads after the login. Registration
 * results come back through onActivityResult under REQUEST_REGISTER. LoginUrlParser opens
 * whichever class loginActivityClass holds, so that field has to be set before a login URL is
 * followed.
 */
package com.lorrazo.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.login.LoginDataLoader;
import com.lorrazo.ba.login.LogoutHelper;

/**
 * Base login screen, opened by app://login/[?returnurl=URL][&needBroadcast=1] (LoginUrlParser) as
 * loginActivityClass with the URL's parameters as extras. Subclasses set the layout in initView; its
 * ct views "username" and "password" are read by cmd://login/, and cmd://register/ opens
 * RegisterActivity.registerActivityClass, whose RESULT_OK data (username, password) fills them in.
 * After a login the screen sends the LOGIN_SUCCESS broadcast if needBroadcast=1, finishes and goes
 * to returnurl if there is one.
 */
public abstract class LoginActivity extends Activity implements CtActEnvHelper.OnCtViewUrlExecEvent {
	/**
	 * Static, so one login screen class is shared by the whole process.
	 */
	public static Class<?> loginActivityClass;
	protected static final int REQUEST_REGISTER = 10038;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		CtActEnvHelper.createCtTagUI(this, null, this);
	}

	protected abstract void initView();

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		if (url.startsWith("cmd://login/")) {
			String user = CtActEnvHelper.getCtViewValue(this, "username");
			String pwd = CtActEnvHelper.getCtViewValue(this, "password");
			// The user name is checked and passed on trimmed. The password is only checked for
			// being empty, so spaces in it are kept.
			if (user == null || user.trim().length() == 0) {
				UserApp.showShortToast(this, "请输入用户名");
			} else if (pwd == null || pwd.length() == 0) {
				UserApp.showShortToast(this, "请输入密码");
			} else {
				doLogin(user.trim(), pwd, true);
			}
			// Returns true even when the check fails, so the URL is not passed on to other
			// handlers.
			return true;
		} else if (url.startsWith("cmd://register/")) {
			Intent i = new Intent(this, RegisterActivity.registerActivityClass);
			// returnurl is passed to the register screen as well.
			i.putExtra("returnurl", getIntent().getStringExtra("returnurl"));
			startActivityForResult(i, REQUEST_REGISTER);
			return true;
		}
		return false;
	}

	protected void doLogin(String user, String pwd, boolean savePwd) {
		// Any loaded reply counts as a successful login. An error only shows its message and
		// leaves the screen open.
		LoginDataLoader.start(this, user, pwd, null, savePwd, new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showShortToast(LoginActivity.this, msg);
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				onLoginSuccess();
			}
		});
	}

	protected void onLoginSuccess() {
		if ("1".equals(getIntent().getStringExtra("needBroadcast"))) sendBroadcast(new Intent("LOGIN_SUCCESS"));
		String returnUrl = getIntent().getStringExtra("returnurl");
		// The result is set before finish so the caller sees RESULT_OK. returnurl is read first
		// and followed from this context after finishing.
		setResult(RESULT_OK);
		finish();
		if (returnUrl != null && returnUrl.length() > 0) UserApp.gotoUrl(this, null, returnUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful registration that returns data fills the fields. A cancel leaves them
		// as the user typed them.
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
			CtActEnvHelper.setViewValue(this, "username", data.getStringExtra("username"));
			CtActEnvHelper.setViewValue(this, "password", data.getStringExtra("password"));
		}
	}

	/** app://login/ opens loginActivityClass; app://logout/ logs out through LogoutHelper and reports the result to the caller's onCtUrlResult. */
	public static class LoginUrlParser implements AppUrlParserIntf {
		@Override
		public boolean isMyUrl(String url) {
			// Both prefixes are matched after trimming, so leading spaces in the URL are accepted.
			return url.trim().startsWith("app://login/") || url.trim().startsWith("app://logout/");
		}

		@Override
		public boolean gotoUrl(final Context context, final String url) {
			if (!isMyUrl(url)) return false;
			// Logout opens no screen. Its result "1" is reported for the URL once LogoutHelper
			// calls back.
			if (url.trim().startsWith("app://logout/")) {
				LogoutHelper.start(context, false, new LogoutHelper.LogoutCallback() {
					@Override
					public void afterLogout() {
						AppUrlManager.returnURLResultData(context, null, url, "app://logout/", "1");
					}
				});
				return true;
			}
			Intent i = new Intent(context, loginActivityClass);
			// The URL's query parameters become extras, which is how returnurl and needBroadcast
			// reach onLoginSuccess.
			AppUrlManager.putUrlParamToIntent(url, i);
			// An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			return true;
		}

		@Override
		public String getParserName() {
			return "LoginUrlParser";
		}

		@Override
		public String getDescribe() {
			return "登录注销URL";
		}

		@Override
		public String getUrlProtocol() {
			// Only the login prefix is given as the protocol, although isMyUrl also accepts logout
			// URLs.
			return "app://login/";
		}

		@Override
		public String getSampleUrl() {
			return "app://login/?returnurl=";
		}
	}
}
