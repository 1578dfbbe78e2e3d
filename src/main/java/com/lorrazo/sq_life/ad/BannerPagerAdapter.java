/*
 * Feeds a ViewPager from the view list that a BannerViewBuilder builds once, in the constructor.
 * Pages are added to and removed from the container as the pager asks. The page count comes from
 * the builder and includes any wrap-around copies.
 */
package com.lorrazo.sq_life.ad;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private BannerViewBuilder builder;
    private List<? extends View> views;
    private OnBannerItemClickListener listener;

    public BannerPagerAdapter(BannerViewBuilder builder, OnBannerItemClickListener listener) {
        this.builder = builder;
        this.listener = listener;

        views = builder.buildViews();
    }

    @Override
    public int getCount() {
        return builder.getViewCount();
    }

    public int getRealCount() {
        return builder.getRealCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Reuses the prebuilt view at this pager position rather than creating one. The click listener
     * gets the pager position, so with the padded list [C', A, B, C, A'] a tap on A reports 1, not
     * 0.
     */
    public View createItemView(ViewGroup container, final int position) {
        View view = views.get(position);

        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the builder's list, so instantiateItem can add it again later.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createItemView(container, position);
    }
}
