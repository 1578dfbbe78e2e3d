/*
 * Builds two AlarmRecordFragment tabs that differ only by their state argument and places them in
 * a ViewPager with a TabLayout. It then empties the current user's alarm preferences file. Each
 * tab builds its URL from the user id and its state, and reloads every time it resumes.
 */
package com.lorrazo.sq_life.alarm;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.mailbox.AppointPagerAdapter;

import java.util.ArrayList;

/**
 * The user's alarm records in two tabs, 处理中 and 已处理; a row opens its record
 * (act://sq_alarm_info/?itemId=). Opening the list clears the unread-alarm entries.
 */
public class SqAlarmRecordListActivity extends CtFragmentActivity {
	/**
	 * List order sets tab order: index 0 is 处理中 (state "0") and index 1 is 已处理 (state "1").
	 */
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_alarm_record);
		CtActEnvHelper.createCtTagUI(this, null, null);
		CtActEnvHelper.setViewValue(this, "middle_title", "报警记录");
		fragments.add(AlarmRecordFragment.newInstance("0", "处理中"));
		fragments.add(AlarmRecordFragment.newInstance("1", "已处理"));
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new AppointPagerAdapter(getSupportFragmentManager(), fragments));
		// Called after setAdapter so the tabs are created from the pages the adapter already
		// holds.
		tabLayout.setupWithViewPager(viewPager);
		// The file name ends with the user id, so only the current user's entries are cleared;
		// commit writes them out synchronously.
		getSharedPreferences("netted_jupsh_alarm" + UserApp.getInstance().getUserId(), 0).edit().clear().commit();
	}

	/** One tab: the records of one state, reloaded each time it is shown. */
	public static class AlarmRecordFragment extends PullListFragment {
		/**
		 * titleTag carries the tab's title alongside the state that selects which records it
		 * lists.
		 */
		static AlarmRecordFragment newInstance(String state, String title) {
			Bundle b = new Bundle();
			b.putString("state", state);
			b.putString("titleTag", title);
			AlarmRecordFragment f = new AlarmRecordFragment();
			f.setArguments(b);
			return f;
		}

		@Override
		public void setupList() {
			headerAdapter.setItemLayoutId(R.layout.act_sq_alarm_record_item);
			emptyText = "暂无报警记录";
			// Reads state from the arguments, so instances must come from newInstance; a fragment
			// without arguments would fail here.
			dataUrl = UserApp.getServerUrl() + "emergencyList.nx?userId=" + UserApp.getInstance().getUserId()
					+ "&state=" + getArguments().getString("state");
			// The item layout, empty text and URL are all assigned before the super call runs the
			// base setup.
			super.setupList();
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reloading on each resume picks up state changes made elsewhere when the user returns
			// to a tab.
			reloadData(true);
		}
	}
}
