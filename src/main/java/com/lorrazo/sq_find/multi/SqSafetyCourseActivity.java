package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.CommCtListAdapter;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_find.R;

/**
 * 安全课程
 *
 */
public class SqSafetyCourseActivity extends CtFragmentActivity{	
	private CommCtPgListFragment listFragment;
	/**
	 * Starts empty so the first refreshList after creation always loads.
	 */
	private String lastParams = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_safetycourse);
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "安全课程");
		// Only committee or staff roles see the add icon.
		if(AdminRoleManager.getInstance().hasCommitteeRole() || AdminRoleManager.getInstance().isStaffRole()){
			findViewById(R.id.iv_add).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.iv_add).setVisibility(View.GONE);
			
		}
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
		if(urlS.startsWith("cmd://add/")){
			if(!UserApp.getInstance().isLoggedIn()){
				// ##登陆
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			}
			else{
				// When a draft exists the user picks between starting a new course, opening the
				// draft box, or cancelling.
				if(Boolean.valueOf(DraftHelper.hasDraft(this, "sq_course"))){
					UserApp.showDialog(UserApp.createAlertBuilder(this)
					.setTitle("提示")
					.setMessage("您的草稿箱里有草稿，是否继续发布新教程？")
					.setPositiveButton("发布新教程", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openPublish();
						}
					}).setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(SqSafetyCourseActivity.this,SqDraftsActivity.class);
							// Uses the same sq_course table name the publish screen writes its
							// drafts to.
							it.putExtra("draftTableName", "sq_course");
							startActivity(it);
						}
					})
					.setNegativeButton("取消", null).create());
				}else{
					openPublish();
				}
			}
			return true;
		}		
		return false;
	}
	
	private void openPublish() {
		Intent intent = new Intent(this,SqPublishSafetyCourseActivity.class);
		// Passed as addparam_typeId; the publish screen sends it on submit unless a loaded draft
		// replaces it.
		intent.putExtra("addparam_typeId", "115");
		startActivity(intent);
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
		// Reloads only when the user key, the current organisation or the update counter changes. A successful publish
		// increments the PLAZAWXBBS_ counter, so the list reloads after a new course.
		if (lastParams.equals(ns)) return;
		lastParams = ns;
		// The fragment is looked up again on each reload rather than kept from onCreate.
		listFragment = (CommCtPgListFragment)findFragment(R.id.frg_wxlist);
		if(OrgStore.getCurOrgId() != null){
			// With no current organisation the filter is cleared, so a previous organisation's
			// parameters do not linger.
			listFragment.listLoader.extraParams = "&addparam_QID="+OrgStore.getCurSqPId()+"&addparam_SQID="+OrgStore.getCurOrgId();
		}else{
			listFragment.listLoader.extraParams = "";
		}
		((CommCtListAdapter)listFragment.headerAdapter).msgHelper = new VideoCoverAdapter();
		((CommCtListAdapter)listFragment.headerAdapter).msgHelper.init(this, listFragment.listLoader);
		listFragment.setExtraParams("type=1");
		listFragment.reloadData(true);
		// Set after reloadData, so taps in list rows also reach onExecUrl.
		listFragment.urlExecEvent = urlExecEvent;
	}	
}
