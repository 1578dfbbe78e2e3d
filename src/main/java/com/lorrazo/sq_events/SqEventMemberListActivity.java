/*
 * Shows the members passed in the "memberItems" intent extra as a grid, with their count in the
 * title bar. The extra is a JSON string that is parsed to a map, and that map's "memberItems"
 * entry is the member list. Item clicks and tag-view URL events go to separate listener classes.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqEventMemberListActivity extends Activity {

	private GridView gridMembers;

	private TextView tvCount;
	private SignedMemberAdapter adapter;
	List<Map<String, Object>> memberList = new ArrayList<Map<String,Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sq_find_act_member_list);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);

		gridMembers = (GridView) findViewById(R.id.grid_members);
		tvCount = (TextView) findViewById(R.id.tv_title);

		// Without the extra the list stays empty, so the grid gets no adapter and the title keeps
		// its layout text.
		if (getIntent().hasExtra("memberItems")) {
			Map<String, Object> msgViewObj = DataUtils.jsonToMap(getIntent().getStringExtra("memberItems"));
			memberList.addAll((List<Map<String, Object>>) msgViewObj.get("memberItems"));
		}

		if (memberList.size() > 0) {
			tvCount.setText(new StringBuffer("已报名(").append(memberList.size()).append(")"));
			if (adapter == null) {
				adapter = new SignedMemberAdapter(this, memberList);
				adapter.setSelectable(true);
				gridMembers.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
		gridMembers.setOnItemClickListener(new MemberItemClickListener(this));
	}

	/**
	 * Built when the activity is constructed, so it is already set when onCreate passes it to
	 * createCtTagUI.
	 */
	protected CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new MemberListUrlExecListener(this);
}
