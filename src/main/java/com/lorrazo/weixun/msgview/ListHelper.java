package com.lorrazo.weixun.msgview;

import android.app.Activity;
import android.view.View;

import com.lorrazo.fragment.list.ListLoader;

import java.util.Map;

/**
 * Binds one row of a list to its data map. The list adapter calls bindItem for each row view;
 * context is the list's Activity and loader the list loader, both set by init.
 */
public abstract class ListHelper {
	public Activity context;
	public ListLoader loader;

	public void init(Activity context, ListLoader loader) {
		this.context = context;
		this.loader = loader;
	}

	public abstract void bindItem(Map<String, Object> item, View itemView);
}
