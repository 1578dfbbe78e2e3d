/*
 * Shows the events screen: a horizontal strip of event types fetched from the server, above a
 * pull-to-refresh list fragment. The activity hands the chosen type to the fragment by writing
 * "typeId", "QID" and "SQID" into its own Intent extras before calling reloadData, so those extras
 * are state shared between the two. onCreate sets the title from pageType, wires the views and
 * then requests the types. applyTypeData selects the first type and loads its list, and onResume
 * reloads the current type when the user or their data counter has changed. Command URLs from the
 * tagged UI lead to the add and search actions.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.common.ui.HorizontalListView;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;
import com.lorrazo.sq_events.search.SqEventsSearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqEventsActivity extends CtFragmentActivity {
	private HorizontalListView typeListView;
	private SqEventsListFragment listFragment;
	private EventTypeAdapter typeAdapter;
	private List<Map<String, Object>> typeItems = new ArrayList<Map<String, Object>>();
	/**
	 * Starts empty, so the first onResume always records a fresh key.
	 */
	private String lastUserKey = "";
	/**
	 * Passed both to the tagged UI and, after the types load, to the list fragment, so command
	 * URLs from either one reach handleCmdUrl.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View v, String url) {
			return SqEventsActivity.this.handleCmdUrl(v, url);
		}
	};
	/**
	 * "0" is the default page. "1" changes the title and the type URL, and only "0" filters types
	 * in applyTypeData.
	 */
	private String pageType = "0" ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_events);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "活动");
		if (getIntent().hasExtra("pageType")) {
			pageType = getIntent().getStringExtra("pageType") ;
			if (pageType.equals("1")) {
				CtActEnvHelper.setViewValue(this, "middle_title", "五微行动");
			}
		}
		initViews();
		loadTypeData();
	}

	@Override
	protected void onResume() {
		PageTrackHelper.onPageResume(this);
		super.onResume();
		reloadIfUserChanged();
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}
	
	public void reloadIfUserChanged() {
		// Combines the user id with that user's data counter, for example "UID=42&DTID=3". Logging
		// in as someone else or bumping the counter changes the key.
		String k = "UID=" + UserApp.getInstance().getUserId() + "&DTID="
				+ UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		if (lastUserKey.equals(k))
			return;
		lastUserKey = k;
		// The key is still recorded here, so a change seen before the types load or before
		// anything is selected causes no later reload.
		if (typeAdapter == null || typeItems.size() <= 0
				|| typeAdapter.getSelectedPosition() == -1)
			return;
		int position = typeAdapter.getSelectedPosition();
		getIntent().putExtra("typeId",
				DataUtils.toStr(typeItems.get(position).get("ID")));
		listFragment.reloadData(true);
	}

	public boolean handleCmdUrl(View v, String url) {
		if (url.startsWith("cmd://add/")) {
			onAddClicked();
			return true;
		}
		if (url.startsWith("cmd://search/")) {
			UserApp.gotoUrlWithContext(this, "act://" + SqEventsSearchActivity.class.getName());
			return true;
		}
		// Any other URL is reported as not handled.
		return false;
	}

	/**
	 * Checks login, then organization, then drafts, in that order. Each failed check redirects and
	 * stops.
	 */
	private void onAddClicked() {
		if (!UserApp.getInstance().isLoggedIn()) {
			UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			return;
		}
		if (OrgStore.getOrgInfo(this) == null) {
			UserApp.gotoUrlWithContext(this, "cmd://sww/?checkChooseOrg=1");
			return;
		}
		// "sq_event1" is the draft table that is also opened from the neutral button, so the check
		// and the drafts screen refer to the same drafts.
		if (Boolean.valueOf(DraftHelper.hasDraft(SqEventsActivity.this,
				"sq_event1")) == true) {
			UserApp.showDialog(
					UserApp.createAlertBuilder((Context) SqEventsActivity.this)
							.setTitle("提示")
							.setMessage("您的草稿箱里有草稿，是否继续发布新活动？")
							.setPositiveButton("发布新活动",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											UserApp.gotoUrlWithContext(
													SqEventsActivity.this,
													"act://"
															+ SqPublishEventActivity.class
																	.getName());
										}
									})
							.setNeutralButton("去草稿箱",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													SqEventsActivity.this,
													SqDraftsActivity.class);
											intent.putExtra("draftTableName",
													"sq_event1");
											SqEventsActivity.this
													.startActivity(intent);
										}
									}).setNegativeButton("取消", null)
							.create());
			return;
		} else {
			UserApp.gotoUrlWithContext(
					this,
					"act://" + SqPublishEventActivity.class.getName());
		}

	}

	private void initViews() {
		typeListView = (HorizontalListView) findViewById(R.id.hlistview);
		listFragment = (SqEventsListFragment) findFragment(R.id.frg_wxlist);
		Intent intent = getIntent();
		// The test is on the current id, but QID takes the parent id. With no current id, both
		// fall back to "0".
		if (OrgStore.getCurSqId() != null) {
			intent.putExtra("QID", OrgStore.getCurSqPId());
			intent.putExtra("SQID", OrgStore.getCurSqId());
		} else {
			intent.putExtra("QID", "0");
			intent.putExtra("SQID", "0");
		}
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Selection, redraw, the typeId extra and then the reload must go in this order,
				// because the fragment reads the extra when it reloads.
				typeAdapter.setSelectedPosition(position);
				typeAdapter.notifyDataSetChanged();
				getIntent().putExtra(
						"typeId",
						DataUtils.toStr(typeItems.get(position)
								.get("ID")));
				// 查询列表
				listFragment.reloadData(true);
			}
		});
		if (AppPackageChecker.isSpecialPackage())
			findViewById(R.id.iv_add).setVisibility(View.GONE);
	}

	private void loadTypeData() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				applyTypeData(loader.dataMap);
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(SqEventsActivity.this, "错误", msg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		loader.showProgress = true;
		// pageType "1" asks the server for converter 17500, and every other page asks for 12041.
		if (pageType.equals("1")) {
			loader.custDataUrl = UserApp.getServerUrl()
					+ "ct/cvt.nx?cvtId=17500&isWM=1&addparam_appType=${APPTYPE}";
		}else {
			loader.custDataUrl = UserApp.getServerUrl()
					+ "ct/cvt.nx?isWM=1&cvtId=12041&addparam_appType=${APPTYPE}";
		}
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	// 应用分类数据
	private void applyTypeData(Map<String, Object> data) {
		// A response without "colNameList", or with an empty list, returns early and keeps the
		// previous types and list.
		if (!data.containsKey("colNameList"))
			return;
		List<Map<String, Object>> ls = DataUtils.getMapList(data, null,
				"itemList", "colNameList");
		if (ls == null || ls.size() <= 0)
			return ;
		typeItems.clear();
		// On the default page, users whose ISBUSINESS is not "1" do not get the "精选好货" type. For
		// example, three server types that include it show as two.
		if (pageType.equals("0")) {
			if ("1".equals(UserApp.getInstance().getUserInfo("ISBUSINESS"))) {
				typeItems.addAll(ls);
			} else {
				for (Map<String, Object> item : ls)
					if (!DataUtils.toStr(item.get("NAME")).equals("精选好货"))
						typeItems.add(item);
			}
		}else {
			typeItems.addAll(ls);
		}
	

		// The adapter wraps typeItems itself, so clearing and refilling that list is enough. Later
		// loads only reset the selection to the first row and redraw.
		if (typeAdapter == null) {
			typeAdapter = new EventTypeAdapter(this, typeItems);
			typeAdapter.setSelectedPosition(0);
			typeListView.setAdapter(typeAdapter);
		} else {
			typeAdapter.setSelectedPosition(0);
			typeAdapter.notifyDataSetChanged();
		}
		// The list can be empty here when filtering removed every type. In that case no list load
		// is started.
		if (typeItems.isEmpty())
			return;
		getIntent().putExtra("typeId",
				DataUtils.toStr(typeItems.get(0).get("ID")));
		// Extra params are set before the reload. The URL handler is attached only after the
		// reload is requested.
		listFragment.setExtraParams("type=1");
		listFragment.reloadData(true);
		listFragment.urlExecEvent = urlExecEvent;
	}

}
