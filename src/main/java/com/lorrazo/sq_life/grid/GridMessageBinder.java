/*
 * ListHelper subclass that SqGjGridManagerActivity installs as its list adapter's row helper; null
 * rows are ignored.
 */
package com.lorrazo.sq_life.grid;

import android.annotation.SuppressLint;
import android.view.View;

import com.lorrazo.weixun.msgview.ListHelper;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class GridMessageBinder extends ListHelper {

	@SuppressLint("NewApi")
	@Override
	public void bindItem(Map<String, Object> dataItem, View oView) {
		if (dataItem == null) {
			return;
		}
	}
		
}
