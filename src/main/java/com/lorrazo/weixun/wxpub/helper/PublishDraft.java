/*
 * Keeps the fields of a post being written and sends it. Each picked picture is uploaded by its
 * own AttachUploader on a background thread into one attachment session, which sessionId creates
 * on first need. pictureCount tracks the pictures so isEmpty can tell whether anything was added.
 * publish sends every field, with null texts sent as empty strings. On a "0" result it shows a
 * toast, bumps the update counter and finishes the activity.
 */
package com.lorrazo.weixun.wxpub.helper;

import android.app.Activity;
import android.net.Uri;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.weixun.wxpub.AttachUploader;
import com.lorrazo.weixun.wxpub.WxPublishActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * A board post being written, and its sending. Pictures are uploaded into the attachment session
 * attachSessionId as they are picked (attachManager.nx) and removed from it by index; publish()
 * posts the form to ctweixun.nx?action=pub (publishType 1 a post, 15 a shared link), bumps
 * "WXBBS_<uid>" so board lists reload, and closes the screen.
 */
public class PublishDraft {
	public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
	public int publishType = 1;
	/**
	 * Numeric fields are posted as they are, so any that were never set go out as 0.
	 */
	public int pid, rlid, resId;
	public String bbsType;
	public String attachSessionId;
	public String locAddr;
	public double locX, locY;
	public String title, content, shareLink, shareImgUrl;
	private final Activity activity;
	private int pictureCount;

	public PublishDraft(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Makes a new session id only when none is set, so all pictures of one draft share the same
	 * session.
	 */
	private String sessionId() {
		if (attachSessionId == null || attachSessionId.length() == 0)
			attachSessionId = DataUtils.newSessionId();
		return attachSessionId;
	}

	/** Uploads the picture into the attachment session in the background. */
	public void addPicture(final Uri uri) {
		final AttachUploader uploader = new AttachUploader();
		uploader.setActivity(activity);
		uploader.setSessionId(sessionId());
		String path = WxPublishActivity.getRealPath(activity, uri);
		// A Uri that yields no file path is dropped without being counted, although the session id
		// has already been made by then.
		if (path == null) return;
		uploader.pendingFiles.add(path);
		pictureCount++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs the upload on this worker thread; a RuntimeException from it is shown
					// as a toast back on the UI thread.
					uploader.onSubmit(null);
				} catch (final RuntimeException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UserApp.showShortToast(e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/** Removes the index-th (0-based) picture of the session. */
	public void removeAttachment(String session, String index) {
		// With no session nothing was uploaded, so the count is left unchanged.
		if (session == null || session.length() == 0) return;
		// The count goes down before the request is made and does not go below 0; no event handler
		// is set on this loader.
		if (pictureCount > 0) pictureCount--;
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "attachManager.nx?action=remove&sessionId=" + session + "&index=" + index;
		loader.cacheExpireTm = 0;
		loader.init(activity, 1);
		loader.loadData();
	}

	/** Locates the user and shows the address in the view named "locAddr". */
	public void requestLocation() {
		LocationHelper helper = UserApp.getInstance().createHelper();
		if (helper == null) {
			UserApp.showShortToast("无法定位");
			return;
		}
		helper.addrMode = 1;
		helper.startLocating(activity, new LocationHelper.LocationListener() {
			@Override
			public void onLocated(double longitude, double latitude, String name, String address) {
				locX = longitude;
				locY = latitude;
				// A null or empty address falls back to the place name, for both the view and the
				// posted locAddr.
				locAddr = address != null && address.length() > 0 ? address : name;
				CtActEnvHelper.setViewValue(activity, "locAddr", locAddr);
			}

			@Override
			public void onError(String msg) {
				UserApp.showShortToast(msg);
			}
		}, true);
	}

	public boolean isEmpty() {
		// True only when title, content and shareLink are all null or empty and no picture is
		// counted.
		return (title == null || title.length() == 0) && (content == null || content.length() == 0)
				&& pictureCount == 0 && (shareLink == null || shareLink.length() == 0);
	}

	public void publish() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				if (!"0".equals(data.resultCode)) {
					UserApp.showDialogMessage(activity, "发布失败", "错误代码: " + data.resultCode);
					return;
				}
				UserApp.showShortToast("发布成功");
				// With user id 42 the counter key is "WXBBS_42".
				UserApp.getInstance().incDataUpdateCounter("WXBBS_" + UserApp.getInstance().getUserId());
				activity.finish();
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(activity, "发布失败", msg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		// type is fixed at "1", separately from publishType.
		p.put("type", "1");
		p.put("publishType", publishType);
		p.put("title", title == null ? "" : title);
		p.put("content", content == null ? "" : content);
		p.put("pid", pid);
		p.put("rlid", rlid);
		p.put("resId", resId);
		p.put("bbsType", bbsType == null ? "" : bbsType);
		p.put("attachSessionId", attachSessionId == null ? "" : attachSessionId);
		p.put("locAddr", locAddr == null ? "" : locAddr);
		p.put("locX", locX);
		p.put("locY", locY);
		p.put("shareLink", shareLink == null ? "" : shareLink);
		p.put("shareImgUrl", shareImgUrl == null ? "" : shareImgUrl);
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=pub";
		loader.postParams = p;
		loader.showProgress = true;
		loader.init(activity, 1);
		loader.loadData();
	}
}
