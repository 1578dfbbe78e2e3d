/*
 * Serves a fixed list of fragments to a ViewPager by position. When a tab list is given, each page
 * title comes from that tab row's 名称.
 */
package com.lorrazo.sq_daren;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.fragment.NettedFragment;

import java.util.List;
import java.util.Map;

/**
 * Pages of fragments; a page's title is the 名称 of its tab row, when tabs are given.
 */
public class DarenPagerAdapter extends FragmentPagerAdapter {
    private final List<NettedFragment> fragments;
    /**
     * May be null or shorter than the fragment list. Pages without a tab row get an empty title.
     */
    private final List<Map<String, Object>> tabs;

    public DarenPagerAdapter(FragmentManager fm, List<NettedFragment> fragments) {
        this(fm, fragments, null);
    }

    public DarenPagerAdapter(FragmentManager fm, List<NettedFragment> fragments, List<Map<String, Object>> tabs) {
        super(fm);
        this.fragments = fragments;
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // position stays below getCount, which is the size of the fragment list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages beyond the tabs, or every page when no tabs were given, get an empty title instead
        // of an index error.
        if (tabs == null || position >= tabs.size()) return "";
        return DataUtils.toStr(tabs.get(position).get("名称"));
    }
}
