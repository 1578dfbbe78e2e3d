package com.lorrazo.sq_life.property;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * One property company (extra propertyid): name, manager, contact and address (the layout's
 * ct_value tags), a call button, and its two letter forms, 报事报修 (act://send_property/) and
 * 投诉建议 (act://send_propertysuggestion/), both with wuyeid = propertyid.
 */
public class SqGjPropertyDetailActivity extends Activity {
	private String propertyId;
	/**
	 * Null until a response carries itemList as a map.
	 */
	private Map<String, Object> detail;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity theAct, View view, String url) {
			// Returns true, marking the URL handled, even when there is no number; any other URL
			// returns false and is left to the helper.
			if (url.startsWith("cmd://dial/")) {
				String tel = detail == null ? "" : DataUtils.toStr(detail.get("contact"));
				if (tel.length() > 0) startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sqgj_property_detail);
		propertyId = getIntent().getStringExtra("propertyid");
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "物业详情");
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				// itemList must be a single map, not a list; otherwise the empty first build stays
				// and no message is shown.
				if (ldr.dataMap == null || !(ldr.dataMap.get("itemList") instanceof Map)) return;
				detail = DataUtils.toMap(ldr.dataMap.get("itemList"));
				CtActEnvHelper.createCtTagUI(SqGjPropertyDetailActivity.this, detail, urlExecEvent);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqGjPropertyDetailActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});
		loader.showProgress = true;
		// A missing propertyid extra puts the text null into the query.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "wisq_apidata.nx?api_act=property/detail&propertyid=" + propertyId;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
}
