/*
 * Lists video conferences the same way the safety course screen lists courses, but without an add
 * action. Each onResume runs refreshList, which builds a key from the user key, the PLAZAWXBBS_
 * update counter and the current organisation. The list fragment is reconfigured and reloaded only
 * when that key changes. onExecUrl returns false for every URL.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.CommCtListAdapter;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_find.R;

/**
 * 视频会议
 *
 */
public class SqVideoConferencesActivity extends CtFragmentActivity{	
	private CommCtPgListFragment listFragment;
	/**
	 * Starts empty so the first resume always loads.
	 */
	private String lastParams = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_videoconferences);
		// The same handler is later given to the list fragment in refreshList.
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "视频会议");
	}	
	@SuppressWarnings("deprecation")
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View view, String urlS) {
			return onExecUrl(view, urlS);
		}
	};
	@SuppressLint("NewApi")
	public boolean onExecUrl(final View srcObj,String urlS) {
		
		return false;
	}
	@Override protected void onResume() {
		PageTrackHelper.onPageResume(this); 
		super.onResume();
		refreshList();
	}

	@Override protected void onPause() {
		PageTrackHelper.onPagePause(this); 
		super.onPause();
	}
	
	public void refreshList() {
		String ns = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId())
				+ "&QID=" + OrgStore.getCurSqPId() + "&SQID=" + OrgStore.getCurOrgId();
		// Skips the reload when user key, organisation and counter are unchanged since the last resume.
		if (lastParams.equals(ns)) return;
		lastParams = ns;
		listFragment = (CommCtPgListFragment)findFragment(R.id.frg_wxlist);
		// With no current organisation the filter is cleared rather than left from an earlier one.
		if(OrgStore.getCurOrgId() != null){
			listFragment.listLoader.extraParams = "&addparam_QID="+OrgStore.getCurSqPId()+"&addparam_SQID="+OrgStore.getCurOrgId();
		}else{
			listFragment.listLoader.extraParams = "";
		}
		((CommCtListAdapter)listFragment.headerAdapter).msgHelper = new VideoCoverAdapter();
		((CommCtListAdapter)listFragment.headerAdapter).msgHelper.init(this, listFragment.listLoader);
		listFragment.setExtraParams("type=1");
		listFragment.reloadData(true);
		listFragment.urlExecEvent = urlExecEvent;
	}
}
