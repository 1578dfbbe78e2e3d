package com.lorrazo.ba.ctact;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Route act://cvt/?cvtId=N&layout=NAME[&extraParams=...][&cacheExpireTm=MINUTE|ms]: the cvt list
 * shown in the first ListView of the layout, one row per record in the layout named by that
 * ListView's tag item "item_layout" (android:tag="?item_layout=NAME"), bound through its ct views.
 */
public class CvtActivity extends CtUrlDataActivity {
	protected List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	protected BaseAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = findListView(findViewById(android.R.id.content));
		if (listView != null) {
			final int itemLayoutId = AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + CtActEnvHelper.getTagItemValue(listView, "item_layout"));
			listAdapter = new BaseAdapter() {
				public int getCount() { return items.size(); }
				public Object getItem(int i) { return items.get(i); }
				public long getItemId(int i) { return i; }
				public View getView(int i, View convertView, ViewGroup parent) {
					if (convertView == null) convertView = getLayoutInflater().inflate(itemLayoutId, parent, false);
					CtActEnvHelper.createCtTagUIEx(CvtActivity.this, convertView, items.get(i), urlExecEvent);
					return convertView;
				}
			};
			listView.setAdapter(listAdapter);
		}
	}

	@Override
	protected CtUrlDataLoader createDataLoader() {
		CvtDataLoader loader = new CvtDataLoader();
		loader.init(this, parseInt(getIntent().getStringExtra("cvtId")));
		String expire = getIntent().getStringExtra("cacheExpireTm");
		if (expire != null) loader.cacheExpireTm = UserApp.parseTimeSpan(expire);
		return loader;
	}

	@Override
	protected void showData(CtDataLoader loader) {
		items.clear();
		List list = ((CvtDataLoader) loader).getCurrentDataList();
		if (list != null) items.addAll(list);
		if (listAdapter != null) listAdapter.notifyDataSetChanged();
	}

	private static ListView findListView(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				ListView lv = findListView(vg.getChildAt(i));
				if (lv != null) return lv;
			}
		}
		return null;
	}
}
