/*
 * Binds the picked media list to editable rows: each row shows the entry's filename and an
 * EditText prefilled with its describe. Typing writes straight back into the same map the caller
 * passed in, so that shared list holds the current text with no separate save step.
 */
package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

/**
 * The photos and videos picked on a publish screen, each with the description the user types for
 * it (kept in the entry's "describe", which the publish sends).
 */
public class PublishPreviewAdapter extends BaseAdapter {
	private Activity activity;
	private List<Map<String, Object>> items;

	public PublishPreviewAdapter(Activity activity, List<Map<String, Object>> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> item = items.get(position);
		// A fresh row is inflated on every call, so each EditText carries one watcher bound to its
		// own entry.
		View v = activity.getLayoutInflater().inflate(R.layout.act_sq_publish_preview_item, parent, false);
		((TextView) v.findViewById(R.id.tv_filename)).setText(DataUtils.toStr(item.get("filename")));
		EditText describe = (EditText) v.findViewById(R.id.et_describe);
		// setText runs before the watcher is added, so filling the field doesn't write back.
		describe.setText(DataUtils.toStr(item.get("describe")));
		describe.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each change replaces describe with the full current text; a cleared field stores
				// an empty string.
				item.put("describe", s.toString());
			}
		});
		return v;
	}
}
