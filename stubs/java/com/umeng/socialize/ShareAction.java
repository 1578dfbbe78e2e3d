package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for Umeng share's ShareAction. No WeChat, QQ or Weibo app is there to take the share, so
 * share() reports it cancelled; a test that sets {@link #answerShared} gets it reported shared.
 * The last action is kept in {@link #last} with what it would have shared.
 */
public class ShareAction {
	/** Set by a test to have the platform report the share done. */
	public static boolean answerShared = false;
	public static ShareAction last;

	public String text;
	public Object media;
	public SHARE_MEDIA platform;
	private UMShareListener callback;

	public ShareAction(Activity activity) {
	}

	public ShareAction withMedia(UMImage image) {
		media = image;
		return this;
	}

	public ShareAction withMedia(UMWeb web) {
		media = web;
		return this;
	}

	public ShareAction withMedia(UMVideo video) {
		media = video;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		callback = listener;
		return this;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public void share() {
		last = this;
		if (callback == null) return;
		callback.onStart(platform);
		if (answerShared) callback.onResult(platform);
		else callback.onCancel(platform);
	}
}
