/*
 * Binds once with no data so the title shows, then loads mail/detail for the mailid extra and
 * rebinds with the itemList map plus a derived state_text.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * One letter to the committee (extra mailid): title, text, committee, state (受理中/已完结) and the
 * committee's answer, bound by the layout's ct_value tags.
 */
public class SqLetterDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_letter_detail);
		// This first bind has no data, so the title and layout show before the response arrives.
		CtActEnvHelper.createCtTagUI(this, null, null);
		CtActEnvHelper.setViewValue(this, "middle_title", "信件详情");
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				// A response without an itemList map leaves the screen as first bound.
				if (ldr.dataMap == null || !(ldr.dataMap.get("itemList") instanceof Map))
					return;
				Map<String, Object> mail = DataUtils.toMap(ldr.dataMap.get("itemList"));
				// state 1 shows 已完结; any other value, including a missing one, shows 受理中.
				mail.put("state_text", DataUtils.toInt(mail.get("state")) == 1 ? "已完结" : "受理中");
				CtActEnvHelper.createCtTagUI(SqLetterDetailActivity.this, mail, null);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqLetterDetailActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});
		loader.showProgress = true;
		// mailid is read as a String extra, so an extra of another type reads as null and "null"
		// ends up in the URL.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=mail/detail&mailid=" + getIntent().getStringExtra("mailid");
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
}
