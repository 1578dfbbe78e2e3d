package com.lorrazo.sq_common.listener;

import java.util.Map;

/** A screen that reloads its job list when a pushed job message (its data map) arrives. */
public interface OnAlarmListener {
	void onAlarmMessage(Map<String, Object> msgInfo);
}
