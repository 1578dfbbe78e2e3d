package com.lorrazo.ba.ctact;

import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;

/**
 * CtActivity (route act://cturl/) that loads the intent extra "dataUrl" (${...} filled in, e.g.
 * ${INTENT[chatId]}) and binds the reply to its ct views, then calls afterCtViewRefresh().
 * CvActivity and CvtActivity load through their own loaders (createDataLoader/startLoading).
 */
public class CtUrlDataActivity extends CtActivity {
	protected CtUrlDataLoader ctDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctDataLoader = createDataLoader();
		ctDataLoader.extraParams = CtActEnvHelper.checkSpecValueEx(this, getIntent().getStringExtra("extraParams"), null, null, true);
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
				showData(loader);
				afterCtViewRefresh();
			}
		});
		startLoading();
	}

	protected CtUrlDataLoader createDataLoader() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.init(this, 1);
		loader.custDataUrl = CtActEnvHelper.checkSpecValueEx(this, getIntent().getStringExtra("dataUrl"), null, null, true);
		return loader;
	}

	protected void startLoading() {
		ctDataLoader.loadData();
	}

	/** Binds the loaded data to the views. */
	protected void showData(CtDataLoader loader) {
		CtActEnvHelper.createCtTagUI(this, loader.dataMap, urlExecEvent);
	}

	/** Called after the loaded data was bound to the views. */
	public void afterCtViewRefresh() {
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
