/*
 * Inflates one layout and caches its child views by id. The root is tagged with the holder, so
 * code that has only the root view can get the holder back through getTag.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

public class ViewHolder {
	private SparseArray<View> views = new SparseArray<View>();
	private int layoutId = 0;
	private View rootView = null;

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			// Found views are stored, so later calls skip the tree search. The cast to T is
			// unchecked, so a wrong type fails with ClassCastException at the caller.
			view = rootView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}

	public View getRootView() {
		return rootView;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public ViewHolder(Context context, int layoutId) {
		this.layoutId = layoutId;
		// Because it is inflated with no parent, the root's XML layout parameters are not applied
		// here.
		rootView = LayoutInflater.from(context).inflate(layoutId, null);
		rootView.setTag(this);
	}
}
