package com.lorrazo.ba.ctact;

import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;

/**
 * Route act://cv/?cvId=N&itemId=M&layout=NAME[&extraParams=...]: the cv record shown in the layout
 * through its ct views.
 */
public class CvActivity extends CtActivity {
	protected CvDataLoader cvDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cvDataLoader = new CvDataLoader();
		cvDataLoader.init(this, parseInt(getIntent().getStringExtra("cvId")));
		cvDataLoader.extraParams = CtActEnvHelper.checkSpecValueEx(this, getIntent().getStringExtra("extraParams"), null, null, true);
		cvDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showShortToast(CvActivity.this, msg);
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				CtActEnvHelper.createCtTagUI(CvActivity.this, loader.dataMap, urlExecEvent);
			}
		});
		cvDataLoader.loadData(parseInt(getIntent().getStringExtra("itemId")));
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
