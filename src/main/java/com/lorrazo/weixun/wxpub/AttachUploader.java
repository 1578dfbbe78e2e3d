/*
 * Hands each path in pendingFiles to a CtWebUploader when onSubmit runs, pointing it at the
 * attachManager upload URL for the current sessionId. Both setSessionId and setActivity must be
 * called before onSubmit, because upload reads both fields. The other callback methods have empty
 * bodies.
 */
package com.lorrazo.weixun.wxpub;

import android.app.Activity;
import android.net.Uri;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.Map;

public class AttachUploader implements UploadCallback {

	public ArrayList<String> pendingFiles = new ArrayList<String>();
	public String sessionId;
	private Activity activity;

	@Override
	public void beforeSubmit(Map<String, Object> params) {
	}

	@Override
	public void onSubmit(Map<String, Object> params) {
		for (String fn : pendingFiles) {
			upload(fn);
		}
	}
	
	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public void afterSubmit(Map<String, Object> params) {
		
	}
	
	@Override
	public void onInit() {
		
	}
	
	@Override
	public void onFileSelected(String filePath) {
		
	}
	
	/**
	 * Accepts either a String path, passed to init, or a Uri, passed to initUri; any other type
	 * builds the uploader and listener but never initialises them. A cancel or an error reported
	 * to the listener is rethrown as a CtRuntimeException from inside the listener callback.
	 */
	protected void upload(Object fn) {
		CtWebUploader uploader = new CtWebUploader();
		CtDataLoader.OnCtDataEvent odataListener = new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
				throw new CtRuntimeException("上传文件操作中止");
			}

			@Override
			public void onDataError(String msg) {
				throw new CtRuntimeException("上传图片操作出错");
			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader ctdl) {

			}
		};
		String baseUrl = UserApp.getCurrentBaseUrl();
		String url = baseUrl
				+ "attachManager.nx?action=upload&"
				+ "command=init_upload&sessionId=" + sessionId + "&useInAjax=1";
		// Asks the uploader not to run on an AsyncTask, so that it works in the calling flow of
		// onSubmit.
		uploader.dontUseAsyncTask = true;
		if (fn instanceof String)
			uploader.init(activity, odataListener, url, null,
					(String) fn);
		else if (fn instanceof Uri)
			uploader.initUri(activity, odataListener, url, null,
					(Uri) fn);
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDataLoaded(CtDataLoader cdl) {
	}

}
