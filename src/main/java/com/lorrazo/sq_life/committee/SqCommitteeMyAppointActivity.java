/*
 * Shows the signed-in user's mail items and appointments in two lists, switched by two tabs.
 * initViews reads the "type" extra before onCreate branches on it, so that call must come first.
 * Type 0 keeps both tabs and loads both lists with the mail tab selected. Type 1 shows only mails,
 * and type 2 shows only appointments, each with its own header. Each loader fetches by user id and
 * hands the data map to showMails or showAppoints, which refill the backing list and set the empty
 * hint.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqCommitteeMyAppointActivity extends Activity {
	private TextView mailTab;
	private TextView appointTab;
	private XListView appointList;
	private XListView mailList;
	private AppointmentListAdapter appointAdapter;
	private MailListAdapter mailAdapter;

	private List<Map<String, Object>> appoints = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> mails = new ArrayList<Map<String, Object>>();
	/**
	 * Screen mode from the "type" extra; it stays 0 until initViews runs.
	 */
	private int type = 0;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		public boolean doExecUrl(Activity activity, View v, String url) {
			return handleExecUrl(v, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_committee_myappoint);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		initViews();
		if (type == 0) {
			loadMails();
			loadAppoints();
		} else if (type == 1) {
			loadMails();
		} else if (type == 2) {
			// For type 2 this header replaces the one initViews set, since it is applied
			// afterwards.
			CtActEnvHelper.setViewValue(this, "middle_title", "我的预约");
			loadAppoints();
		}
	}

	private void loadAppoints() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				showAppoints(ldr.dataMap);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqCommitteeMyAppointActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});

		loader.showProgress = true;
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/userlists&userId=" + UserApp.getInstance().getUserId();
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	private void loadMails() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader ldr) {
				showMails(ldr.dataMap);
			}

			public void onDataError(String err) {
				UserApp.showDialogMessage(SqCommitteeMyAppointActivity.this, "错误", err);
			}

			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			public void afterFetchData() {
			}
		});

		loader.showProgress = true;
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=mail/userlists&userId=" + UserApp.getInstance().getUserId();
		loader.init(this, 1);
		loader.cacheExpireTm = 0;
		loader.loadData();
	}
	
	protected void showMails(Map<String, Object> dataMap) {
		mails.clear();
		if (dataMap.get("itemList") != null
				&& dataMap.get("itemList") instanceof List) {
			mails = DataUtils.toMapList(dataMap.get("itemList"));
		}
		// An empty result enables pull-load and marks no more data, which is how this list carries
		// its hint text; a non-empty result turns both off.
		if (mails.size() == 0) {
			mailList.setPullLoadEnable(true);
			mailList.setNoMoreData(true);
			mailList.setNoMoreDataHint("暂无历史信息");
		} else {
			mailList.setPullLoadEnable(false);
			mailList.setNoMoreData(false);
			mailList.setNoMoreDataHint("暂无历史信息");
		}
		if (mailAdapter == null) {
			mailAdapter = new MailListAdapter(this, mails);
			mailList.setAdapter(mailAdapter);
		} else {
			mailAdapter.notifyDataSetChanged();
		}
	}

	protected void showAppoints(Map<String, Object> dataMap) {
		// Cleared and refilled in place so the AppointmentListAdapter created on the first call
		// keeps pointing at the same list; a missing or non-list itemList leaves it empty.
		appoints.clear();
		if (dataMap.get("itemList") != null
				&& dataMap.get("itemList") instanceof List) {
			appoints.addAll(DataUtils.toMapList(dataMap.get("itemList")));
		}
		if (appoints.size() == 0) {
			appointList.setPullLoadEnable(true);
			appointList.setNoMoreData(true);
			appointList.setNoMoreDataHint("暂无预约信息");
		} else {
			appointList.setPullLoadEnable(false);
			appointList.setNoMoreData(false);
			appointList.setNoMoreDataHint("暂无预约信息");
		}
		if (appointAdapter == null) {
			appointAdapter = new AppointmentListAdapter(this, appoints);
			appointList.setAdapter(appointAdapter);
		} else {
			appointAdapter.notifyDataSetChanged();
		}
	}

	private void initViews() {
		appointList = (XListView) findViewById(R.id.lv_appoint);
		mailList = (XListView) findViewById(R.id.lv_mail);
		appointList.setPullLoadEnable(false);
		appointList.setPullRefreshEnable(false);
		mailList.setPullLoadEnable(false);
		mailList.setPullRefreshEnable(false);
		mailTab = (TextView) findViewById(R.id.tab1);
		appointTab = (TextView) findViewById(R.id.tab2);
		// Tab clicks only toggle selection and visibility; in type 0 both lists were already
		// loaded, so switching tabs makes no request.
		mailTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mailTab.setSelected(true);
				appointTab.setSelected(false);
				mailList.setVisibility(View.VISIBLE);
				appointList.setVisibility(View.GONE);
			}
		});
		appointTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appointTab.setSelected(true);
				mailTab.setSelected(false);
				appointList.setVisibility(View.VISIBLE);
				mailList.setVisibility(View.GONE);
			}
		});
		
		appointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item ids index appoints directly; ids outside the list are ignored.
				if (id < 0 || id >= appoints.size()){
					return;
				}
				Intent intent = new Intent(SqCommitteeMyAppointActivity.this, SqAppointDetailActivity.class);
				intent.putExtra("appointid", DataUtils.toStr(appoints.get((int) id).get("appointid")));
				// Request code 1 is matched in onActivityResult to reload appointments after the
				// detail screen returns RESULT_OK.
				startActivityForResult(intent, 1);
			}
			
		});
		
		mailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id < 0 || id >= mails.size()){
					return;
				}
				
				// Mail details start without a result, so the mail list is not refreshed on
				// return.
				Intent intent = new Intent(SqCommitteeMyAppointActivity.this, SqLetterDetailActivity.class);
				intent.putExtra("mailid", DataUtils.toStr(mails.get((int) id).get("mailid")));
				startActivity(intent);
			}
			
		});
		// The mail tab starts selected; for type 0 both lists keep their layout-defined
		// visibility.
		mailTab.setSelected(true);
		appointTab.setSelected(false);

		// Missing extras pass null to DataUtils.toInt with 0 given as the default.
		type = DataUtils.toInt(getIntent().getExtras() == null ? null : getIntent().getExtras().get("type"),0);
		if (type == 1) {
			findViewById(R.id.layout_tab).setVisibility(View.GONE);
			mailList.setVisibility(View.VISIBLE);
			appointList.setVisibility(View.GONE);
			CtActEnvHelper.setViewValue(this, "middle_title", "书记信箱");
		} else if (type == 2) {
			findViewById(R.id.layout_tab).setVisibility(View.GONE);
			mailList.setVisibility(View.GONE);
			appointList.setVisibility(View.VISIBLE);
			CtActEnvHelper.setViewValue(this, "middle_title", "办事预约");
		} else {
			if (type == 0) {
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request from the appointment detail is handled; other results just go to the
		// superclass.
		if (resultCode == RESULT_OK && requestCode == 1) {
			loadAppoints();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTrackHelper.onPagePause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageTrackHelper.onPageResume(this);
	}

	/**
	 * Returns false for every URL; no link is handled by this screen.
	 */
	public boolean handleExecUrl(View v, String url) {
		return false;
	}
}
