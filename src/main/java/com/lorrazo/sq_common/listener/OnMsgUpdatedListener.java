package com.lorrazo.sq_common.listener;

import java.util.Map;

/** A screen that reloads when a pushed message (its data map) tells of new data. */
public interface OnMsgUpdatedListener {
	void onMessageUpdated(Map<String, Object> msgDataItem);
}
