package com.umeng.socialize.bean;

/** Stand-in for Umeng share's platform names (those the app uses). */
public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
