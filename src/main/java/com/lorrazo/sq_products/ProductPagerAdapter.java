/*
 * Supplies fragment pages with titles for a pager. The page count follows titles, and ids is read
 * in parallel, so it must be at least as long as titles.
 */
package com.lorrazo.sq_products;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_order.OrderFragments;

public class ProductPagerAdapter extends FragmentStatePagerAdapter {
    private String[] ids;
    private String[] titles;
    private int type;
    public ProductPagerAdapter(FragmentManager fm, String[] titles, String[] ids, int type) {
        super(fm);
        this.titles = titles;
        this.ids = ids;
        this.type = type;
    }
    @Override
    public Fragment getItem(int position) {
        // Only type 7 builds a page, made by OrderFragments.createFragment from the id at that
        // position.
        if(type == 7) {
            return OrderFragments.createFragment(DataUtils.toStr(ids[position]));
        }
        return null;
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        return DataUtils.toStr(titles[pos]);
    }
}
