package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng share's PlatformConfig: keeps the id/key pairs the app sets, per platform.
 */
public class PlatformConfig {
	static final Map<String, String[]> configs = new HashMap<String, String[]>();

	public static void setWeixin(String id, String secret) {
		configs.put("WEIXIN", new String[] { id, secret });
	}

	public static void setQQZone(String id, String key) {
		configs.put("QQ", new String[] { id, key });
	}

	public static void setSinaWeibo(String key, String secret, String redirectUrl) {
		configs.put("SINA", new String[] { key, secret, redirectUrl });
	}
}
