package com.lorrazo.share.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The standard share platforms, and the list a share board offers by default.
 */
public class ShareConstants {
	public static final SharePlatform PLATFORM_WEIXIN = new SharePlatform("weixin", "微信", 0);
	public static final SharePlatform PLATFORM_WEIXIN_CIRCLE = new SharePlatform("weixin_circle", "朋友圈", 0);
	public static final SharePlatform PLATFORM_QQ = new SharePlatform("qq", "QQ", 0);
	public static final SharePlatform PLATFORM_QZONE = new SharePlatform("qzone", "QQ空间", 0);
	public static final SharePlatform PLATFORM_SINA = new SharePlatform("sina", "微博", 0);
	public static final SharePlatform PLATFORM_SYSTEM = new SharePlatform("system", "更多", 0);

	/** Image sources named by text: a screenshot of the screen, the app's icon. */
	public static final String IMAGE_CAPTURE = "SCREENSHOT";
	public static final String IMAGE_APP_ICON = "APP_ICON";

	public static final List<SharePlatform> DEFAULT_PLATFORMS = Collections.unmodifiableList(new ArrayList<SharePlatform>(Arrays.asList(
			PLATFORM_WEIXIN, PLATFORM_WEIXIN_CIRCLE, PLATFORM_QQ, PLATFORM_QZONE, PLATFORM_SINA, PLATFORM_SYSTEM)));
}
