/*
 * Binds rows of instruction items, recycling row views where possible. Each row is filled from its
 * item map through the tag-based UI helper. Click handling is handed to an InstructionClickBinder,
 * which opens the item's detail screen. Every call rebinds both the tagged fields and the click
 * listener from the current item, so recycled rows show no stale data.
 */
package com.lorrazo.sq_find.instruction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_find.R;
import com.lorrazo.weixun.msgview.ListHelper;

import java.util.List;
import java.util.Map;

public class InstructionAdapter extends BaseAdapter{
	private List<Map<String, Object>> items = null;
	private Activity activity;
	private CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener;
	/**
	 * One binder serves all rows. It is re-initialised with the activity on each getView call
	 * before binding.
	 */
	protected ListHelper clickBinder = new InstructionClickBinder();

	public InstructionAdapter(Activity activity, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener) {
		super();
		this.activity = activity;
		this.items = items;
		this.urlExecListener = urlExecListener;
	}

	@Override
	public int getCount() {
		if (items!=null) {
			return items.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int i) {
		if (items!=null) {
			return items.get(i);
		}else{
			return 0;
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int i, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		// A new row is built from the item layout only when there is nothing to recycle. Otherwise
		// the holder is read back from the recycled view's tag.
		if(convertView==null){
			holder = new ViewHolder(activity, R.layout.act_sq_instruction_item2);
			convertView = holder.getRootView();
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final Map<String, Object> map = items.get(i);
		// The row's own map and the caller's URL listener are passed, so the row is bound to this
		// item.
		CtActEnvHelper.createCtTagUIEx(activity, convertView, map, urlExecListener);
		// The row binder adds the category and the jurisdiction that the detail screen's admin checks need.
		clickBinder.init(activity, null);
		// bindItem replaces the row's click listener with one that captures this item's map, so a
		// recycled view never opens the item it showed before.
		clickBinder.bindItem(map, convertView);
		return convertView;
	}
}
