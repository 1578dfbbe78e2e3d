/*
 * Supplies one InstructionListFragment per tab map, using the map's "ID" as the category and its
 * "NAME" as the tab title.
 */
package com.lorrazo.sq_find.instruction;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrazo.ba.app.DataUtils;

import java.util.List;
import java.util.Map;

public class InstructionPagerAdapter extends FragmentStatePagerAdapter {

	private List<Map<String, Object>> tabs;

	public InstructionPagerAdapter(FragmentManager fm,List<Map<String, Object>> tabs) {
		super(fm);
		this.tabs = tabs;
	}
	@Override
	public Fragment getItem(int position) {
		return InstructionListFragment.newInstance(DataUtils.toStr(tabs.get(position).get("ID")));
	}

	@Override
	public int getCount() {
		// A null list reads as zero pages, so getItem and getPageTitle are not asked for any
		// position.
		return tabs == null? 0:tabs.size();
	}
	@Override
	public CharSequence getPageTitle(int position) {
		return DataUtils.toStr(tabs.get(position).get("NAME"));
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
		// all fragments are rebuilt rather than kept.
		return POSITION_NONE;
	}

}
