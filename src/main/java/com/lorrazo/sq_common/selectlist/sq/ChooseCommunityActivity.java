/*
 * Lets the user pick a community, either from a list fragment or from a header of nearby
 * communities found by device location. The mode comes from the "chooseType" extra (0 to 3) and
 * changes the header, the buttons and the result returned. A tapped nearby row goes to
 * pickCommunity, which loads that community's sub-areas and may show a dialog before calling
 * submitCommunity. submitCommunity posts the choice to the server, sets a mode-specific result and
 * finishes. Command URLs from tagged views all pass through urlExecListener into handleCommand.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.FunctionListCache;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCommunityActivity extends CtFragmentActivity implements View.OnClickListener {

	protected ChooseCommunityFragment fragment;
	private LinearLayout itemContainer;
	private View headerView;
	private TextView okButton;
	private TextView locationText;
	/**
	 * Mode read from the intent: 0 may show the own-org view, 1 clears an org-list refresh flag, 2
	 * returns JSON data and shows the OK button, 3 hides the nearby header and returns address
	 * data.
	 */
	private int chooseType = 0;
	/**
	 * Set only from a location fix that passes the check in onLocated.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Shared by the activity, the header and the fragment (as adHelper), so every command URL
	 * reaches handleCommand; it returns true only when handleCommand consumed the URL.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view,
                String actUrl) {
            if (handleCommand(view, actUrl))
                return true;
            return false;
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_choose_community);
		// The extra is a string, and 0 is the fallback passed to DataUtils.toInt.
		chooseType = DataUtils.toInt(getIntent().getStringExtra("chooseType"), 0);
		okButton = (TextView) findViewById(R.id.tv_ok);
		if (UserApp.getInstance().isLoggedIn()
				&& chooseType == 0) {
			findViewById(R.id.myOrg).setVisibility(View.VISIBLE);
		}else if (chooseType == 2){
			okButton.setVisibility(View.VISIBLE);
		}
		// Writes the parsed mode back as a string, so anything that reads the intent later sees
		// the same value this activity uses.
		getIntent().putExtra("chooseType", "" + chooseType);
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		setupFragment();
	}

	protected void setupFragment(){
		// Needs setContentView to have run first, because the fragment is looked up by R.id.frg in
		// the inflated layout.
		fragment = (ChooseCommunityFragment) findFragment(R.id.frg);
		fragment.setQueryParams("type=1");
		fragment.adHelper = urlExecListener;
		// The list is a fixed chooser: paging, pull refresh and auto-load are switched off, and
		// the query is fixed to type=1.
		fragment.refreshLayout.setPullLoadEnable(false);
		fragment.refreshLayout.setPullRefreshEnable(false);
		fragment.chooseMode = true;
		fragment.setAutoLoad(false);
		fragment.chooseType = chooseType;
		// the nearby-community header is not shown for choose type 3
		if(chooseType != 3){
			// The null check keeps a repeated setupFragment call from adding the header twice, but
			// location is still requested each time.
			if(headerView == null){
				headerView = LayoutInflater.from(this).inflate(R.layout.act_choose_community_header, null);
				locationText = (TextView) headerView.findViewById(R.id.textView);
				itemContainer = (LinearLayout) headerView.findViewById(R.id.layout);
				CtActEnvHelper.createCtTagUIEx(this, headerView, null, urlExecListener);
				fragment.refreshLayout.addHeaderView(headerView);
			}
			requestLocation();
		}
	}


	protected boolean handleCommand(View view, String actUrl) {
		if (actUrl.startsWith("cmd://getLocation/")) {
			// The label text doubles as a busy flag: while it shows the searching message, another
			// tap does not start a second location request.
			if(!locationText.getText().toString().equals("正在查找附近社区...")){
				requestLocation();
				locationText.setText("正在查找附近社区...");
			}
			return true;
		}
		// Mode 2 returns the fragment's selected items as JSON under "data", and mode 3 hands the
		// commit to the fragment; other modes still report the command as handled.
		if (actUrl.startsWith("cmd://commit_orgs")) {
			if (chooseType == 2){
				Intent intent=new Intent();
				intent.putExtra("data",  DataUtils.toJson(fragment.getSelectedItems()));
				setResult(RESULT_OK, intent);
				finish();
			}else if(chooseType == 3){
				fragment.commitSelection((Map<String,Object>)null);
			}
			return true;
		}
		return false;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request codes 10010 and 10011 with RESULT_OK are acted on; anything else is
		// ignored.
		if(!(requestCode == 10010 || requestCode == 10011)) return;
		if(resultCode != RESULT_OK) return;
		// Mode 2 forwards to the fragment so the selection stays open, mode 3 passes the returned
		// data through unchanged, and other modes just finish with OK.
		if(chooseType == 2){
			fragment.onActivityResult(requestCode, resultCode, data);
		}else if (chooseType == 3){
			setResult(RESULT_OK, data);
			finish();
		}else{
			setResult(RESULT_OK);
			finish();
		}
    }

	//定位
	public void requestLocation(){
		// The helper is configured (addrMode 1, three remaining fixes) before startLocating is
		// called.
		LocationHelper locHelper = UserApp.getInstance().createHelper();
		locHelper.addrMode = 1;
		locHelper.remainingFixes = 3;
		locHelper.startLocating(this, new LocationHelper.LocationListener() {
			@Override
			public void onLocated(double aLongitude, double aLatitude, String aName, String aAddress) {
				// A fix with either coordinate below 1, such as 0,0, is dropped without touching
				// the label.
				if (aLongitude < 1 || aLatitude < 1)
					return;
				latitude = aLatitude;
				longitude = aLongitude;
				loadNearbyCommunities(longitude, aLatitude);
			}

			@Override
			public void onError(String errMsg) {
				locationText.setText("定位失败，请点击重新定位");
			}

			@Override
			public void onCancel() {
				locationText.setText("定位失败，请点击重新定位");
			}
		}, false);
	}

	//加载附近社区
	private void loadNearbyCommunities(double aLongitude, double aLatitude){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				itemContainer.removeAllViews();
				// A missing map, a missing itemList or a non-list itemList all end with the "none
				// nearby" label.
				if(loader.dataMap == null || loader.dataMap.get("itemList") == null || !(loader.dataMap.get("itemList") instanceof List)){
					locationText.setText("附近暂无相关社区");
					locationText.setTag("");
					return;
				}
				List<Map<String, Object>> itemList = DataUtils.toMapList(loader.dataMap.get("itemList"));
				if(itemList.size() == 0){
					locationText.setText("附近暂无相关社区");
					locationText.setTag("");
					return;
				}
				locationText.setText("附近社区");
				locationText.setTag("");
				// The label is disabled once real results are listed.
				locationText.setEnabled(false);
				View rowView;
				TextView communityName;
				String name;
				for(Map<String, Object> item:itemList){
					// Null entries are skipped, so a non-empty list can still produce no rows; the
					// child-count check below covers that case.
					if(item == null)continue;
					rowView = LayoutInflater.from(ChooseCommunityActivity.this).inflate(R.layout.act_choose_community_item, null);
					communityName = (TextView) rowView.findViewById(R.id.textView);
					// The short name is preferred, and the full name is used when the short one is
					// empty.
					name = DataUtils.toStr(item.get("名称简称"));
					if(name.length() == 0) name = DataUtils.toStr(item.get("名称"));
					communityName.setText(name);
					communityName.setTextColor(getResources().getColor(R.color.lr_red));
					// The row's tag carries the community map that onClick reads back.
					rowView.setTag(item);
					rowView.setOnClickListener(ChooseCommunityActivity.this);
					itemContainer.addView(rowView);
				}
				if(itemContainer.getChildCount() == 0){
					locationText.setText("附近暂无相关社区");
					locationText.setTag("");
				}
			}
			@Override
			public void onDataError(String msg) {
				locationText.setText("查找附近社区出现错误 " + msg);
			}
			@Override
			public void onDataCanceled() {}
			@Override
			public void afterFetchData() {}
		});
		dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"wisq_lbsgetsq.nx?lat="+aLatitude+"&lng="+aLongitude;
		dataLoader.init(this, 1);
		// showProgress is set after init, so the nearby lookup runs without a progress indicator.
		dataLoader.showProgress = false;
		dataLoader.loadData();
	}

	@Override
	public void onClick(View view) {
		// Only views tagged with a Map, as the nearby rows are, start a pick; other clicks do
		// nothing.
		if(view.getTag() == null || !(view.getTag() instanceof Map<?,?>) )return;
		pickCommunity(DataUtils.toMap(view.getTag()));
	}

	private void pickCommunity(final Map<String,Object> item){
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // If the community has a non-empty sub-area list, the user chooses from a dialog;
                // otherwise it is submitted with no sub-area.
                if(loader.dataMap.get("itemList") != null && loader.dataMap.get("itemList") instanceof List<?> && ((List<?>)loader.dataMap.get("itemList")).size()>0) {
                    final List<Map<String, Object>> list = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
                    // Slot 0 is the "no sub-area" option, so a dialog index maps to list index
                    // which-1; for example which=2 picks list.get(1), and which=0 submits null.
                    String[] alertSelect = new String[list.size()+1];
					alertSelect[0] = "不选择小区";
                    for (int i=0;i<list.size();i++){
                        String name = DataUtils.toStr(list.get(i).get("名称简称"));
                        if(name.length() == 0) name = DataUtils.toStr(list.get(i).get("名称"));
                        alertSelect[i+1] = name;
                    }
                    UserApp.createAlertBuilder((Context) ChooseCommunityActivity.this).setItems(alertSelect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							if(which > 0){
								submitCommunity(item, list.get(which - 1));
							}else{
								submitCommunity(item, null);
							}
                        }
                    })
                    .setTitle("选择所在小区")
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
                }else{
                    submitCommunity(item, null);
                }
            }
            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(ChooseCommunityActivity.this, "错误", msg);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        });

        // The sub-area lookup is keyed by the picked community's ID.
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11141&pid="+item.get("ID");
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

	private void submitCommunity(final Map<String, Object> community, final Map<String,Object> item){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Without an itemList in the response nothing is set and the activity stays open.
				if(loader.dataMap.get("itemList") != null){
					if(chooseType == 0){
						List<Map<String, Object>> commList = DataUtils.toMapList(loader.dataMap.get("itemList"));
						// walk the tree from the root ("0") down, one level per index
						SparseArray<String> commTreeMapArray = new SparseArray<String>();
						commTreeMapArray.put(0, "0");
						for(int i=1;i<5;i++){
							for(Map<String,Object> node:commList){
								if((""+node.get("PID")).equals(commTreeMapArray.get(i-1,null))){
									commTreeMapArray.put(i, ""+node.get("ID"));
									break;
								}
							}
						}
						SelectListHelper.applyCommunity(ChooseCommunityActivity.this, community, commTreeMapArray, item);
						if(UserApp.getInstance().isLoggedIn()){
							// For a logged-in user, admin flags, role flags and function lists are
							// reloaded with forced refresh for the ids OrgStore holds after
							// applyCommunity.
							AdminRoleManager.getInstance().loadAdminFlags(OrgStore.getCurSqPId(), OrgStore.getCurOrgId(), getApplicationContext(), true);
							AdminRoleManager.getInstance().loadRoleFlags(getApplicationContext(),OrgStore.getCurXqId(),true);
							FunctionListCache.getInstance().loadFunctions(getApplicationContext(),OrgStore.getCurXqId(),true);
						}
						setResult(Activity.RESULT_OK);
					}else if(chooseType == 1){
						// Mode 1 clears the REFRESH_ORG_LIST user parameter.
						UserParams.removeParams("REFRESH_ORG_LIST");
						setResult(Activity.RESULT_OK);
					}else if(chooseType == 2){
						Intent intent = new Intent();
						intent.putExtra("data", DataUtils.toJson(community));
						setResult(Activity.RESULT_OK, intent);
					}else if(chooseType == 3){
						// the address form's area (jddata "addr"): the community, then the 小区 picked
						List<Map<String, Object>> addr = new ArrayList<Map<String, Object>>();
						addr.add(community);
						if(item != null){
							String name = DataUtils.toStr(item.get("名称简称"));
							// Adds a "显示名称" entry to the picked sub-area map, using the short name
							// or the full name when the short one is empty.
							item.put("显示名称", name.length() > 0 ? name : DataUtils.toStr(item.get("名称")));
							addr.add(item);
						}
						Map<String, Object> jd = new HashMap<String, Object>();
						jd.put("addr", addr);
						setResult(Activity.RESULT_OK, new Intent().putExtra("jddata", DataUtils.toJson(jd)));
					}
					// Runs for every mode once itemList is present; a mode outside 0 to 3 finishes
					// without setting a result.
					finish();
				}
			}
			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(ChooseCommunityActivity.this, "错误", msg);
			}
			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("操作中止");
			}
			@Override
			public void afterFetchData() {
			}
		});

		dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId="+community.get("ID")+"&addparam_userId="+UserApp.getInstance().getUserId();
		// The cache expiry is set to 0 for this submission only; the other loaders here leave it
		// at its default.
		dataLoader.cacheExpireTm = 0L;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * Does nothing when okButton has not been looked up yet.
	 */
	public void setOkVisible(boolean visible){
		if(okButton != null){
			okButton.setVisibility(visible ? View.VISIBLE:View.GONE);
		}
	}
}
