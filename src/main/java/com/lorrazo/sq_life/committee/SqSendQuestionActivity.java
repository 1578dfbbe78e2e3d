package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

import java.util.HashMap;
import java.util.Map;

/**
 * "我要提议": sends a question (title and text) to the committee of the "committeeid" extra. On
 * success it bumps the QUESTIONLIST_ counter so that the question list shows it.
 */
public class SqSendQuestionActivity extends Activity {

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			if (url.startsWith("cmd://send/")) {
				send();
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_send_question);
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "我要提议");
	}

	private void send() {
		String title = CtActEnvHelper.getCtViewValue(this, "et_title").trim();
		String content = CtActEnvHelper.getCtViewValue(this, "et_content").trim();
		// Title is checked before content, so only one toast shows; whitespace-only fields count
		// as empty.
		if (title.length() == 0) {
			UserApp.showShortToast(this, "标题不能为空");
			return;
		}
		if (content.length() == 0) {
			UserApp.showShortToast(this, "内容不能为空");
			return;
		}
		Map<String, Object> prm = new HashMap<String, Object>();
		prm.put("userId", UserApp.getInstance().getUserId());
		// committeeid is read as a String extra, so it must be put as a String by the caller.
		prm.put("committeeid", getIntent().getStringExtra("committeeid"));
		prm.put("title", title);
		prm.put("content", content);
		String name = UserApp.getInstance().getRealName();
		// Falls back to the user name when the real name is null or empty.
		prm.put("post_name", name == null || name.length() == 0 ? UserApp.getInstance().getUserName() : name);
		// Integer division gives whole seconds, e.g. 5,999 ms becomes 5.
		prm.put("create_time", System.currentTimeMillis() / 1000);
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				if ("0".equals(ldr.resultCode)) {
					UserApp.showShortToast("发送成功!");
					// The counter is incremented before finish, so it has already changed by the
					// time the previous screen resumes.
					UserApp.getInstance().incDataUpdateCounter("QUESTIONLIST_" + UserApp.getInstance().getUserId());
					// No result is set, so the counter is the only sign of the new question.
					finish();
				} else
					UserApp.showShortToast("发送失败!");
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqSendQuestionActivity.this, "错误", err);
			}

			public void onDataCanceled() {
			}

			public void afterFetchData() {
			}
		});
		loader.showProgress = true;
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=question/send";
		loader.postParams = prm;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
}
