package com.lorrazo.sq_account.myinfo;

import com.lorrazo.fragment.list.PullListFragment;

/**
 * LrMyCommentActivity's list of the user's comments: a PullListFragment whose data URL and row
 * layout come from its tag; setParams gives the query added to each page, refresh loads the first
 * page again.
 */
public class CommentFragment extends PullListFragment {

	public void setParams(String params) {
		setExtraParams(params);
	}

	public void refresh(boolean showProgress) {
		reloadData(showProgress);
	}
}
