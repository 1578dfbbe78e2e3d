package com.lorrazo.ba.ctact;

import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;

/**
 * CtActivity (route act://cturl/) that loads the intent extra "dataUrl" (${...} filled in, e.g.
 * ${INTENT[chatId]}) and binds the reply to its ct views, then calls afterCtViewRefresh().
 */
public class CtUrlDataActivity extends CtActivity {
	protected CtUrlDataLoader ctDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctDataLoader = new CtUrlDataLoader();
		ctDataLoader.init(this, 1);
		ctDataLoader.custDataUrl = CtActEnvHelper.checkSpecValueEx(this, getIntent().getStringExtra("dataUrl"), null, null, true);
		ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showShortToast(CtUrlDataActivity.this, msg);
			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				CtActEnvHelper.createCtTagUI(CtUrlDataActivity.this, loader.dataMap, urlExecEvent);
				afterCtViewRefresh();
			}
		});
		ctDataLoader.loadData();
	}

	/** Called after the loaded data was bound to the views. */
	public void afterCtViewRefresh() {
	}
}
