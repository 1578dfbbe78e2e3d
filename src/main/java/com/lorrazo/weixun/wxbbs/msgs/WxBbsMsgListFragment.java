package com.lorrazo.weixun.wxbbs.msgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.weixun.R;

/**
 * The posts of a board (ctweixun.nx?action=list, narrowed by the host's query such as "type=1"),
 * one row each; a row opens the post (route viewwx). A tag on the fragment may set another
 * dataUrl or item_layout.
 */
public class WxBbsMsgListFragment extends PullListFragment {
	public XListView listView;

	@Override
	public void setupList() {
		if (dataUrl == null) dataUrl = "/ctweixun.nx?action=list";
		if (CtActEnvHelper.getTagStringValue(getTag(), "item_layout") == null && headerAdapter != null)
			headerAdapter.setItemLayoutId(R.layout.wx_bbs_msg_item);
		super.setupList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		listView = refreshLayout;
		return v;
	}

	public void refreshData(boolean showProgress) {
		reloadData(showProgress);
	}
}
