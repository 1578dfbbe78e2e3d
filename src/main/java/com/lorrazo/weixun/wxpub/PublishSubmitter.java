/*
 * Runs one publish round for a form. The form fills a fresh map and may adjust it in
 * beforePublish, and that map is posted to postUrl. The outcome goes back to the form's
 * onPublishSuccess, onPublishError or onPublishCanceled.
 */
package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.HashMap;
import java.util.Map;

/** Posts a PublishFormHelper's fields to postUrl and reports the outcome back to it. */
public class PublishSubmitter {
	public String postUrl;

	/**
	 * Protected so a subclass can build the loader another way; submit sets everything else on
	 * whatever this returns.
	 */
	protected CtUrlDataLoader createDataLoader() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.custDataUrl = postUrl;
		return loader;
	}

	public void submit(Activity activity, final PublishFormHelper form) {
		final Map<String, Object> data = new HashMap<String, Object>();
		form.fillFormData(data);
		form.beforePublish(data);
		CtUrlDataLoader loader = createDataLoader();
		loader.postParams = data;
		loader.showProgress = true;
		loader.cacheExpireTm = 0;
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader dataLoader) {
				if (!"0".equals(dataLoader.resultCode)) {
					form.onPublishError("错误代码: " + dataLoader.resultCode);
					return;
				}
				form.onPublishSuccess(dataLoader);
				// afterPublish gets the same map that was posted, and only after a "0" result.
				form.afterPublish(data);
			}

			@Override
			public void onDataError(String msg) {
				form.onPublishError(msg);
			}

			@Override
			public void onDataCanceled() {
				form.onPublishCanceled();
			}

			@Override
			public void afterFetchData() {
			}
		});
		loader.init(activity, 1);
		loader.loadData();
	}
}
