/*
 * Turns a list of string-keyed maps into event list rows, choosing one of three row layouts per
 * item from its "消息类别" value, its "优惠券面值" and how many ";"-separated URLs its "PICURL" holds.
 * getView reuses the ViewHolder kept as the row's tag and sizes image views from the display
 * width. It fills title, view count, time, price and coupon badges, then sets a click listener
 * that opens an event detail activity with the item's ids and a jurisdiction label. The list is
 * kept by reference, so refills made by the owner show on the next layout pass.
 */
package com.lorrazo.sq_events.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class EventListAdapter extends BaseAdapter {
	private List<Map<String, Object>> items=null;
	private Activity activity;
	/**
	 * Width in pixels of one of three thumbnails across the screen, less 15 px each. At a width of
	 * 1080 with 20 dp at 60 px this is (1080-60)/3-15 = 325.
	 */
	private int itemWidth;
    public EventListAdapter(Activity activity,List<Map<String, Object>> listData) {
    	this.activity=activity;
    	this.items = listData;
    	itemWidth = (activity.getWindowManager().getDefaultDisplay().getWidth()-DataUtils.dpToPx(activity,20.0F))/3-15;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }
    public Object getItem(int i) {
        return items!=null ? items.get(i) : null;
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 2 wins for category "14". A positive coupon face value forces type 0 even with
		// several pictures, and only more than one picture part gives type 1.
		Map<String, Object> map = items.get(position);
		if (map == null)
			return 0;
		if (DataUtils.toStr(map.get("消息类别")).equals("14")) {
			return 2;
		}
		if (DataUtils.toDouble(map.get("优惠券面值"), 0.0) > 0) {
			return 0;
		}
		String urlStr = DataUtils.toStr(map.get("PICURL"));
		if (urlStr == null || "".equals(urlStr)) {
			return 0;
		}
		// String.split drops trailing empty parts, so "a;b" gives 2 parts and type 1, while "a;"
		// gives 1 part and type 0.
		String[] split = urlStr.split("\\;");
		if (split.length > 1) {
			return 1;
		} else {
			return 0;
		}
	}
    
    /**
     * Maps the view type to its row layout; type 0 and any other value share the single-picture
     * layout.
     */
    public int getLayoutForPosition(int position) {
    	int viewType = getItemViewType(position);
    	if(viewType==1){
    		return R.layout.act_sq_eventslist_frg_item_2;
    	}else if(viewType==2){
    		return R.layout.act_sq_eventslist_frg_item_3;
    	}else{
    		return R.layout.act_sq_eventslist_frg_item_0;
    	}
	}

    @SuppressLint({ "ViewHolder", "InflateParams" })
	public View getView(final int position, View view, ViewGroup viewGroup) {
    	ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder(activity, getLayoutForPosition(position));
			view = viewHolder.getRootView();
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// A recycled row whose holder was built for another layout gets a fresh holder for this
		// position's layout before views are looked up.
		if (viewHolder.getLayoutId() != getLayoutForPosition(position)) {
			viewHolder = new ViewHolder(activity, getLayoutForPosition(position));
		}

		final Map<String, Object> info=items.get(position);
		ImageView activity_image = (ImageView) viewHolder.findView(R.id.plaza_image);
		TextView activity_time = (TextView) viewHolder.findView(R.id.time);
		TextView activity_title = (TextView) viewHolder.findView(R.id.title);
		TextView activity_tvbrower = (TextView) viewHolder.findView(R.id.tv_brower);
		TextView activity_money = (TextView) viewHolder.findView(R.id.money);
		activity_title.setText(DataUtils.toStr(info.get("标题")));
		activity_tvbrower.setText(DataUtils.toStr(info.get("看过次数")));
		WindowManager windowManager = activity.getWindowManager();
		// Full width less 20 dp, used for the wide banner of category "14" rows. At 1020 the
		// height is 1020/18*5 = 56*5 = 280, since integer division runs first.
		int half_width = windowManager.getDefaultDisplay().getWidth() - DataUtils.dpToPx(this.activity , 20.0F);					
		// Recomputed on every bind so sizes follow the current display width. At 325 the thumbnail
		// height is 325/14*9 = 23*9 = 207.
		itemWidth = (windowManager.getDefaultDisplay().getWidth()-DataUtils.dpToPx(this.activity,20.0F))/3-15;	
		String picUrl = DataUtils.toStr(info.get("PICURL"));
		String[] imgArray = null;
		
		// With no picture URL the image keeps the same size rules as a loaded one but shows the
		// bundled default logo.
		if ((picUrl == null)||("".equals(picUrl))){
			if(activity_image!=null){
				if (DataUtils.toStr(info.get("消息类别")).equals("14")) {
					activity_image.getLayoutParams().width=half_width;
					activity_image.getLayoutParams().height=half_width / 18 * 5;
				}else{
					activity_image.getLayoutParams().width=itemWidth;
					activity_image.getLayoutParams().height=itemWidth/14*9;							
				}
				activity_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_default_eventlogo));
			}
		}else{
			imgArray=picUrl.split(";");
			// At most three thumbnails are built. Each one except index 2 gets a 20 px right
			// margin, so a two-picture row has margins on both.
			if (imgArray.length > 1) {
				LinearLayout img_group = (LinearLayout) viewHolder.findView(R.id.img_group);
				if (img_group != null) {
					// Clearing first stops thumbnails from an earlier bind of a recycled row from
					// piling up.
					img_group.removeAllViews();
					for (int i = 0; i < imgArray.length&&i<3; i++) {
						RectangleImageView imageView = new RectangleImageView(activity);						
						imageView.setCorner(10);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(itemWidth,itemWidth/14*9);
						if(i!=2){
							rlp.setMargins(0, 0, 20, 0);
						}
						imageView.setLayoutParams(rlp);
						CtWebImageLoader.loadImageUrlToView(activity, imageView,imgArray[i]);
						img_group.addView(imageView);
					}
				}
			} else {
				// A single URL gets loader size and placeholder parameters appended before
				// loading.
				String url = DataUtils.toStr(info.get("PICURL")) + "&sizeType=2&loadingImgRes=otherbg";
				if(activity_image!=null){
					if (DataUtils.toStr(info.get("消息类别")).equals("14")) {
						activity_image.getLayoutParams().width=half_width;
						activity_image.getLayoutParams().height=half_width / 18 * 5;
					}else{
						activity_image.getLayoutParams().width=itemWidth;
						activity_image.getLayoutParams().height=itemWidth/14*9;							
					}
					CtWebImageLoader.loadImageUrlToView(activity, activity_image,url);
				}
			}
		}
		

		// Time, price and badge handling only runs when the layout has a time view. Layouts
		// without one skip all of it.
		if (activity_time != null) {
			// Under this package check the price is always hidden, and the time shows "活动时间"
			// whatever the category.
			if (AppPackageChecker.isGuanjiaPackage()) {
				if (activity_money != null) {
					activity_money.setVisibility(View.GONE);
				}
				activity_time.setVisibility(View.VISIBLE);
				activity_time.setText(DataUtils.toStr(info.get("活动时间")));
			}else{
				if (DataUtils.toStr(info.get("消息类别")).equals("14")) {
					if (activity_money != null) {
						activity_money.setVisibility(View.GONE);
					}
					activity_time.setVisibility(View.VISIBLE);
					activity_time.setText(DataUtils.toStr(info.get("发表时间")));
				} else {
					activity_time.setVisibility(View.GONE);
					ImageView ivcoupon=(ImageView) viewHolder.findView(R.id.iv_coupon);
					if(ivcoupon!=null){
						// The coupon badge shows if either "优惠券面值" or "代金券面值" is above zero.
						// Missing or unparsable values count as 0.0.
						if(DataUtils.toDouble(info.get("优惠券面值"), 0.0)>0||DataUtils.toDouble(info.get("代金券面值"), 0.0)>0){
							ivcoupon.setVisibility(View.VISIBLE);
						}else{
							ivcoupon.setVisibility(View.GONE);
						}
					}
					ImageView ivgroupcoupon=(ImageView) viewHolder.findView(R.id.iv_groupcoupon);
					if(ivgroupcoupon!=null){
						if(DataUtils.toDouble(info.get("团购券面值"), 0.0)>0){
							ivgroupcoupon.setVisibility(View.VISIBLE);
						}else{
							ivgroupcoupon.setVisibility(View.GONE);
						}
					}
					if (activity_money != null) {
						String fees = DataUtils.toStr(info.get("活动金额"));
						// An empty fee or "免费" hides the price and shows the publish time in its
						// place. Any other text is shown as "￥" followed by the fee.
						if (fees.equals("") || "免费".equals(fees)) {
							activity_money.setVisibility(View.GONE);
							activity_time.setVisibility(View.VISIBLE);
							activity_time.setText(DataUtils.toStr(info.get("发表时间")));
						} else {
							activity_money.setVisibility(View.VISIBLE);
							activity_money.setText(new StringBuffer("￥").append(fees));
							if (AppPackageChecker.isGuanjiaPackage()) {
								activity_money.setVisibility(View.GONE);
							}else{
								activity_money.setVisibility(View.VISIBLE);	
							}
						}
					}
				}
			}
			

		}
		// A new listener replaces the old one on each bind and captures this position's map, so a
		// recycled row opens the item it shows now.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String type = DataUtils.toStr(info.get("消息类别"));
				String title = DataUtils.toStr(info.get("标题"));
				String itemId = DataUtils.toStr(info.get("ID"));
				String qid = DataUtils.toStr(info.get("QID"));
				Intent intent;
				if (AppPackageChecker.isGuanjiaPackage()) {
					intent = new Intent(activity, com.lorrazo.sq_events.SqEventInfoActivity.class);
				}else {
					intent = new Intent(activity, com.lorrazo.sq_events.SqWisqEventInfoActivity.class);
				}
				intent.putExtra("itemId", itemId);
				intent.putExtra("title", title);
				intent.putExtra("typeId", DataUtils.toStr(info.get("类别ID")));
				intent.putExtra("type", type);
				// QID is compared in turn with parent ids 1, 2 and 3 (each defaulting to "0") and
				// then with the current org id, and the first match sets the label. With no
				// current org id the label is always "unknown".
				if(OrgStore.getCurOrgId()!=null){
					if(OrgStore.getPIds(activity).get(1,"0").equals(qid)){
						intent.putExtra("jurisdiction", "province");
					}else if(OrgStore.getPIds(activity).get(2,"0").equals(qid)){
						intent.putExtra("jurisdiction", "city");
					}else if(OrgStore.getPIds(activity).get(3,"0").equals(qid)){
						intent.putExtra("jurisdiction", "area");
					}else if(OrgStore.getCurOrgId().equals(qid)){
						intent.putExtra("jurisdiction", "org");
					}else{
						intent.putExtra("jurisdiction", "unknown");
					}
				}else{
					intent.putExtra("jurisdiction", "unknown");
				}
				activity.startActivity(intent);
			}
		});
		return view;
	}

}
