/*
 * Builds a full-screen swipeable guide from the drawable ids in guideImageIds and fills two pagers
 * from that one array. The first is a ViewPager backed by an in-place PagerAdapter over prebuilt
 * ImageViews. The second is a BannerViewPager fed by a BannerViewBuilder, with auto-rolling turned
 * off. A tap on the last ViewPager page, or a banner click whose position equals the array length,
 * opens the main-activity URL from the city settings and finishes this activity. While the array
 * is empty, both pagers get no pages.
 */
package cn.selritro.aisq.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.isq.view.R;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_life.ad.OnBannerItemClickListener;
import com.lorrazo.sq_life.ad.BannerViewBuilder;
import com.lorrazo.sq_life.ad.BannerViewPager;

import java.util.ArrayList;
import java.util.List;

/** 新特性引导页
 *
 */
public class GuideActivity extends Activity {

	//任何需要进新特性引导页的应用，只要这里配置好就行了
	public static int[] guideImageIds = new int[] {};

	private ViewPager viewPager;
	private BannerViewPager bannerPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide);
		bannerPager = (BannerViewPager)findViewById(R.id.layout_guide);
		// Both pagers are given fresh MATCH_PARENT params for their RelativeLayout parent,
		// replacing whatever sizing the inflated layout gave them.
		bannerPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setupPages();
	}

	private void setupPages() {
		final List<View> views = new ArrayList<View>();
		// Builds one ImageView per id and tags it with its index, so the click handler can spot
		// the last page; with three ids, only the view tagged 2 exits.
		for(int i=0;i<guideImageIds.length;i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageDrawable(getResources().getDrawable(guideImageIds[i]));
			iv.setTag(i);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int resId = (Integer)v.getTag();
					//退出新特性页面逻辑
					if (resId==guideImageIds.length-1) {
						UserApp.gotoUrlWithContext(GuideActivity.this, WisqApp.getInstance().getCityInfo("APP_SETTINGS.MAIN_ACT_URL"));
						GuideActivity.this.finish();
					}
				}
			});
			views.add(iv);
		}
		// The adapter hands out the prebuilt views directly, so each page's key object is the view
		// itself and isViewFromObject is a plain identity check; destroyItem removes that same
		// instance, so it can be added again when the page comes back.
		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

		};
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);

		//banner初始化
		BannerViewBuilder bvb = new BannerViewBuilder() {
			@Override
			protected List<View> createViews() {
				List<View> tmpViews = new ArrayList<View>();
				// Unlike the first loop, the tag here holds the drawable id itself rather than the
				// page index.
				for(int i : guideImageIds){
					ImageView iv = new ImageView(GuideActivity.this);
					iv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setImageDrawable(GuideActivity.this.getResources().getDrawable(i));
					iv.setTag(i);
					tmpViews.add(iv);
				}
				return tmpViews;
			}

		};
		bvb.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
		bannerPager.setAutoRolling(false);
		bannerPager.setBuilder(bvb, new OnBannerItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// Exits only when the reported position equals the id count; with three ids, that
				// is position 3.
				if(position == guideImageIds.length){
					UserApp.gotoUrlWithContext(GuideActivity.this, WisqApp.getInstance().getCityInfo("APP_SETTINGS.MAIN_ACT_URL"));
					GuideActivity.this.finish();
				}
			}
		});
	}
}
