package com.lorrazo.sq_life.zyservice;

import com.lorrazo.weixun.msgview.ListHelper;

/**
 * Row binder of the wish and micro-action lists; a row's action (like, claim) asks its list to
 * refresh through OnRefreshListener.
 */
public abstract class WishItemBinder extends ListHelper {
	public interface OnRefreshListener {
		void onRefresh();
	}
}
