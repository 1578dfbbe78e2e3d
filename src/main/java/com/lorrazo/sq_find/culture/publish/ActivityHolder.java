package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;

import com.lorrazo.sq_events.publish.BPublishActivity;

/**
 * Stand-in for the video upload step of the publish screens (a video hosting service this build
 * can't reach): it keeps the publish screen whose videos go up and reports the upload done at once,
 * so the screen goes on to create its post (onUploadComplete).
 */
public class ActivityHolder {
	public static Activity current;

	public ActivityHolder(Activity activity) {
		current = activity;
		if (activity instanceof BPublishActivity)
			((BPublishActivity) activity).onUploadComplete();
	}
}
