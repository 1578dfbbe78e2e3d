package com.lorrazo.sq_common.listener;

import java.util.Map;

/** A screen that takes a pushed message (its data map) while it is shown. */
public interface MessageListener {
	void onMessage(Map<String, Object> map);
}
