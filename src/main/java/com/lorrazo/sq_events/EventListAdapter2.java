/*
 * Binds event list rows from map items into one of four layouts and sends taps to the matching
 * detail screen. getItemViewType sorts each item by its 消息类别 value, its 优惠券面值 amount and how many
 * ';'-separated PICURL entries it has. getItemLayoutId turns that type into a layout id, and
 * getView uses that id to build a ViewHolder. getView then fills the title, view count, images,
 * time, price and tag views. Each bind also recomputes the shared itemWidth field and attaches a
 * click listener that chooses its target by category and by which app package is running.
 */
package com.lorrazo.sq_events;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_coupon.CouponEventsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public 	class EventListAdapter2 extends CtListAdapter {
	/**
	 * Width in pixels of each thumbnail in the multi-picture row, recomputed on every getView from
	 * the current screen width.
	 */
	public int itemWidth;
	public EventItemBinder itemBinder = null;
	/**
	 * Layout ids for view types 0, 1, 2 and 3, in that order. They are public, so a caller can
	 * swap a layout before rows are bound.
	 */
	public int defaultLayoutId = R.layout.act_sq_eventslist_frg_item_0;
	public int imageLayoutId = R.layout.act_sq_eventslist_frg_item_2;
	public int couponLayoutId = R.layout.act_sq_eventslist_frg_item_3;
	public int productLayoutId = R.layout.act_sq_eventslist_frg_item_4;

	public EventListAdapter2() {
		super();
		// Inherited layout id, set to the type 0 layout.
		this.itemLayoutId = defaultLayoutId;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return (0 to 3), or
		// ListView recycling can hand a row of one type to another.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		Map<String,Object> it = getItemMap(position);
		// Checks run in order, so category "14" wins over a face value: "14" gives 2, "30" gives
		// 3, a 优惠券面值 above 0 gives 0, and otherwise the picture count decides. A null item falls
		// back to 0.
		if(it == null) return 0;
		else if(DataUtils.toStr(it.get("消息类别")).equals("14")) return 2;	//优惠券样式
		else if(DataUtils.toStr(it.get("消息类别")).equals("30")) return 3;
		else if(DataUtils.toDouble(it.get("优惠券面值"),0D)>0) return 0;
		else{
			String picUrl = DataUtils.toStr(it.get("PICURL"));
			if(picUrl == null || "".equals(picUrl)) return 0;
			// Example: PICURL "a;b" gives two entries and type 1, while "a" gives type 0. "a;"
			// also gives type 0, because split drops trailing empty strings.
			String[] picurls = picUrl.split("\\;");
			if(picurls.length > 1) return 1;
			else
				return 0;
		}
	}
	
	@Override
	public int getItemLayoutId(int position) {
		// The layout follows getItemViewType directly, so any new view type needs a branch here
		// and a higher getViewTypeCount.
		int itemType = getItemViewType(position);
		if(itemType == 1)
			return imageLayoutId;
		else if(itemType == 2)
			return couponLayoutId;
        else if (itemType == 3) {
            return productLayoutId;
        }
        return defaultLayoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		View v;
		// A fresh row gets a holder built for this position's layout. A recycled row reads its
		// holder back from the root view's tag.
		if (convertView == null) {
			int layoutId = getItemLayoutId(position);
			mViewHolder = new ViewHolder(theAct, layoutId);
			v = mViewHolder.getRootView();
		} else {
			v = convertView;
			mViewHolder = (ViewHolder) v.getTag();
		}

		if(mViewHolder.getLayoutId() != getItemLayoutId(position)) {
			int layoutId = getItemLayoutId(position);
			mViewHolder = new ViewHolder(theAct, layoutId);
		}
		final Map<String, Object> item = getItemMap(position);
		// Layouts differ in which of these ids they contain, so the bindings below check these
		// references for null.
		final ImageView imgItem = (ImageView) mViewHolder.findView(R.id.plaza_image);
		final TextView timeView = (TextView) mViewHolder.findView(R.id.time);
		final TextView titleView = (TextView) mViewHolder.findView(R.id.title);
		final TextView viewTimes = (TextView) mViewHolder.findView(R.id.tv_brower);
		final ImageView viewImg = (ImageView) mViewHolder.findView(R.id.iv_brower);
		final TextView priceview = (TextView) mViewHolder.findView(R.id.money);
		final TextView typeView = (TextView) mViewHolder.findView(R.id.type);
		if(titleView != null)
			titleView.setText(DataUtils.toStr(item.get("标题")));
		if(viewTimes != null)
			viewTimes.setText(DataUtils.toStr(item.get("看过次数")));

		// Example with a 1080 px screen at density 3, where 30 dp is 90 px: imageWidth = 990,
		// itemWidth = 990 / 3 - 15 = 315, and sameImageWidth = (int)(1080 / 3.5) = 308.
		WindowManager wm = theAct.getWindowManager();
		int imageWidth = wm.getDefaultDisplay().getWidth()
				- DataUtils.dpToPx(theAct, 30);
		itemWidth = (wm.getDefaultDisplay().getWidth()
				- DataUtils.dpToPx(theAct, 30)) / 3 - 15;
		int sameImageWidth = (int) (wm.getDefaultDisplay().getWidth() / 3.5);
		
		String picurl = DataUtils.toStr(item.get("PICURL"));
		
		// An empty PICURL skips to the branch that shows the default event logo.
		if(picurl != null && !"".equals(picurl)){
			String[] picurls = picurl.split(";");
			if(picurls.length > 1){
				LinearLayout imgGroup = (LinearLayout) mViewHolder.findView(R.id.img_group);
				if(imgGroup != null) {
					// Clears thumbnails left in img_group by a recycled row before adding this
					// item's pictures.
					imgGroup.removeAllViews();
					// At most the first three pictures are shown, whatever the count.
					for(int i = 0;i< picurls.length && i < 3 ;i++){
						RectangleImageView image = new RectangleImageView(theAct);
						image.setCorner(5);
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// Each thumbnail is 0.9 times as tall as it is wide, for example 315 by
						// 283 px.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,(int) (itemWidth * 0.9));
						// A 20 px right margin separates thumbnails. The third has none, so the
						// row does not end with a gap.
						if(i != 2)
							params.setMargins(0, 0, 20, 0);
						image.setLayoutParams(params);
						CtWebImageLoader.loadImageUrlToView(theAct, image, picurls[i]+"&sizeType=2&loadingImgRes=icon_loadlogo_s");
						imgGroup.addView(image);
					}
				}
			}else{
				String urlimg = DataUtils.toStr(item.get("PICURL"))+"&sizeType=2&loadingImgRes=icon_loadlogo_s";
				if(imgItem != null){
					// Category "14" asks for the larger sizeType=3 image and a wide banner shape:
					// imageWidth by 0.4 of it, for example 990 by 396 px. Every other category
					// gets a sameImageWidth square-ish box at 0.9 height.
					if(DataUtils.toStr(item.get("消息类别")).equals("14")){
						urlimg =  DataUtils.toStr(item.get("PICURL"))	+ "&sizeType=3&loadingImgRes=icon_loadlogo_l" ;
						imgItem.getLayoutParams().width = imageWidth;
						imgItem.getLayoutParams().height = (int) (imageWidth * 0.4);
					}else if(DataUtils.toStr(item.get("消息类别")).equals("30")){
						imgItem.getLayoutParams().width = sameImageWidth;
						imgItem.getLayoutParams().height =(int)  (sameImageWidth * 0.9);
					}else{
						imgItem.getLayoutParams().width = sameImageWidth;
						imgItem.getLayoutParams().height = (int) (sameImageWidth * 0.9);
					}
					CtWebImageLoader.loadImageUrlToView(theAct,
							imgItem, urlimg);
				}
			}
		}else{
			// Same sizing rules as the single-picture case, but the default event logo is shown
			// instead of a loaded image.
			if(imgItem != null){
				if(DataUtils.toStr(item.get("消息类别")).equals("14")){
					imgItem.getLayoutParams().width = imageWidth;
					imgItem.getLayoutParams().height = (int) (imageWidth * 0.4);
				}else if(DataUtils.toStr(item.get("消息类别")).equals("30")){
					imgItem.getLayoutParams().width = sameImageWidth;
					imgItem.getLayoutParams().height =(int)  (sameImageWidth * 0.9);			
				}else{
					imgItem.getLayoutParams().width = sameImageWidth;
					imgItem.getLayoutParams().height = (int) (sameImageWidth * 0.9);
				}
				imgItem.setImageDrawable(theAct.getResources().getDrawable(R.drawable.icon_default_eventlogo));
			}
		}
		
		if(timeView != null){
			// In the guanjia package, the price is hidden, the type tag is made invisible while
			// keeping its space, the time shows 活动时间, and the tv_signup mark depends on the end
			// time. Other packages show 发表时间.
			if(AppPackageChecker.isGuanjiaPackage()) {
				if(priceview != null) priceview.setVisibility(View.GONE);
				if(typeView != null) typeView.setVisibility(View.INVISIBLE);
				timeView.setVisibility(View.VISIBLE);
				timeView.setText(DataUtils.toStr(item.get("活动时间")));
				TextView signup = (TextView) mViewHolder.findView(R.id.tv_signup);
				if(signup != null) {
					String endTime = DataUtils.toStr(item.get("活动结束时间"));
					// A value with a time part is read with the full pattern first. A date-only
					// value falls back to the date pattern and counts from midnight of that day.
					// If both patterns fail, endDate stays null and the mark
					// is hidden.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date endDate = null;
					try {
						endDate = sdf.parse(endTime);
					}catch (ParseException e){
						try {
							sdf = new SimpleDateFormat("yyyy-MM-dd");
							endDate = sdf.parse(endTime);
						}catch (ParseException e1){
							e1.printStackTrace();
						}
					}
					// The mark is visible only while the parsed end time lies after the current
					// clock time.
					if(endDate != null && endDate.getTime() > System.currentTimeMillis()) {
						signup.setVisibility(View.VISIBLE);
					} else {
						signup.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				timeView.setText(DataUtils.toStr(item.get("发表时间")));
			}
		}
		if(priceview != null){
			final String price = DataUtils.toStr(item.get("活动金额"));
			// Empty and "免费" prices show the layout's original text, kept on the view at its
			// first bind. Any other price gets a ￥ prefix.
			if (priceview.getTag(R.id.money) == null)
				priceview.setTag(R.id.money, priceview.getText());
			// Example: price "25" shows "￥25".
			if (!price.equals("") && !"免费".equals(price)) {
				priceview.setText(new StringBuffer("￥").append(price));
			} else {
				priceview.setText((CharSequence) priceview.getTag(R.id.money));
			}
		}
		
		if(typeView != null){
			
			// Category "30" shows 商品标签 when it is present and non-empty. Otherwise 送货上门 equal to
			// "1" picks the green 物流配送 label, and any other value picks the red 社区自提 label.
			if(DataUtils.toStr(item.get("消息类别")).equals("30")){
				if(item.containsKey("商品标签")&& !"".equals(DataUtils.toStr(item.get("商品标签")))){
					typeView.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
					typeView.setText(DataUtils.toStr(item.get("商品标签")));
				}else{
					if(DataUtils.toStr(item.get("送货上门")).equals("1")){
						typeView.setText("物流配送");
						typeView.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
					}else{
						typeView.setText("社区自提");
						typeView.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
					}
				}
			}else if(DataUtils.toDouble(item.get("优惠券面值"),0D)>0
					|| DataUtils.toDouble(item.get("代金券面值"),0D)>0
					|| DataUtils.toDouble(item.get("团购券面值"),0D)>0) {
				// A positive 优惠券面值, 代金券面值 or 团购券面值 switches the row to a 领券 tag and hides the view
				// counter. The price is shown only outside the guanjia package, which hid it
				// above.
				if(!AppPackageChecker.isGuanjiaPackage())
					priceview.setVisibility(View.VISIBLE);
				viewImg.setVisibility(View.GONE);
				viewTimes.setVisibility(View.GONE);
				typeView.setText("领券");
				typeView.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_yellow));
			}else{

				priceview.setVisibility(View.GONE);
				viewImg.setVisibility(View.VISIBLE);
				viewTimes.setVisibility(View.VISIBLE);
				// The 报名 tag appears only when 不显示报名按钮 is exactly "0". Any other value, including
				// a missing one, clears both the text and the background.
				if(DataUtils.toStr(item.get("不显示报名按钮")).equals("0")){
					typeView.setText("报名");
					typeView.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
				}else{
					typeView.setText("");
					typeView.setBackgroundDrawable(null);
				}	

			}	
		}


		// A new listener is set on every bind, replacing the recycled row's one, so each tap uses
		// the item captured for this position.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // In the isq package, a user who is not logged in is sent to the login command,
                // and nothing else runs.
                if (AppPackageChecker.isIsqPackage() && !UserApp.getInstance().isLoggedIn()) {
                    UserApp.gotoUrlFromContext(theAct, "cmd://sww/?checkLogin=4");
                    return;
                }
				String eventsType;
				String titleadv ;
				String idadv;
				String fromSqid;
				eventsType = DataUtils.toStr(item.get("消息类别"));
				titleadv = DataUtils.toStr(item.get("标题"));
				idadv = DataUtils.toStr(item.get("ID"));
				fromSqid = DataUtils.toStr(item.get("QID"));
				// Category "30" opens a product page by URL with the item ID. All other categories
				// start an activity with extras.
				if(eventsType.equals("30")) {//商城
					UserApp.gotoUrlWithContext(theAct,"act://sq_productinfo/?itemId=" + idadv);
				}else {
					Intent intent ;
					if (eventsType.equals("14")) {// 优惠券
						intent = new Intent(theAct, CouponEventsActivity.class);
					} else {
						// Category "14" opens CouponEventsActivity. Other categories pick the
						// event detail activity according to the running package.
						intent = AppPackageChecker.isGuanjiaPackage()
								? new Intent(theAct, SqEventInfoActivity.class)
								: new Intent(theAct, SqWisqEventInfoActivity.class);
					}
					intent.putExtra("itemId", idadv);
					intent.putExtra("title", titleadv);
					// Both typeId and type carry the same 类别ID value.
					intent.putExtra("typeId", DataUtils.toStr(item.get("类别ID")));
					intent.putExtra("hdapptype", "sqgj");
					intent.putExtra("type", DataUtils.toStr(item.get("类别ID")));
					// Entries 1, 2 and 3 of getPIds are compared with the item's QID in that
					// order, then the current org id; the first match sets province, city, area or
					// org. Missing entries default to "0", and with no current org the result is
					// unknown.
					if(OrgStore.getCurOrgId() != null) {
						if(OrgStore.getPIds(theAct).get(1,"0").equals(fromSqid))
							intent.putExtra("jurisdiction", "province");
						else if(OrgStore.getPIds(theAct).get(2,"0").equals(fromSqid))
							intent.putExtra("jurisdiction", "city");
						else if(OrgStore.getPIds(theAct).get(3,"0").equals(fromSqid))
							intent.putExtra("jurisdiction", "area");
						else if(OrgStore.getCurOrgId().equals(fromSqid))
							intent.putExtra("jurisdiction", "org");
						else
							intent.putExtra("jurisdiction", "unknown");
					}else
						intent.putExtra("jurisdiction", "unknown");
					theAct.startActivity(intent);
				}
			}
		});

		return v;
	}

}
