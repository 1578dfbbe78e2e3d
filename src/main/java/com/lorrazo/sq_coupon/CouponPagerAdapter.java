/*
 * Supplies the pages of a coupon ViewPager: one fragment per title, with pageType choosing which
 * coupon list class every page uses and typeIds giving each page its type filter. Being a
 * FragmentStatePagerAdapter, it builds a page in getItem when the pager needs one.
 */
package com.lorrazo.sq_coupon;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrazo.ba.app.DataUtils;

//优惠券 代金券 团购券管理fragment
public class CouponPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read at the same index as titles, so it must have at least as many entries as titles.
     */
    private String[] typeIds;
    private String[] titles;
    private int pageType;

    public CouponPagerAdapter(FragmentManager fm, String[] titles, String[] typeIds, int pageType) {
        super(fm);
        this.titles = titles;
        this.typeIds = typeIds;
        this.pageType = pageType;
    }

    @Override
    public Fragment getItem(int position) {
        // Only pageType values 0, 1, 2, 3, 5 and 6 map to a fragment class here.
        if (pageType == 0) {
            return DiscountCouponFragment.newInstance(DataUtils.toStr(typeIds[position]));
        } else if (pageType == 1) {
            return CouponListFragment.newInstance(DataUtils.toStr(typeIds[position]));
        } else if (pageType == 2) {
            return GroupCouponListFragment.newInstance(DataUtils.toStr(typeIds[position]));
        } else if (pageType == 3) {
            return GroupBuyCouponFragment.newInstance(DataUtils.toStr(typeIds[position]));
        } else if (pageType == 5) {
            return CashVoucherFragment.newInstance(DataUtils.toStr(typeIds[position]));
        } else if (pageType == 6) {
            return CashCouponFragment.newInstance(DataUtils.toStr(typeIds[position]));
        }
        return null;
    }

    @Override
    public int getCount() {
        // A null titles array gives an empty pager.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return DataUtils.toStr(titles[position]);
    }

}
