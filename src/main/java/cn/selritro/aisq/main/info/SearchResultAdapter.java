/*
 * Adapts the found rows for a list view. SearchCommunityActivity supplies the rows and the key, a
 * recycled row view is reused when one is offered, and item ids are the positions.
 */
package cn.selritro.aisq.main.info;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;

import java.util.List;
import java.util.Map;

/**
 * The communities found: each row shows the community's name (名称) with the searched key in red.
 */
class SearchResultAdapter extends BaseAdapter {
	private final SearchCommunityActivity activity;
	private final List<Map<String, Object>> items;
	private final String key;

	SearchResultAdapter(SearchCommunityActivity activity, List<Map<String, Object>> items, String key) {
		this.activity = activity;
		this.items = items;
		this.key = key;
	}

	@Override
	public int getCount() {
		return items.size();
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
		// A recycled row is reused as it is. Its text is replaced below with a new
		// SpannableString, so no old span carries over.
		View v = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.act_choose_community_item, parent, false);
		String name = DataUtils.toStr(items.get(position).get("名称"));
		SpannableString text = new SpannableString(name);
		// Only the first match is coloured. An empty key colours nothing, since indexOf("") would
		// return 0. For example, with name 阳光社区 and key 社区, at is 2 and the span covers characters
		// 2 to 4.
		int at = key.length() > 0 ? name.indexOf(key) : -1;
		if (at >= 0) text.setSpan(new ForegroundColorSpan(Color.RED), at, at + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) v.findViewById(R.id.textView)).setText(text);
		return v;
	}
}
