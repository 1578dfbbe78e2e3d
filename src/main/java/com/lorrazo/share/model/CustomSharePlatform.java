package com.lorrazo.share.model;

import android.app.Activity;

import com.lorrazo.share.widget.ShareHelper;
import com.lorrazo.share.widget.SharePanel;

/**
 * A screen's own share action (such as copying the link), offered on the share board beside the
 * standard platforms; onShare runs when the user picks it.
 */
public abstract class CustomSharePlatform extends SharePlatform {

	public CustomSharePlatform(String id, String name, int iconRes) {
		super(id, name, iconRes);
	}

	/** Runs this platform's own action for the content (the board the content was on is not handed on). */
	public void share(Activity activity, ShareContent content, ShareHelper helper) {
		onShare(activity, content, null);
	}

	public abstract void onShare(Activity activity, ShareContent content, SharePanel sharePanel);
}
