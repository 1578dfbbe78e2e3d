package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.Map;

/**
 * The steps of a form submit that an attachment uploader takes part in: set up, files chosen,
 * before / on / after submit, and the reply.
 */
public interface UploadCallback {
	void setActivity(Activity activity);

	void setSessionId(String sessionId);

	void onInit();

	void onFileSelected(String filePath);

	void beforeSubmit(Map<String, Object> params);

	void onSubmit(Map<String, Object> params);

	void afterSubmit(Map<String, Object> params);

	void onDataLoaded(CtDataLoader loader);
}
