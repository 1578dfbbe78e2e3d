package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;

/**
 * Activity showing the layout named by the intent extra "layout" (route act://ct/), its ct views
 * bound by CtActEnvHelper. Clicked view URLs go to doExecUrl first, then to UserApp.gotoUrl.
 */
public class CtActivity extends Activity {
	protected CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View view, String url) {
			return CtActivity.this.doExecUrl(view, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layoutId = AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + getIntent().getStringExtra("layout"));
		if (layoutId > 0) setContentView(layoutId);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
	}

	/** Hook for the URLs of clicked ct views; true when handled. */
	public boolean doExecUrl(View view, String url) {
		return false;
	}

	public String getViewValue(String ctName) {
		return CtActEnvHelper.getCtViewValue(this, ctName);
	}

	public void setViewValue(String ctName, String value) {
		CtActEnvHelper.setViewValue(this, ctName, value);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserApp.getInstance().onActResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UserApp.getInstance().onActPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		UserApp.getInstance().onActStop(this);
	}
}
