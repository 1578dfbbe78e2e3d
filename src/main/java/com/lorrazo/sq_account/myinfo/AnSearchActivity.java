/*
 * A search screen with an input field, a result list and an empty-state view, all wired up in
 * onCreate. searchData requests results for a key from the server, and showResult turns a loaded
 * data map into rows, showing either the list or the empty view. Both helpers are static and take
 * the activity explicitly, so outside listener classes can drive them. The items field is shared
 * state that each result replaces.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.res.account.Ids;
import com.lorrazo.res.account.Layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnSearchActivity extends Activity
{
	EditText searchInput;
	ListView resultList;
	LinearLayout emptyView;
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	/**
	 * Created at field initialisation so it exists before onCreate passes it to createCtTagUI.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new SearchUrlExecListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Layouts.an_search);
		searchInput = (EditText) this.findViewById(Ids.search_input);
		resultList = (ListView) this.findViewById(Ids.search_list);
		emptyView = (LinearLayout) this.findViewById(Ids.search_empty);

		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));

		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	static void searchData(AnSearchActivity activity, String key)
	{
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new SearchDataEventListener(activity, key));
		// The key is URL-encoded before it is appended as addparam_SKEY, so spaces or non-ASCII
		// text cannot break the query string.
		loader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=10721&addparam_SKEY=" + NetUtil.urlEncode(key);
		loader.needVerifyCode = true;
		loader.cacheExpireTm = 0;
		loader.init(activity, 1);
		loader.loadData();
	}

	static void showResult(AnSearchActivity activity, CtDataLoader loader, String key)
	{
		// When the map has no colNameList, the code below is skipped, so the list and empty view
		// keep whatever state they had before.
		activity.items.clear();
		if (loader.dataMap.containsKey("colNameList"))
		{
			// Replaces items with a new list that DataUtils.getMapList builds from the itemList
			// and colNameList entries of the loaded map.
			activity.items = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
			if (activity.items.size() != 0)
			{
				activity.emptyView.setVisibility(View.GONE);
				activity.resultList.setVisibility(View.VISIBLE);
				// Each non-empty result gets a fresh adapter that also receives the search key.
				SearchAdapter adapter = new SearchAdapter(activity, activity.items, key);
				activity.resultList.setAdapter(adapter);
			}
			else
			{
				activity.emptyView.setVisibility(View.VISIBLE);
				activity.resultList.setVisibility(View.GONE);
				// Removing the adapter on an empty result drops the rows from the previous search.
				activity.resultList.setAdapter(null);
			}
		}
	}
}
