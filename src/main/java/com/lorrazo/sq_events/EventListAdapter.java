/*
 * Renders event list rows in a RecyclerView from a list of string-keyed maps. getItemViewType
 * picks one of five layouts from the 消息类别 value, a coupon face value and the number of
 * ';'-separated PICURL entries. onCreateViewHolder inflates that layout, and onBindViewHolder
 * fills whichever of the known views the layout contains. Image sizes come from two widths
 * computed once from the display in the constructor. A tap opens a product page, a URL taken from
 * the item or a detail activity, depending on the category and the app package.
 */
package com.lorrazo.sq_events;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_coupon.CouponEventsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Keeps no copy of the rows: it reads the caller's list on every call, so changes to that list
 * show up after a notify call.
 */
public class EventListAdapter extends RecyclerView.Adapter {


    /**
     * Layout for each view type returned by getItemViewType: default for 1 and for unknown types,
     * multi-image for 2, coupon for 3, product for 4, video for 5. The fields are public, so a
     * caller can swap a layout before rows are created.
     */
    public int defaultLayoutRes = R.layout.act_sq_eventslist_frg_item_0;
    public int multiImageLayoutRes = R.layout.act_sq_eventslist_frg_item_2;
    public int couponLayoutRes = R.layout.act_sq_eventslist_frg_item_3;
    public int productLayoutRes = R.layout.act_sq_eventslist_frg_item_4;

    public int videoLayoutRes = R.layout.act_sq_eventslist_frg_item_5;
    private List<Map<String, Object>> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Pixel widths set in the constructor: contentWidth is the display width less 30dp, and
     * cardWidth is the display width divided by 3.5. On a 1080px display cardWidth is 308, and if
     * 30dp converts to 90px, contentWidth is 990.
     */
    int contentWidth, cardWidth;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns EventViewHolder instances.
        bindEventViewHolder((EventViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEventViewHolder(parent,viewType);
    }

    public EventListAdapter(Context context, List<Map<String, Object>> data) {
        items = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        contentWidth = wm.getDefaultDisplay().getWidth() - DataUtils.dpToPx(context, 30.0F);
        cardWidth = (int) (wm.getDefaultDisplay().getWidth() / 3.5);
    }


    @Override
    public int getItemViewType(int position) {
        // Type codes: 3 for 消息类别 "14", 4 for "30", 5 for "99"; otherwise 1 for a null entry or a
        // positive 优惠券面值, and 2 only when PICURL splits into more than one part. The category
        // checks run first, so a category-14 item with several images still gets type 3.
        Map<String, Object> map = items.get(position);
        if (map == null) return 1;
        //优惠券
        if (DataUtils.toStr(map.get("消息类别")).equals("14")) {
            return 3;
        }
        //商品
        else if (DataUtils.toStr(map.get("消息类别")).equals("30")) {
            return 4;
        } else if (DataUtils.toStr(map.get("消息类别")).equals("99")) {
            return 5;
        } else if (DataUtils.toDouble(map.get("优惠券面值"),0)>0)
            return 1;


        String img_url = DataUtils.toNullableStr(map.get("PICURL"));
        // String.split drops trailing empty parts, so "a.jpg;" gives one part and type 1, while
        // "a.jpg;b.jpg" gives two parts and type 2.
        if (img_url != null && !img_url.equals("") && img_url.split("\\;").length > 1) {
            return 2;
        } else
            return 1;
    }


    public EventViewHolder createEventViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType){
            case 1:
                view = inflater.inflate(defaultLayoutRes, parent, false);
                break;
            case 2:
                view = inflater.inflate(multiImageLayoutRes, parent, false);
                break;
            case 3:
                view = inflater.inflate(couponLayoutRes, parent, false);
                break;
            case 4:
                view = inflater.inflate(productLayoutRes, parent, false);
                break;
            case 5:
                view = inflater.inflate(videoLayoutRes, parent, false);
                break;
            // Unknown type codes fall back to the same layout as type 1.
            default:
                view = inflater.inflate(defaultLayoutRes, parent, false);
                break;
        }
        return new EventViewHolder(view);
    }

    /**
     * Each holder field is null when its layout lacks that id, hence the null checks. A null entry
     * leaves the row as inflated. Holders are recycled, so any view not set below keeps whatever
     * the previous row put there.
     */
    public void bindEventViewHolder(EventViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        if (item == null) return;
        if (holder.titleText != null){
            holder.titleText.setText(DataUtils.toNullableStr(item.get("标题")));
        }
        if (holder.browseCountText != null){
            holder.browseCountText.setText(DataUtils.toNullableStr(item.get("看过次数")));
        }
        // Width of each thumbnail in the multi-image strip: a third of contentWidth less 15px,
        // e.g. 990 / 3 - 15 = 315, with height 315 * 0.9 = 283.
        int itemWidth = contentWidth / 3 - 15;

        String img_url = DataUtils.toNullableStr(item.get("PICURL"));

        if (img_url != null && !img_url.equals("")) {
            String[] urlArray = img_url.split(";");
            //多个图片，
            if (urlArray.length > 1) {
                if (holder.imageGroup != null) {
                    // Clears thumbnails from the previous bind of this recycled holder before
                    // adding new ones; without this, images would pile up across binds.
                    holder.imageGroup.removeAllViews();
                    for (int i = 0; i < urlArray.length; i++) {
                        // Only the first three URLs are shown; further entries are skipped.
                        if (i < 3) {
                            ImageView imageView = new com.lorrazo.sq_common.views.RectangleImageView(context);
                            ((RectangleImageView) imageView).setCorner(5);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(itemWidth, (int) (itemWidth * 0.9));
                            if (i != 2) {
                                // The first two thumbnails get a 20px right margin, and the third
                                // has none at the end of the strip.
                                params0.setMargins(0, 0, 20, 0);
                            }
                            imageView.setLayoutParams(params0);
                            // The loader options are appended with '&', so each URL entry needs to
                            // carry its own query string already.
                            String imgUrl = urlArray[i] + "&sizeType=2&loadingImgRes=icon_loadlogo_s";
                            CtWebImageLoader.loadImageUrlToView(this.context, imageView, imgUrl);
                            holder.imageGroup.addView(imageView);
                        }
                    }
                }
            } else {
                // Single-image path: the whole PICURL value is used, since it split into one part.
                String imgUrl = DataUtils.toNullableStr(item.get("PICURL")) + "&sizeType=2&loadingImgRes=icon_loadlogo_s";
                if (holder.plazaImage != null) {
                    // Category 14 gets a full-width banner, e.g. 990 x 396, and the sizeType=3
                    // variant of the image; every other category gets a card of cardWidth by 0.9
                    // of it, e.g. 308 x 277.
                    if (DataUtils.toStr(item.get("消息类别")).equals("14")){
                        imgUrl = DataUtils.toNullableStr(item.get("PICURL")) + "&sizeType=3&loadingImgRes=icon_loadlogo_l";
                        holder.plazaImage.getLayoutParams().width = contentWidth;
                        holder.plazaImage.getLayoutParams().height = (int) (contentWidth * 0.4);
                    }else
                    if (DataUtils.toStr(item.get("消息类别")).equals("30")) {
                        holder.plazaImage.getLayoutParams().width = cardWidth;
                        holder.plazaImage.getLayoutParams().height = (int) (cardWidth * 0.9);
                    }
                    else {
                        holder.plazaImage.getLayoutParams().width = cardWidth;
                        holder.plazaImage.getLayoutParams().height = (int) (cardWidth * 0.9);
                    }
                    CtWebImageLoader.loadImageUrlToView(this.context, holder.plazaImage, imgUrl);
                }
            }
        }else {
            // No PICURL: the same sizing rules apply, and the bundled default event logo is shown
            // instead of a download.
            if (holder.plazaImage != null) {
                if (DataUtils.toStr(item.get("消息类别")).equals("14")) {
                    holder.plazaImage.getLayoutParams().width = contentWidth;
                    holder.plazaImage.getLayoutParams().height = (int) (contentWidth * 0.4);
                }
                else if (DataUtils.toStr(item.get("消息类别")).equals("30")) {
                    holder.plazaImage.getLayoutParams().width = cardWidth;
                    holder.plazaImage.getLayoutParams().height = (int) (cardWidth * 0.9);
                }
                else {
                    holder.plazaImage.getLayoutParams().width = cardWidth;
                    holder.plazaImage.getLayoutParams().height = (int) (cardWidth * 0.9);
                }
                holder.plazaImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_default_eventlogo));
            }
        }

        if (holder.timeText != null) {
            // In the isGuanjiaPackage build the row shows 活动时间, hides the price and the type
            // badge, and sets the signup marker; other packages show 发表时间 and leave those views to
            // the code further down.
            if (AppPackageChecker.isGuanjiaPackage()){
                if (holder.moneyText != null) {
                    holder.moneyText.setVisibility(View.GONE);
                }
                if (holder.typeText != null) {
                    holder.typeText.setVisibility(View.INVISIBLE);
                }
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(DataUtils.toStr(item.get("活动时间")));
                if (holder.signupText != null) {
                    // The signup marker is visible only while 活动结束时间 parses to a moment later than
                    // now; an unparseable or past value hides it.
                    String signUpTime = DataUtils.toStr(item.get("活动结束时间"));
                    Date date = null;
                    // DateFormat.parse reads from the start of the text and ignores what follows.
                    // The pattern with a time part is therefore tried first, and the date-only
                    // pattern runs only when the first fails.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                         date = sdf.parse(signUpTime);
                    } catch (ParseException e) {
                        try {
                            date = new SimpleDateFormat("yyyy-MM-dd").parse(signUpTime);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }

                    }
                    if (date != null && date.getTime() > System.currentTimeMillis()) {
                        holder.signupText.setVisibility(View.VISIBLE);
                    } else {
                        holder.signupText.setVisibility(View.INVISIBLE);
                    }
                }

            }else holder.timeText.setText(DataUtils.toStr(item.get("发表时间")));
        }

        if (holder.videoTimeText != null) {
            String videoTime = DataUtils.toStr(item.get("视频时长"));
            // An empty duration leaves the view's current text unchanged.
            if (!videoTime.equals("")) {
                holder.videoTimeText.setText(videoTime);
            }
        }

        if (holder.moneyText != null) {
            String eventMoney = DataUtils.toStr(item.get("活动金额"));
            // Empty or "免费" clears moneyText. Any other value is shown with a ￥ prefix.
            if (!eventMoney.equals("") && !"免费".equals(eventMoney)){
                StringBuffer sb = new StringBuffer("￥").append(eventMoney);
                holder.moneyText.setText(sb);
            } else {
                holder.moneyText.setText("");
            }
        }

        // For category 30 the badge shows 商品标签 on green when it is present and non-empty;
        // otherwise 送货上门 equal to "1" gives the green 物流配送 label and any other value the red 社区自提
        // label.
        if (holder.typeText != null) {
                //商品
            if (DataUtils.toStr(item.get("消息类别")).equals("30")) {

                //商品标签有值直接显示
                if (item.containsKey("商品标签") && !"".equals(DataUtils.toStr(item.get("商品标签")))){
                    holder.typeText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                    holder.typeText.setText(DataUtils.toStr(item.get("商品标签")));
                }
                else {
                    if (DataUtils.toStr(item.get("送货上门")).equals("1")){
                        holder.typeText.setText("物流配送");
                        holder.typeText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                    }else {
                        holder.typeText.setText("社区自提");
                        holder.typeText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                    }
                }
            } else {
                if ((DataUtils.toDouble(item.get("优惠券面值"),0)>0)
                        || (DataUtils.toDouble(item.get("代金券面值"),0)>0)
                        || (DataUtils.toDouble(item.get("团购券面值"),0)>0)) {
                    if (holder.moneyText != null && !AppPackageChecker.isGuanjiaPackage()) {
                        holder.moneyText.setVisibility(View.VISIBLE);
                    }
                    if (holder.browseIcon != null) {
                        holder.browseIcon.setVisibility(View.GONE);
                    }
                    if (holder.browseCountText != null) {
                        holder.browseCountText.setVisibility(View.GONE);
                    }
                    holder.typeText.setText("领券");
                    holder.typeText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_yellow));
                } else {
                    // Non-coupon rows hide the price and show the browse count. The red 报名 badge
                    // appears only when 不显示报名按钮 is exactly "0"; any other value blanks the badge
                    // and removes its background.
                    if (holder.moneyText != null) {
                        holder.moneyText.setVisibility(View.GONE);
                    }
                    if (holder.browseIcon != null) {
                        holder.browseIcon.setVisibility(View.VISIBLE);
                    }
                    if (holder.browseCountText != null) {
                        holder.browseCountText.setVisibility(View.VISIBLE);
                    }

                    if (DataUtils.toStr(item.get("不显示报名按钮")).equals("0")) {
                        holder.typeText.setText("报名");
                        holder.typeText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                    }else{
                        holder.typeText.setText("");
                        holder.typeText.setBackgroundDrawable(null);
                    }
                }
            }

        }

        // A new listener is set on each bind, so a click uses the map captured in item for this
        // position and not a row the holder showed earlier.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the isIsqPackage build a signed-out user is sent to the login command URL,
                // and the click goes no further.
                if (AppPackageChecker.isIsqPackage() && !UserApp.getInstance().isLoggedIn()){
                    UserApp.gotoUrlFromContext(context, "cmd://sww/?checkLogin=4");
                    return;
                }
                String type = DataUtils.toNullableStr(item.get("消息类别"));
                String title0 = DataUtils.toNullableStr(item.get("标题"));
                String itemId = DataUtils.toNullableStr(item.get("ID"));
                String QId = DataUtils.toNullableStr(item.get("QID"));
                // Routing by 消息类别: "30" opens the product page for the item's ID, "99" and "98"
                // open the URL stored in 内容, and every other value starts an activity with the
                // item's ids in extras.
                if ("30".equals(type)) {
                    UserApp.gotoUrlWithContext(context, "act://sq_productinfo/?itemId=" + itemId);
                } else if ("99".equals(type)) {
                    String url = DataUtils.toNullableStr(item.get("内容"));
                    UserApp.gotoUrlWithContext(context, url);
                }else if ("98".equals(type)) {
                    String url = DataUtils.toNullableStr(item.get("内容"));
                    UserApp.gotoUrlWithContext(context, url);
                } else {
                    Intent intent;
                    // Category 14 opens CouponEventsActivity; other categories open the event
                    // detail activity chosen by package.
                    if ("14".equals(type)) {
                        intent = new Intent(context, CouponEventsActivity.class);
                    } else {
                        if (AppPackageChecker.isGuanjiaPackage()) {
                            intent = new Intent(context, SqEventInfoActivity.class);
                        } else{
                            intent = new Intent(context, SqWisqEventInfoActivity.class);
                        }
                    }

                    intent.putExtra("itemId", itemId);
                    intent.putExtra("title",title0);
                    intent.putExtra("typeId", DataUtils.toNullableStr(item.get("类别ID")));
                    intent.putExtra("type", type);
                    // QID is compared with the parent ids at indexes 1, 2 and 3 from
                    // OrgStore.getPIds (each read with "0" as its default) and then with the
                    // current org id; the first match sets jurisdiction to province, city, area or
                    // org. No current org, or no match, gives "unknown".
                    if (OrgStore.getCurOrgId()!=null) {
                        if (((String) (com.lorrazo.sq_common.util.OrgStore.getPIds(context).get(1, "0"))).equals(QId))
                            intent.putExtra("jurisdiction", "province");
                        else if (((String) (com.lorrazo.sq_common.util.OrgStore.getPIds(context).get(2, "0"))).equals(QId))
                            intent.putExtra("jurisdiction", "city");
                        else if (((String) (com.lorrazo.sq_common.util.OrgStore.getPIds(context).get(3, "0"))).equals(QId))
                            intent.putExtra("jurisdiction", "area");
                        else if ((com.lorrazo.sq_common.util.OrgStore.getCurOrgId()).equals(QId))
                            intent.putExtra("jurisdiction", "org");
                        else
                            intent.putExtra("jurisdiction", "unknown");
                    }else
                        intent.putExtra("jurisdiction", "unknown");
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Redraws every row from the list passed to the constructor; the fragment mutates that same
     * list before calling this.
     */
    public void updateItems(List<Map<String, Object>> list) {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up every view id that any of the five layouts may use; an id absent from the inflated
     * layout leaves its field null, which is what the bind code checks for.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {

        ImageView plazaImage, browseIcon;

        TextView timeText, titleText, browseCountText, moneyText,typeText,signupText, videoTimeText;

        LinearLayout imageGroup;

        View rootView;

        public EventViewHolder(View view) {
            super(view);
            plazaImage = (ImageView) view.findViewById(R.id.plaza_image);
            browseIcon = (ImageView) view.findViewById(R.id.iv_brower);
            timeText = (TextView) view.findViewById(R.id.time);
            titleText = (TextView) view.findViewById(R.id.title);
            browseCountText = (TextView) view.findViewById(R.id.tv_brower);
            moneyText = (TextView) view.findViewById(R.id.tv_money);
            typeText = (TextView)view.findViewById(R.id.type);
            signupText = (TextView)view.findViewById(R.id.tv_signup);
            imageGroup = (LinearLayout) view.findViewById(R.id.img_group);
            rootView = view.findViewById(R.id.rootView);
            videoTimeText = (TextView)view.findViewById(R.id.videotime);
        }
    }
}
