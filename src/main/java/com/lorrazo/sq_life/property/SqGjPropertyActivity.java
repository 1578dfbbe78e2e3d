/*
 * Property-lookup screen. It shows a header menu above an XListView with pull refresh and pull
 * load disabled, and lists the current community's properties, fetched once from onCreate. Tapping
 * a row opens the detail screen for that row's propertyid. loadProperties refills propertyList
 * only when the response code is "200", and the adapter, which holds that same list from
 * initViews, is given it again and notified. initViews must run before loadProperties because the
 * callback uses listView and adapter.
 */
package com.lorrazo.sq_life.property;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqGjPropertyActivity extends Activity {
	// 物业列表显示
	XListView listView;
	// 数据适配器
	CtListViewAdapter adapter;
	// 物业详情
	View detailLayout;
	// 物业名称
	TextView propertyNameView;
	// 经理名字
	TextView managerView;
	// 电话号码
	TextView contactView;
	// 地址
	TextView addressView;
	// 头部布局 即功能引导菜单
	private View headerView;

	// 拨打电话
	private ImageView callView;

	// 物业数据列表
	private List<Map<String, Object>> propertyList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sqgj_property);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "找物业");
		initViews();
		loadProperties();
	}

	/**
	 * Forwards tag-UI URLs to handleUrl, which consumes none.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

		@Override
		public boolean doExecUrl(Activity theAct, View view, String url) {
			return SqGjPropertyActivity.this.handleUrl(view, url);
		}
	};

	private void initViews() {
		detailLayout = findViewById(R.id.layout_property_detail);
		propertyNameView = (TextView) findViewById(R.id.tv_propertyname);
		managerView = (TextView) findViewById(R.id.tv_manager);
		contactView = (TextView) findViewById(R.id.tv_contact);
		addressView = (TextView) findViewById(R.id.tv_address);
		callView = (ImageView) findViewById(R.id.call);
		listView = (XListView) findViewById(R.id.listview);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		// Builds the adapter only once and binds it to propertyList, the same list that
		// loadProperties later fills.
		if (adapter == null) {
			adapter = new CtListViewAdapter();
			adapter.setTheAct(this);
			adapter.setItemLayoutId(R.layout.act_sqgj_property_item);
			adapter.setItemList(propertyList, false);
			listView.setNoMoreDataHint("暂无物业服务数据");
			listView.setAdapter(adapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is range-checked against propertyList before it is used as an index, so
				// any id outside 0 to size-1 is ignored.
				if (id >= 0 && id < propertyList.size()) {
					Map<String, Object> itemData = propertyList.get((int) id);
					UserApp.gotoUrlFromContext(SqGjPropertyActivity.this, "act://" + SqGjPropertyDetailActivity.class.getName() + "/?propertyid=" + DataUtils
							.toStr(itemData.get("propertyid")));
				}
			}
		});
		headerView = LayoutInflater.from(this).inflate(R.layout.act_property_header_menu, null);
		listView.addHeaderView(headerView);
	}

	private void loadProperties() {
		CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
		urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// "200".equals stays safe when code is missing. Any other code leaves the list and
				// view untouched and shows no message.
				if ("200".equals(loader.dataMap.get("code"))) {
					propertyList.clear();
					// A missing or non-list itemList is treated like an empty one: no more data,
					// with pull-load enabled. A non-empty list clears that flag and disables
					// pull-load.
					if (loader.dataMap.get("itemList") != null && loader.dataMap
							.get("itemList") instanceof List) {
						List<Map<String, Object>> items = DataUtils.toMapList(loader.dataMap.get("itemList"));
						if (items.size() == 0) {
							listView.setNoMoreData(true);
							listView.setPullLoadEnable(true);
						} else {
							propertyList.addAll(items);
							listView.setNoMoreData(false);
							listView.setPullLoadEnable(false);
						}
					} else {
						listView.setNoMoreData(true);
						listView.setPullLoadEnable(true);
					}
					// Passing the same list again and then notifying makes the view redraw the
					// rows that were just refilled.
					adapter.setItemList(propertyList, false);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showDialogMessage(SqGjPropertyActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}
		});
		// The community id comes from OrgStore at load time, and this loader sets needVerifyCode,
		// which the other loaders here leave unset.
		urlDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "wisq_apidata.nx?api_act=property/lists&community_id=" + OrgStore.getCurSqId();
		urlDataLoader.needVerifyCode = true;
		urlDataLoader.cacheExpireTm = 0;
		urlDataLoader.init(this, 1);
		urlDataLoader.loadData();
	}

	public boolean handleUrl(View view, String url) {
		return false;
	}

	@Override
	protected void onResume() {
		// Unlike the list screen, page tracking here is called before the super call in both
		// onResume and onPause.
		PageTrackHelper.onPageResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}
}
