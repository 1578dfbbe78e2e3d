package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.Map;

/**
 * Base register screen, opened by LoginActivity as registerActivityClass. Subclasses set the layout
 * in initView (ct views "phone" and "yzm" are checked by validateInput), handle the URLs of its ct
 * views in doExecUrl, send the SMS code and the registration, and return the new credentials with
 * finishWithCredentials.
 */
public abstract class RegisterActivity extends Activity implements CtActEnvHelper.OnCtViewUrlExecEvent {
	public static Class<?> registerActivityClass;
	/** Request and result codes of the registration, set by subclasses in initView. */
	protected int viewCreated, listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		CtActEnvHelper.createCtTagUI(this, null, this);
	}

	protected abstract void initView();

	/** URLs not handled here go on to UserApp.gotoUrl. */
	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		return false;
	}

	protected abstract String getSendCodeUrl();

	protected abstract void sendVerifyCode();

	protected abstract void showPopup(Map<String, Object> context);

	protected abstract String getRegisterUrl();

	protected abstract void submitRegister();

	protected abstract void finishWithCredentials(String username, String pwd);

	protected boolean isRequestAllowed() {
		if (NetUtil.isNetworkConnected(this)) return true;
		showMessage("网络不可用，请检查网络连接");
		return false;
	}

	protected boolean validateInput() {
		String tel = CtActEnvHelper.getCtViewValue(this, "phone");
		if (tel == null || tel.trim().length() == 0) {
			showMessage("请输入手机号");
			return false;
		}
		String yzm = CtActEnvHelper.getCtViewValue(this, "yzm");
		if (yzm == null || yzm.trim().length() == 0) {
			showMessage("请输入验证码");
			return false;
		}
		return true;
	}

	protected void showMessage(String msg) {
		UserApp.showShortToast(this, msg);
	}
}
