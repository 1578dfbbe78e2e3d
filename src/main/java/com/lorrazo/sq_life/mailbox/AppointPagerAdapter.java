/*
 * Serves a caller-owned list of fragments to a pager in list order, with the page count equal to
 * the list size. The list is kept by reference, not copied.
 */
package com.lorrazo.sq_life.mailbox;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of tab fragments. A page's title is the "titleTag" argument its fragment was made with.
 */
public class AppointPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    public AppointPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment f = fragments.get(position);
        // A fragment made without arguments has a null title, and so does one whose arguments lack
        // titleTag, since Bundle.getString returns null for a missing key.
        return f.getArguments() == null ? null : f.getArguments().getString("titleTag");
    }
}
