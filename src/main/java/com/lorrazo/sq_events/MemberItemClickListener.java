/*
 * Keeps the list screen itself rather than a copy of its data, so each tap reads that screen's
 * current memberList.
 */
package com.lorrazo.sq_events;

import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

/** A member's cell of SqEventMemberListActivity opens the member's page (act://showUserInfo/, by USERID). */
class MemberItemClickListener implements AdapterView.OnItemClickListener {
	private final SqEventMemberListActivity activity;

	MemberItemClickListener(SqEventMemberListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes memberList directly, so the list must line up with the adapter's rows,
		// with no header row.
		UserApp.gotoUrlWithContext(activity, "act://showUserInfo/?id=" + DataUtils.toStr(activity.memberList.get(position).get("USERID")));
	}
}
