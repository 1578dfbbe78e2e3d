/*
 * Binds once for the title, then loads question/detail for the questionid extra and rebinds with
 * the itemList map plus a formatted time_text.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.DateFormatter;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * One question to the committee (extra questionid): title, text, sender, time and the committee's
 * answer, bound by the layout's ct_value tags.
 */
public class SqQuestionDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_question_detail);
		CtActEnvHelper.createCtTagUI(this, null, null);
		CtActEnvHelper.setViewValue(this, "middle_title", "提议详情");
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				// A response without an itemList map leaves the screen as first bound.
				if (ldr.dataMap == null || !(ldr.dataMap.get("itemList") instanceof Map))
					return;
				Map<String, Object> question = DataUtils.toMap(ldr.dataMap.get("itemList"));
				// create_time is in seconds; multiplying by 1000 gives the millisecond string the
				// formatter takes, e.g. 1500 becomes "1500000". A missing value is not skipped: it
				// is still converted and formatted.
				question.put("time_text", DateFormatter.formatMillisToMinute(String.valueOf(DataUtils.toLong(question.get("create_time")) * 1000L)));
				CtActEnvHelper.createCtTagUI(SqQuestionDetailActivity.this, question, null);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqQuestionDetailActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});
		loader.showProgress = true;
		// questionid is read as a String extra, so an extra of another type reads as null.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=question/detail&questionid=" + getIntent().getStringExtra("questionid");
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
}
