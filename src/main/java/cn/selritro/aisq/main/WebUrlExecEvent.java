package cn.selritro.aisq.main;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * WebToAppActivity's URL handler: it handles none itself, so each URL goes on to the app
 * (UserApp.gotoUrl).
 */
public class WebUrlExecEvent implements CtActEnvHelper.OnCtViewUrlExecEvent {
	private final Activity activity;

	public WebUrlExecEvent(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean doExecUrl(Activity act, View view, String url) {
		return false;
	}
}
