/*
 * Provides an event search screen for the current community. onCreate wires the search box to a
 * SearchTextWatcher and a SearchEditorActionListener, each given this activity. refreshFindList
 * builds the query URL and registers a SearchDataEvent as the loader's callback. showSearchResult
 * refills eventList from the loader's data map and switches between the result list and the empty
 * layout.
 */
package com.lorrazo.sq_find.events.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqEventsSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_search);
		searchEdit = (EditText)findViewById(R.id.et_search);
		resultList = (ListView)findViewById(R.id.lv_result);
		emptyLayout = (LinearLayout)findViewById(R.id.layout_empty);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
		// urlExecEvent is a field initializer, so it is already non-null when onCreate passes it
		// here.
		CtActEnvHelper.createCtTagUI(this,null,urlExecEvent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	EditText searchEdit;
	ListView resultList;
	LinearLayout emptyLayout;
	/**
	 * One list instance is reused by every search and cleared at the start of each result, so rows
	 * never pile up across searches.
	 */
	List<Map<String, Object>> eventList = new ArrayList<Map<String, Object>>();
	
	// Searches events by key; the community ids are added when a community is selected
	void refreshFindList(String key, boolean showProgress)
	{
		CtUrlDataLoader cdl = new CtUrlDataLoader();
		cdl.setCtDataEvt(new SearchDataEvent(this, key));
		// When a current community id exists, the current parent id and community id go out as QID
		// and SQID; otherwise only the URL-encoded key is sent.
		if (OrgStore.getCurSqId() != null) {
			cdl.custDataUrl = UserApp.getBaseUrl()
					+ "ct/utf8cv.nx?dataType=json&cvId=11589&itemId=1&addparam_SKEY=" + NetUtil.urlEncode(key)
					+ "&addparam_QID=" + OrgStore.getCurSqPId() + "&addparam_SQID=" + OrgStore.getCurSqId();
		} else {
			cdl.custDataUrl = UserApp.getBaseUrl()
					+ "ct/utf8cv.nx?dataType=json&cvId=11589&itemId=1&addparam_SKEY=" + NetUtil.urlEncode(key);
		}
		cdl.showProgress = showProgress;
		// init must run before loadData, as in every loader use in these screens.
		cdl.init(this, 1);
		cdl.loadData();
	}

	// Shows the loaded events, or the empty layout when nothing was found
	void showSearchResult(CtDataLoader loader)
	{
		eventList.clear();
		// When the response has no itemList key, eventList is still cleared, but the visibility of
		// both views and the current adapter stay as they were.
		if (loader.dataMap.containsKey("itemList")) {
			// The raw cast assumes the itemList value is a List of maps.
			eventList.addAll((List) loader.dataMap.get("itemList"));
			if (eventList.size() != 0) {
				emptyLayout.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				EventsSearchAdapter adapter = new EventsSearchAdapter(this, eventList);
				resultList.setAdapter(adapter);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				// Detaching the adapter drops the previous search's rows along with hiding the
				// list.
				resultList.setAdapter(null);
			}
		}
	}
	
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new EventsSearchUrlExecEvent(this);
}
