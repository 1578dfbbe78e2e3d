package cn.selritro.aisq.main.info;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;

/**
 * A tap on a community found asks the server for that community (cvtId 11543) before joining it.
 */
class SearchResultClickListener implements AdapterView.OnItemClickListener {
	private final SearchCommunityActivity activity;

	SearchResultClickListener(SearchCommunityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0 || position >= activity.resultItems.size()) return;
		SearchCommunityActivity.queryCommunity(activity, DataUtils.toStr(activity.resultItems.get(position).get("ID")));
	}
}
