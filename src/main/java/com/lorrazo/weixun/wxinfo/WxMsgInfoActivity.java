/*
 * Shows one board post. onCreate builds the tagged views once without data and sets the title. It
 * then starts loadPost, which builds the views again from the reply's dataMap when resultCode is
 * "0".
 */
package com.lorrazo.weixun.wxinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.weixun.R;

/**
 * A board post (route viewwx: itemId, title, id), read from ctweixun.nx?action=get and bound to
 * the tagged views; its reply link opens route wxreply.
 */
public class WxMsgInfoActivity extends CtFragmentActivity {
	private String itemId;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View view, String url) {
			if (url.startsWith("cmd://return/")) {
				finish();
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wxmsginfo);
		itemId = getIntent().getStringExtra("itemId");
		// An empty "itemId" is treated like a missing one, so either intent extra works.
		if (itemId == null || itemId.length() == 0) itemId = getIntent().getStringExtra("id");
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		if (getIntent().getStringExtra("title") != null)
			CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
		loadPost();
	}

	private void loadPost() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				// A reply whose resultCode is not "0" leaves the views as first built and shows
				// nothing.
				if ("0".equals(data.resultCode))
					CtActEnvHelper.createCtTagUI(WxMsgInfoActivity.this, data.dataMap, urlExecEvent);
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(WxMsgInfoActivity.this, "错误", msg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=get&itemId=" + itemId;
		loader.cacheExpireTm = 0;
		loader.showProgress = true;
		loader.init(this, 1);
		loader.loadData();
	}
}
