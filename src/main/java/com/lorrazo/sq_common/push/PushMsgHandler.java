package com.lorrazo.sq_common.push;

import java.util.Map;

/** A screen that shows a pushed message itself (a dialog over it) instead of a notification. */
public interface PushMsgHandler {
	void showPushDialog(Map<String, Object> info);
}
