/*
 * Shows a ranked list of users fetched from the server when the screen is created, with a static
 * header above the list and a no-data text used when the response lacks the ranking. onCreate sets
 * the layout and title, initViews wires the list and header, and loadRankData starts the request
 * whose success callback feeds showRankList. The ranking list object lives as long as the screen
 * and is shared with the adapter. The adapter is created on the first result and is only notified
 * after that.
 */
package com.lorrazo.sq_find.honor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqHonorWallActivity extends Activity {

	private ListView listView;
	private HonorWallAdapter adapter;
	private TextView nodataView;
	/**
	 * The same list instance is handed to HonorWallAdapter. It is cleared and refilled in place
	 * rather than replaced, so the adapter keeps seeing the current rows.
	 */
	private List<Map<String, Object>> rankList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_honorwall);
		CtActEnvHelper.createCtTagUI(this, null, null);
		CtActEnvHelper.setViewValue(this, "middle_title", "荣誉墙");

		initViews();

		loadRankData();
	}

	private void initViews() {

		listView = (ListView) findViewById(R.id.listview);
		View headerView = LayoutInflater.from(this).inflate(R.layout.act_honorwall_headerview, null);
		CtActEnvHelper.createCtTagUIEx(this, headerView, null, null);
		// The header is added before any adapter is set, which older ListView versions require.
		listView.addHeaderView(headerView);
		nodataView = (TextView) findViewById(R.id.nodata);

	}

	private void loadRankData() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showRankList(loader.dataMap);
			}

			@Override
			public void onDataError(String errStr) {
				UserApp.showDialogMessage(SqHonorWallActivity.this, "错误", errStr);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});

		dataLoader.showProgress = true;
		// The request carries the current user's id as addparam_USERID.
		dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11042&itemId=1&addparam_USERID=" + UserApp.getInstance().getUserId();
		dataLoader.cacheExpireTm = 0L;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	protected void showRankList(Map<String, Object> dataMap) {
		// The ranking arrives as a JSON string under "allrbtranklist". It is parsed into a map
		// whose "allrbtrank" entry holds the row maps. Without that key the list is hidden and the
		// no-data text is shown instead.
		if (dataMap.containsKey("allrbtranklist")) {
			nodataView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			Map<String, Object> alldatamap = DataUtils.jsonToMap((String) dataMap.get("allrbtranklist"));
			List<Map<String, Object>> list = DataUtils.toMapList(alldatamap.get("allrbtrank"));
			rankList.clear();
			rankList.addAll(list);
			// Only the first successful load creates and attaches the adapter; later loads reuse
			// it through the shared list.
			if (adapter == null) {
				adapter = new HonorWallAdapter(this, rankList);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			nodataView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

}
