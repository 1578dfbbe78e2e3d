package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng common SDK (com.umeng.commonsdk, not served by any Maven registry here):
 * init only remembers that it ran; there is no Umeng service behind it.
 */
public class UMConfigure {
	public static final int DEVICE_TYPE_PHONE = 1;
	private static boolean inited;

	public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
		inited = true;
	}
}
