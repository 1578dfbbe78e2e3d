/*
 * Test screen that routes three buttons to one click handler. One button fetches a token from the
 * key, user name and app id fields, one opens an app URL for one-click door opening, and one
 * toggles incoming-call mode through DortadorManager. The token result goes to
 * GetTokenClassListener.
 */
package com.lorrazo.wisq_door;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.dortador.sdk.DortadorManager;
import com.dortador.sdk.utils.ToolsUtil;

public class MainActivity extends Activity implements View.OnClickListener {

	private Button startButton;
	private Button openCallButton;
	private Button getTokenButton;// 测试
	private EditText keyField;
	private EditText userNameField;
	private EditText appIdField;
    private EditText neiborFlagField;
	long savedTime;
	String savedText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		startButton = (Button) findViewById(R.id.btn_start);
		openCallButton = (Button) findViewById(R.id.btn_open_call);
		getTokenButton = (Button) findViewById(R.id.btn_get_token);// 测试
		keyField = (EditText) findViewById(R.id.et_key);// 测试
		userNameField = (EditText) findViewById(R.id.et_user_name);// 测试
		appIdField = (EditText) findViewById(R.id.et_app_id);// 测试
        neiborFlagField = (EditText)findViewById(R.id.et_neibor_flag);
		startButton.setOnClickListener(this);
		getTokenButton.setOnClickListener(this);// 测试
		openCallButton.setOnClickListener(this);


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_get_token) {
			// 测试
			String key = keyField.getText().toString();
			String userName = userNameField.getText().toString();
			String appId = appIdField.getText().toString();
			// Fields are checked in order and the first empty one stops the click with a toast;
			// TextUtils.isEmpty rejects null and empty text but lets whitespace-only input
			// through.
			if (TextUtils.isEmpty(key)) {
				ToolsUtil.toast(this, "key不能为空！");
				return;
			}
			if (TextUtils.isEmpty(userName)) {
				ToolsUtil.toast(this, "userName不能为空！");
				return;
			}
			if (TextUtils.isEmpty(appId)) {
				ToolsUtil.toast(this, "appId不能为空！");
				return;
			}
			// The fourth argument is passed as null here, unlike the three field values.
			ToolsUtil.getToken(this, key, userName, appId, null, new GetTokenClassListener(this));

		}
		// Separate if blocks rather than else-if; a view has one id, so only one block runs per
		// click.
		if (v.getId() == R.id.btn_start) {
			AppUrlManager.gotoURL(this, v, "app://sq_door/?act=one_click_open");

		}
		if (v.getId() == R.id.btn_open_call) {
			// The button text names what the next click will do: after turning call mode off it
			// offers to turn it on, and the reverse.
			if (DortadorManager.getInstance().isEnableCall()) {
				DortadorManager.getInstance().turnOffCall(this);
				openCallButton.setText("开启来电模式");
			} else {
				DortadorManager.getInstance().turnOnCall(this);
				openCallButton.setText("关闭来电模式");
			}
		}

	}

}
