/*
 * Shows the logged-in user's collection. onCreate sets the title, binds the list and empty view,
 * and requests the collection for UserApp's current user id, with CollectionDataEventListener as
 * the callback. showCollection is the static helper that fills the shared items list from a loaded
 * result and switches between the list and the empty view. It creates the adapter on the first
 * non-empty result and reuses it afterwards.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.res.account.Ids;
import com.lorrazo.res.account.Layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LrMyCollectionActivity extends Activity
{
	ListView listView;
	LinearLayout emptyView;
	FavoriteAdapter adapter;
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	/**
	 * It is built at field initialisation because it is needed both by createCtTagUI and by every
	 * FavoriteAdapter that showCollection creates.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CollectionUrlExecListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Layouts.my_collection);
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this,"middle_title","我的收藏");

		emptyView = (LinearLayout) this.findViewById(Ids.no_data);
		listView = (ListView) this.findViewById(Ids.my_collection_list);

		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CollectionDataEventListener(this));
		loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=11521&itemId=1&addparam_USRID=" + UserApp.getInstance().getUserId();
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	static void showCollection(LrMyCollectionActivity activity, CtDataLoader loader)
	{
		// items is cleared and refilled in place, so the same list object is passed to the adapter
		// on every load.
		activity.items.clear();
		// If the map has no itemList, items is left empty but the views keep their previous
		// visibility.
		if (loader.dataMap.containsKey("itemList"))
		{
			// The unchecked cast throws ClassCastException if itemList is not a List; wrong
			// element types only fail later, when rows are read.
			activity.items.addAll((List) loader.dataMap.get("itemList"));
			if (activity.items.size() > 0)
			{
				activity.emptyView.setVisibility(View.GONE);
				activity.listView.setVisibility(View.VISIBLE);
				// The adapter is created once, on the first non-empty result. Later results call
				// setItems and notifyDataSetChanged on the same adapter.
				if (activity.adapter == null)
				{
					activity.adapter = new FavoriteAdapter(activity, activity.items, activity.urlExecListener);
					activity.listView.setAdapter(activity.adapter);
				}
				else
				{
					activity.adapter.setItems(activity.items);
					activity.adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// On an empty result the adapter stays attached; the list is only hidden.
				activity.emptyView.setVisibility(View.VISIBLE);
				activity.listView.setVisibility(View.GONE);
			}
		}
	}

}
