/*
 * Fetches the current community's committees and lists their names, or skips the list when fewer
 * than two come back. initListView runs before loadCommittees because the load callback attaches
 * the adapter to committeeList. An empty or malformed response shows a toast and closes the
 * screen. A single committee is opened directly. Both that path and row clicks route the same way:
 * committee admins and staff go to the appointment list URL, and everyone else goes to an info
 * screen chosen by the title.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqCommitteeListActivity extends Activity {

	private XListView committeeList;
	private SimpleAdapter adapter;
	/**
	 * Default header text; an intent "title" extra replaces it, and the value "党员服务" later routes
	 * selections to SqDanyuanInfoActivity instead of SqCommitteeInfoActivity.
	 */
	private String title = "居委会";

	/**
	 * Rows bound to the SimpleAdapter; it is cleared and refilled in place so the adapter built on
	 * the first load keeps seeing the same list.
	 */
	private List<Map<String, Object>> committees = new ArrayList<Map<String, Object>>();

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		public boolean doExecUrl(Activity activity, View v, String url) {
			return handleExecUrl(v, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_committee_list);
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		if (getIntent().hasExtra("title")) {
			title = getIntent().getStringExtra("title");
			CtActEnvHelper.setViewValue(this, "middle_title", title);
		}
		initListView();
		loadCommittees();
	}
	
	@Override
	protected void onResume() {
		PageTrackHelper.onPageResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}

	private void loadCommittees() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				// A missing data map is treated like a community without the feature: toast, then
				// finish unless already finishing.
				if (ldr.dataMap == null) {
					UserApp.showShortToast("该社区尚未开通网上居委会功能");
					if (!isFinishing()) {
						finish();
					}
					return;
				}
				if (ldr.dataMap.get("itemList") == null
						|| !(ldr.dataMap.get("itemList") instanceof List)) {
					UserApp.showShortToast("该社区尚未开通网上居委会功能");
					if (!isFinishing()) {
						finish();
					}
					return;
				}
				List<Map<String, Object>> mps = DataUtils.toMapList(ldr.dataMap
						.get("itemList"));
				committees.clear();
				committees.addAll(mps);
				// The adapter maps each row's "committeename" into R.id.tv_name and is created
				// once; later loads only notify it.
				if (adapter == null) {
					adapter = new SimpleAdapter(SqCommitteeListActivity.this,
							committees, R.layout.act_sq_committee_list_item,
							new String[] { "committeename" },
							new int[] { R.id.tv_name });
					committeeList.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// 当只有一个居委会的时候，直接进入详细界面，如果有多个，则进入列表界面
				if (committees.size() == 0) {
					UserApp.showShortToast("该社区尚未开通网上居委会功能");
					if (!isFinishing()) {
						finish();
					}
				} else if (committees.size() == 1) {
					if (AdminRoleManager.getInstance().isCommittee() || AdminRoleManager.getInstance().isCommitteeStaff()) {
						UserApp.gotoUrlWithContext(SqCommitteeListActivity.this,
								"act://appoint_list/?committeeid="
										+ DataUtils.toStr(committees.get(0).get("committeeid")));
					} else {
						Intent intent = null;
						if ("党员服务".equals(title)) {
							intent = new Intent(SqCommitteeListActivity.this,
									SqDanyuanInfoActivity.class);
						} else {
							intent = new Intent(SqCommitteeListActivity.this,
									SqCommitteeInfoActivity.class);
						}
						intent.putExtra("committeeid", DataUtils.toInt(committees.get(0).get("committeeid")));
						intent.putExtra("title", title);

						startActivity(intent);
					}
					// Finishing after launching the target means pressing back does not return to
					// a one-row list.
					finish();
				}
			}

			// Errors only show a dialog and leave the screen open, unlike the empty and cancel
			// cases, which finish it.
			public void onDataError(String err) {
				UserApp.showDialogMessage(SqCommitteeListActivity.this, "错误",
						err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
				if (!isFinishing()) {
					finish();
				}
			}

			public void afterFetchData() {
			}
		});

		loader.showProgress = true;
		// The community id is read from OrgStore when the request is built, so the list follows
		// whichever community is current when the screen opens.
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=region/committee&community_id=" + OrgStore.getCurSqId();
		loader.init(this, 1);
		loader.loadData();
	}

	protected void initListView() {
		committeeList = (XListView) findViewById(R.id.lv_committee);
		committeeList.setPullLoadEnable(false);
		committeeList.setPullRefreshEnable(false);

		committeeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id, not the position, indexes committees; SimpleAdapter reports the row
				// position as its id, and the bounds check ignores any id outside the list,
				// including negative ones.
				if (id < 0 || id >= committees.size()){
					return;
				}
				
				if (AdminRoleManager.getInstance().isCommittee() || AdminRoleManager.getInstance().isCommitteeStaff()) {
					UserApp.gotoUrlWithContext(SqCommitteeListActivity.this, "act://appoint_list/?committeeid="+DataUtils.toStr(committees.get((int) id).get("committeeid")));
					return;
				}
				
				Intent intent = null;
				if ("党员服务".equals(title)) {
					intent = new Intent(SqCommitteeListActivity.this, SqDanyuanInfoActivity.class);
				} else {
					intent = new Intent(SqCommitteeListActivity.this, SqCommitteeInfoActivity.class);
				}
				intent.putExtra("committeeid", DataUtils.toInt(committees.get((int) id).get("committeeid")));
				intent.putExtra("title", title);
				
				startActivity(intent);
			}
			
		});
	}

	/**
	 * Returns false for every URL, so this screen handles none of the links passed through
	 * urlExecEvent.
	 */
	public boolean handleExecUrl(View v, String url) {
		return false;
	}
}
