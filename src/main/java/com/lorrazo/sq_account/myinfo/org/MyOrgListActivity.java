/*
 * Shows the user's organization list in a pull-to-refresh list and reloads it from the server on
 * first resume, on pull, after the add-organization screen returns success, and when the shared
 * REFRESH_ORG_LIST parameter changes between resumes. Each load refills orgItems in place, and the
 * adapter built on the first successful load keeps showing that same list. Choose mode comes from
 * the launching intent; it hides the right-hand header area and makes the adapter finish this
 * screen with RESULT_OK once an organization is applied.
 */
package com.lorrazo.sq_account.myinfo.org;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.wisq_account.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyOrgListActivity extends Activity implements XListView.IXListViewListener {
	protected XListView listView;
	protected OrgListAdapter adapter;
	protected String refreshState;
	private TextView editButton;

	/**
	 * Shared by reference with the adapter, so it must be cleared and refilled rather than
	 * reassigned.
	 */
	protected List<Map<String, Object>> orgItems = new ArrayList<Map<String, Object>>();
	/**
	 * Lets the first onResume always load, while later resumes load only if the refresh parameter
	 * changed.
	 */
	protected boolean loaded = false;
	protected boolean chooseMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_org_list);
		// Any value other than exactly "1", including a missing extra, leaves choose mode off.
		if("1".equals(getIntent().getStringExtra("chooseOrg")))
			chooseMode = true;
		else
			chooseMode = false;
		initViews();
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            public boolean doExecUrl(Activity actMain, View srcView,
                                     String cmdLine) {
                return handleUrlCmd(srcView, cmdLine);
            }
        });
		
	}

	/**
	 * Returns true only for commands starting with the add-organization prefix; every other
	 * command yields false.
	 */
	protected boolean handleUrlCmd(View srcView, String cmdLine) {
		if (cmdLine.startsWith("cmd://addOrg/")) {
			// The request code 1000 in this URL is the one onActivityResult checks before
			// reloading.
			UserApp.gotoUrlFromContext(this, "act://choose_community/?actRequestCode=1000&chooseType=1");
			return true;
		}
		return false;
	}

	protected void initViews(){
		if (chooseMode) {
			findViewById(R.id.right_layout).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
		}
		listView = (XListView)findViewById(R.id.orgList);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		editButton = (TextView)findViewById(R.id.edit);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adapter != null){
					// The button's current caption is the only record of the mode, so the text
					// comparison decides which way to toggle.
					if (editButton.getText().toString().equals("编辑")){
						editButton.setText("完成");
						adapter.setEditMode(true);
					}
					else {
						editButton.setText("编辑");
						adapter.setEditMode(false);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the add-organization screen triggers a reload; cancels
		// leave the list as it is.
		if (requestCode==1000 && resultCode==Activity.RESULT_OK){
			loadOrgList();
		}
	}

	@Override
	public void onRefresh() {
		loadOrgList();
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	protected void onResume() {
		PageTrackHelper.onPageResume(this);
		super.onResume();
		if (!loaded){
			loaded = true;
			// Snapshot of the refresh parameter, compared on later resumes to detect a change made
			// elsewhere.
			refreshState = UserParams.buildQuery(new String[]{
					"REFRESH_ORG_LIST"
			});
			loadOrgList();
		}else{
			if(UserParams.paramsChanged(refreshState, new String[]{
					"REFRESH_ORG_LIST"
			})) {
				refreshState = UserParams.buildQuery(new String[]{
						"REFRESH_ORG_LIST"
				});
				loadOrgList();
			}
		}
	}

	protected void loadOrgList() {

		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.theCtx = this;
		dl.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=10572";
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@SuppressWarnings("unchecked")
			@Override
			public void onDataLoaded(CtDataLoader dl) {
				if (dl.resultCode.equals("0")) {
					// The list is rebuilt from the response's row and column-name lists under
					// itemList and colNameList.
					List<Map<String, Object>> orgs = DataUtils.getMapList(dl.dataMap, null, "itemList", "colNameList");
					orgItems.clear();
					orgItems.addAll(orgs);
					// The adapter is created lazily on the first successful load; later loads only
					// notify it because it holds orgItems itself.
					if (adapter == null) {
						adapter = new OrgListAdapter(MyOrgListActivity.this, orgItems);
						adapter.setFinishOnDone(chooseMode);
						listView.setAdapter(adapter);
					}
					else {
						adapter.notifyDataSetChanged();
					}
				}
				// Reached for every completed load, including a non-"0" result code, so the pull
				// indicator always stops.
				listView.stopRefresh();
				listView.stopLoadMore();
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showLongToast(MyOrgListActivity.this, msg);
				listView.stopRefresh();
				listView.stopLoadMore();
			}

			@Override
			public void onDataCanceled() {
				listView.stopRefresh();
				listView.stopLoadMore();
			}

			@Override
			public void afterFetchData() {
			}
		});
		dl.cacheExpireTm = 0;
		dl.showProgress = true;
		dl.loadData();
	}
}
