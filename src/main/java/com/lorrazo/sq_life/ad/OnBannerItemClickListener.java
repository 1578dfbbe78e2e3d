/*
 * Receives a tapped banner page and its pager position.
 */
package com.lorrazo.sq_life.ad;

import android.view.View;

/**
 * @see BannerViewPager
 */

public interface OnBannerItemClickListener {
    void onItemClick(View view, int position);
}
