/*
 * Shows the title and an empty tagged UI first, then fetches one item by its itemId and builds the
 * tagged views again from the response. No URL handler is passed, so tagged actions are left to
 * the helper alone. An error shows a dialog and a cancel shows a short toast; neither changes the
 * screen.
 */
package com.lorrazo.sq_life.zyservice;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.R;

/**
 * One wish / micro action (extra itemId): its text, author, time and address, bound by the
 * layout's ct_value tags.
 */
public class HumbleWishInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_wish_info);
		CtActEnvHelper.createCtTagUI(this, null, null);
		CtActEnvHelper.setViewValue(this, "middle_title", "详情");
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				// The whole response map is bound, not a nested itemList entry as on the property
				// screen; a null map keeps the empty first build.
				if (ldr.dataMap != null)
					CtActEnvHelper.createCtTagUI(HumbleWishInfoActivity.this, ldr.dataMap, null);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(HumbleWishInfoActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});
		loader.showProgress = true;
		// A missing itemId extra puts the text null into the query.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711062&itemId=" + getIntent().getStringExtra("itemId");
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
}
