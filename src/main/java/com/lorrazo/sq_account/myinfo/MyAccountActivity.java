/*
 * Sets up the account screen: it sets the layout and lets the shared helper build its tagged
 * views, with an AccountUrlExecEvent for URL actions. It then titles the screen 我的账户 and looks up
 * the account_text view.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrazo.account.R;
import com.lorrazo.ba.ctact.CtActEnvHelper;

public class MyAccountActivity extends Activity {
	
	private TextView accountView;
	
	CtActEnvHelper.OnCtViewUrlExecEvent viewUrlEvent = new AccountUrlExecEvent(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		CtActEnvHelper.createCtTagUI(this, null, viewUrlEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "我的账户");
		accountView = (TextView)findViewById(R.id.account_text);
	}
}
