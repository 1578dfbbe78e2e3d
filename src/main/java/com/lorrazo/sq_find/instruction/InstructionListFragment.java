/*
 * A pull-to-refresh list of instructions for one category, whose id reaches the fragment through
 * the arguments set in newInstance. setupList chooses the row layout, texts and data URL, and
 * narrows the URL to the current organisation when one is set. Loading waits until the fragment is
 * both attached and visible to the user. Even then it reloads only when a key built from the user
 * and an update counter differs from the last one used, so returning to a tab does not refetch
 * unchanged data. Row clicks go through an InstructionClickBinder placed on the list adapter when
 * the fragment attaches.
 */
package com.lorrazo.sq_find.instruction;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.activity.CommCtListAdapter;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_find.R;

public class InstructionListFragment extends PullListFragment {

	/**
	 * 启动列表参数：分类ID
	 */
	private String typeId;

	/**
	 * Empty at start, so the first visible check always loads.
	 */
	private String lastRequestKey="";

	public boolean pullLoadEnable = true;

	public static InstructionListFragment newInstance(String typeId) {
		Bundle args = new Bundle();
		args.putString("typeId", typeId);
		InstructionListFragment fragment = new InstructionListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override protected void initLoaderAndAdapter() {
		listLoader = new ListLoader();
		headerAdapter = new CommCtListAdapter();
	}

	/**
	 * setUserVisibleHint can run before the fragment is attached. This flag keeps checkVisibility
	 * from loading until onAttach has run.
	 */
	private boolean attached = false;

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		((CommCtListAdapter) this.headerAdapter).msgHelper = new InstructionClickBinder();
		((CommCtListAdapter) this.headerAdapter).msgHelper.init(activity, this.listLoader);
		attached = true;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("InstructionListFragment", "onActivityCreated: ");
		checkVisibility();
	}

	@Override public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		checkVisibility();
	}

	private void checkVisibility() {
		if (attached && getUserVisibleHint()) {
			Log.i("InstructionListFragment", "UserVisible: " + typeId);
			checkIfDataChanged();
		}else if (attached && !getUserVisibleHint()){
			Log.i("InstructionListFragment", "UserINVisible: " + typeId);
		}
	}

	/**
	 * 仅在请求参数（用户和更新计数）变化时重新加载列表
	 */
	public void checkIfDataChanged() {
		// For example, user key U1 with counter 3 gives "UID=U1&DTID=3". A new counter value or a
		// different user changes the key and forces a reload.
		String paramkey = "UID="
		  + UserApp.getInstance().getUserIdKey()
		  +"&DTID="
		  + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		if (this.lastRequestKey.equals(paramkey))
			return;
		Log.i("InstructionListFragment", "checkIfDataChanged: ");
		this.lastRequestKey = paramkey;
		this.setExtraParams("type=1");
		this.reloadData(true,false);
	}

	@Override public void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l,v,pos,id);
	}

	@Override
	protected void refreshList() {
		// The public pullLoadEnable flag is applied before the base refresh, so a change to it
		// takes effect on that refresh.
		refreshLayout.setPullLoadEnable(pullLoadEnable);
		super.refreshList();
	}

	@Override public void setupList() {
		//配置列表布局、提示文字和数据地址
		headerAdapter.setItemLayoutId(R.layout.act_sq_instruction_item2);
		layoutName = "frg_xlistview";
		emptyText = "没有相关事件";
		noMoreText = "没有更多事件";
		if(getArguments() != null)
			typeId = getArguments().getString("typeId","0");
		else
			typeId = "81";

		// With an organisation selected, its parent id and its own id are added as the QID and
		// SQID filters.
		if (OrgStore.getCurOrgId() != null) {
			dataUrl = "/ct/cvt.nx?isWM=1&cvtId=11061&addparam_typeId=" + typeId
					+ "&pgsize=20&addparam_QID=" + OrgStore.getCurSqPId()
					+ "&addparam_SQID=" + OrgStore.getCurOrgId();
		} else {
			dataUrl = "/ct/cvt.nx?isWM=1&cvtId=11061&addparam_typeId=" + typeId
					+ "&pgsize=20";
		}

		super.setupList();
	}
}
