package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.Map;

/** The form of a publish screen: its views, the fields it posts, and the outcome of the post (PublishSubmitter). */
public interface PublishFormHelper {
	void initViews(Activity activity);

	void fillFormData(Map<String, Object> frmData);

	void setAttachSessionId(String sessionId);

	void beforePublish(Map<String, Object> map);

	void afterPublish(Map<String, Object> map);

	void onPublishSuccess(CtDataLoader dataLoader);

	void onPublishCanceled();

	void onPublishError(String msg);
}
