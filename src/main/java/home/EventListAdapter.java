/*
 * Shows a list of string-keyed maps as event cards in a RecyclerView. The framework asks
 * getItemViewType for a code from 1 to 5, and createEventViewHolder uses that code to pick the
 * layout to inflate. The holder looks up whichever views that layout has, and bindEventItem fills
 * only the ones it found. Binding sets the title and counts, images sized from two pixel widths
 * fixed in the constructor, and price and badge text. It also sets a click handler that routes by
 * the "消息类别" value to a URL or an activity. The item map is read again from the list on every
 * bind.
 */
package home;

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

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_coupon.CouponEventsActivity;
import com.lorrazo.sq_events.SqEventInfoActivity;
import com.lorrazo.sq_events.SqWisqEventInfoActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The adapter is raw-typed, so onBindViewHolder casts each holder to EventViewHolder; the cast
 * holds because onCreateViewHolder builds only that type.
 */
public class EventListAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list, kept by reference; getItemCount, getItemViewType and binding all read it,
     * so its current contents decide what is shown.
     */
    private List<Map<String, Object>> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Width in pixels for full-width images: the screen width minus 30dp of padding. It is also
     * the basis for the three-across thumbnail size in bindEventItem.
     */
    int mainImageWidth;
    /**
     * Width in pixels for the single side image, the screen width divided by 3.5.
     */
    int smallImageWidth;
    /**
     * Layout resources for each view type. They are public and read only when a holder is created,
     * so a caller can swap them before holders are built.
     */
    public int defaultItemLayout = R.layout.act_sq_eventslist_frg_item_0;
    public int multiImageItemLayout = R.layout.act_sq_eventslist_frg_item_2;
    public int couponItemLayout = R.layout.act_sq_eventslist_frg_item_3;
    public int productItemLayout = R.layout.act_sq_eventslist_frg_item_4;
    public int videoItemLayout = R.layout.act_sq_eventslist_frg_item_5;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindEventItem((EventViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEventViewHolder(parent, viewType);
    }


    public EventListAdapter(Context context, List<Map<String, Object>> items){
        super();
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Example: on a 1080-pixel-wide screen where dpToPx returns 90 for 30dp, mainImageWidth is
        // 990.
        mainImageWidth = wm.getDefaultDisplay().getWidth() - DataUtils.dpToPx(context, 30.0F);
        // The division runs in double and is truncated: 1080 / 3.5 = 308.57, stored as 308.
        smallImageWidth = (int)((double)wm.getDefaultDisplay().getWidth()/3.5);
    }

    // 1: default, 2: multiple images, 3: coupon, 4: product, 5: video
    @Override
    public int getItemViewType(int position) {
        // A null map gets default type 1. The checks run in order, so a category of "14", "30" or
        // "99" wins over voucher values and image count. A positive "优惠券面值" forces type 1 even
        // when several images are listed.
        Map<String, Object> item = items.get(position);
        if (item == null) {
            return 1;
        } else if (DataUtils.toStr(item.get("消息类别")).equals("14")) {
            return 3;
        } else if (DataUtils.toStr(item.get("消息类别")).equals("30")) {
            return 4;
        } else if (DataUtils.toStr(item.get("消息类别")).equals("99")) {
            return 5;
        } else if (DataUtils.toDouble(item.get("优惠券面值"), 0.0) > 0.0) {
            return 1;
        } else {
            String imgs = DataUtils.toStr(item.get("PICURL"));
            // Type 2 is chosen only when PICURL splits on ';' into more than one part.
            // String.split drops trailing empty parts, so "a;b" gives 2 parts and type 2, while
            // "a;" gives 1 part and type 1.
            if (imgs != null && !"".equals(imgs) && imgs.split("\\;").length > 1) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    /**
     * Any type outside 1 to 5 falls back to the default layout. Inflating with attachToRoot false
     * leaves adding the row to the RecyclerView itself.
     */
    public EventViewHolder createEventViewHolder(final ViewGroup parent, int type) {
        View listItem = null;
        switch(type){
            case 1:
                listItem = this.inflater.inflate(defaultItemLayout, parent, false);
                break;
            case 2:
                listItem = this.inflater.inflate(multiImageItemLayout, parent, false);
                break;
            case 3:
                listItem = this.inflater.inflate(couponItemLayout, parent, false);
                break;
            case 4:
                listItem = this.inflater.inflate(productItemLayout, parent, false);
                break;
            case 5:
                listItem = this.inflater.inflate(videoItemLayout, parent, false);
                break;
            default:
                listItem = this.inflater.inflate(defaultItemLayout, parent, false);
                break;
        }
        EventViewHolder holder = new EventViewHolder(listItem);
        return holder;
    }

    /**
     * Each view is bound only if the holder found it, since layouts differ in which ids they
     * contain. Later blocks can overwrite visibility set by earlier ones, so the order of the
     * blocks matters.
     */
    public void bindEventItem(final EventViewHolder vh, int position){
        final Map<String, Object> item = items.get(position);

        if (vh.titleLabel != null)
            vh.titleLabel.setText(DataUtils.toStr(item.get("标题")));

        if (vh.browseCount != null) {
            vh.browseCount.setText(DataUtils.toStr(item.get("看过次数")));
        }
        // Thumbnail width for the multi-image row: with mainImageWidth 990 this is 990 / 3 - 15 =
        // 315, and each thumbnail is (int)(315 * 0.9) = 283 pixels high.
        int wid = (mainImageWidth) / 3 - 15;

        String img = DataUtils.toStr(item.get("PICURL"));
        if (img != null && !"".equals(img)) {
            String[] imgs = img.split("\\;");
            if (imgs.length > 1) {
                if(vh.imageGroup != null) {
                    // Holders are recycled, so thumbnails from a previously bound item are removed
                    // before new ones are added.
                    vh.imageGroup.removeAllViews();
                    int size = imgs.length;
                    // At most the first three images are shown. A right margin of 20 goes on
                    // positions 0 and 1 only, so with three images the last one sits flush; with
                    // two images, both keep the margin.
                    for (int i = 0;i < size && i < 3;i++) {

                        RectangleImageView iv = new RectangleImageView(context);
                        iv.setCorner(5);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wid, (int)(wid*0.9));
                        if (i != 2) {
                            lp.setMargins(0,0,20,0);
                        }
                        iv.setLayoutParams(lp);
                        // Each URL gets size and loading-image parameters appended after '&';
                        // thumbnails request sizeType 2.
                        CtWebImageLoader.loadImageUrlToView(context, iv, imgs[i] + "&sizeType=2&loadingImgRes=icon_loadlogo_s");
                        vh.imageGroup.addView(iv);
                    }
                }
            } else {
                // A single image requests sizeType 2 by default; coupon items (category "14")
                // switch to sizeType 3 with a large loading image.
                String logoUrl = DataUtils.toStr(item.get("PICURL")) + "&sizeType=2&loadingImgRes=icon_loadlogo_s";
                if (vh.image != null) {
                    // Coupon banners span mainImageWidth at 0.4 of that height, so 990 gives 396.
                    // Every other category uses smallImageWidth at 0.9, so 308 gives 277; the "30"
                    // branch and the default branch set the same size.
                    if (DataUtils.toStr(item.get("消息类别")).equals("14")) {
                        logoUrl = DataUtils.toStr(item.get("PICURL")) + "&sizeType=3&loadingImgRes=icon_loadlogo_l";
                        vh.image.getLayoutParams().width = mainImageWidth;
                        vh.image.getLayoutParams().height = (int) (0.4 * mainImageWidth);
                    } else if (DataUtils.toStr(item.get("消息类别")).equals("30")) {
                        vh.image.getLayoutParams().width = smallImageWidth;
                        vh.image.getLayoutParams().height = (int)(0.9*smallImageWidth);
                    } else {
                        vh.image.getLayoutParams().width = smallImageWidth;
                        vh.image.getLayoutParams().height = (int)(0.9*smallImageWidth);
                    }

                    CtWebImageLoader.loadImageUrlToView(context, vh.image,
                            logoUrl);
                }
            }
        } else {
            // With no image URL the same sizing applies, and a bundled default logo is shown
            // instead of loading from the web.
            if (vh.image != null) {
                if (DataUtils.toStr(item.get("消息类别")).equals("14")) {
                    vh.image.getLayoutParams().width = mainImageWidth;
                    vh.image.getLayoutParams().height = (int) (0.4*mainImageWidth);
                } else if (DataUtils.toStr(item.get("消息类别")).equals("30")) {
                    vh.image.getLayoutParams().width = smallImageWidth;
                    vh.image.getLayoutParams().height = (int)(0.9*smallImageWidth);
                } else {
                    vh.image.getLayoutParams().width = smallImageWidth;
                    vh.image.getLayoutParams().height = (int)(0.9*smallImageWidth);
                }
                vh.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_default_eventlogo));
            }
        }

        if (vh.timeLabel != null) {
            // In the sq package the card shows the event time and hides the price and the type
            // badge. Other packages show "发表时间" in the time label instead.
            if (AppPackageChecker.isSqPackage()) {
                if (vh.moneyLabel != null) vh.moneyLabel.setVisibility(View.GONE);
                if (vh.typeButton != null) vh.typeButton.setVisibility(View.INVISIBLE);
                vh.timeLabel.setVisibility(View.VISIBLE);
                vh.timeLabel.setText(DataUtils.toStr(item.get("活动时间")));
                if (vh.signupLabel != null) {
                    // The end time is accepted as "yyyy-MM-dd HH:mm:ss" or as "yyyy-MM-dd".
                    String endTime = DataUtils.toStr(item.get("活动结束时间"));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date d = null;
                    try {
                        // SimpleDateFormat.parse ignores trailing text, so the full date-time
                        // pattern is tried first. The date-only pattern is only reached when this
                        // parse throws.
                        d = sdf.parse(endTime);
                    } catch (ParseException e) {
                        try {
                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                            d = sdf.parse(endTime);
                        } catch (ParseException el) {
                            el.printStackTrace();
                        }
                    }
                    // The signup label appears only when the end time parsed and lies in the
                    // future. An unparsable or past end time hides it with INVISIBLE, so it keeps
                    // its space in the layout.
                    if (d != null && d.getTime() > System.currentTimeMillis()) {
                        vh.signupLabel.setVisibility(View.VISIBLE);
                    } else {
                        vh.signupLabel.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                vh.timeLabel.setText(DataUtils.toStr(item.get("发表时间")));
            }
        }
        if (vh.moneyLabel != null) {
            String money = DataUtils.toStr(item.get("活动金额"));
            // An empty amount or "免费" clears the label. Otherwise a yuan
            // sign is prefixed.
            if (!money.equals("") && !"免费".equals(money)){
                StringBuffer s = new StringBuffer("￥").append(money);
                vh.moneyLabel.setText(s);
            } else {
                vh.moneyLabel.setText("");
            }
        }
        if (vh.videoTimeLabel != null){
            String time = DataUtils.toStr(item.get("视频时长"));
            if (!time.equals("")){
                vh.videoTimeLabel.setText(time);
            }
        }
        if (vh.typeButton != null){
            // For product items, a non-empty "商品标签" becomes the badge text on green. Otherwise,
            // "送货上门" equal to "1" gives the delivery label on green, and any other value gives the
            // pickup label on red.
            if (DataUtils.toStr(item.get("消息类别")).equals("30")){
                if (item.containsKey("商品标签") && !"".equals(DataUtils.toStr(item.get("商品标签")))){
                    vh.typeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                    vh.typeButton.setText(DataUtils.toStr(item.get("商品标签")));
                } else {
                    if (DataUtils.toStr(item.get("送货上门")).equals("1")) {
                        vh.typeButton.setText("物流配送");
                        vh.typeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                    } else {
                        vh.typeButton.setText("社区自提");
                        vh.typeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                    }
                }
            } else {
                boolean flag = false;
                if (DataUtils.toDouble(item.get("优惠券面值"), 0.0) > 0.0) {
                    flag = true;
                } else if (DataUtils.toDouble(item.get("代金券面值"), 0.0) > 0.0) {
                    flag = true;
                } else if (DataUtils.toDouble(item.get("团购券面值"), 0.0) > 0.0) {
                    flag = true;
                }
                if (flag) {
                    // For voucher items this makes the price visible again even after the
                    // sq-package block hid it. It also swaps the view count for the yellow claim
                    // badge.
                    if (vh.moneyLabel != null) vh.moneyLabel.setVisibility(View.VISIBLE);
                    if (vh.browseIcon != null) vh.browseIcon.setVisibility(View.GONE);
                    if (vh.browseCount != null) vh.browseCount.setVisibility(View.GONE);
                    vh.typeButton.setText("领券");
                    vh.typeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_yellow));
                } else {
                    if (vh.moneyLabel != null) vh.moneyLabel.setVisibility(View.GONE);
                    if (vh.browseIcon != null) vh.browseIcon.setVisibility(View.VISIBLE);
                    if (vh.browseCount != null) vh.browseCount.setVisibility(View.VISIBLE);
                    // Without vouchers, the signup badge shows only when "不显示报名按钮" is exactly "0";
                    // any other value clears both the text and the background.
                    if (DataUtils.toStr(item.get("不显示报名按钮")).equals("0")) {
                        vh.typeButton.setText("报名");
                        vh.typeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                    } else {
                        vh.typeButton.setText("");
                        vh.typeButton.setBackgroundDrawable(null);
                    }
                }
            }
        }
        // The listener captures this item's map and is replaced on every bind, so a recycled row
        // opens the item it currently shows.
        vh.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the package requires login and the user is not logged in, a tap goes to a
                // login-check command URL instead of opening the item.
                if(!AppPackageChecker.requiresLogin() || UserApp.getInstance().isLoggedIn()) {
                    String itemType = DataUtils.toStr(item.get("消息类别"));
                    String title =  DataUtils.toStr(item.get("标题"));
                    String itemId =  DataUtils.toStr(item.get("ID"));
                    String qid = DataUtils.toStr(item.get("QID"));
                    String content = DataUtils.toStr(item.get("内容"));
                    // Categories "50", "99" and "98" open the URL stored in "内容", and "30" opens
                    // the product page by ID. Every other category starts an activity with the
                    // extras below.
                    if (itemType.equals("50")) {
                        UserApp.gotoUrlWithContext(context, content);
                    } else if (itemType.equals("30")) {
                        UserApp.gotoUrlWithContext(context, "act://sq_productinfo/?itemId=" + itemId);
                    } else if (itemType.equals("99")) {
                        UserApp.gotoUrlWithContext(context,  DataUtils.toStr(item.get("内容")));
                    } else if (itemType.equals("98")) {
                        UserApp.gotoUrlWithContext(context,  DataUtils.toStr(item.get("内容")));
                    } else {
                        Intent intent = null;
                        // Coupon category "14" opens the coupon screen. Other events open one of
                        // two detail screens, chosen by the package check.
                        if (itemType.equals("14")) {
                            intent = new Intent(context,
                                    CouponEventsActivity.class);
                        } else {
                            if (AppPackageChecker.isSqPackage()) {
                                intent = new Intent(context,
                                        SqEventInfoActivity.class);
                            } else {
                                intent = new Intent(context,
                                        SqWisqEventInfoActivity.class);
                            }
                        }
                        intent.putExtra("itemId", itemId);
                        intent.putExtra("title", title);
                        intent.putExtra("typeId", DataUtils.toStr(item.get("类别ID")));
                        intent.putExtra("type", itemType);
                        // jurisdiction compares the item's QID with the parent ids at levels 1, 2
                        // and 3, each looked up with "0" as its fallback, and then with the
                        // current org id. The first match wins, and when there is no current org
                        // id the value is "unknown".
                        if (OrgStore.getCurOrgId() != null) {
                            if (OrgStore.getPIds(context).get(1, "0").equals(qid))
                                intent.putExtra("jurisdiction", "province");
                            else if (OrgStore.getPIds(context).get(2, "0").equals(qid))
                                intent.putExtra("jurisdiction", "city");
                            else if (OrgStore.getPIds(context).get(3, "0").equals(qid))
                                intent.putExtra("jurisdiction", "area");
                            else if (OrgStore.getCurOrgId().equals(qid))
                                intent.putExtra("jurisdiction", "org");
                            else
                                intent.putExtra("jurisdiction", "unknown");
                        } else {
                            intent.putExtra("jurisdiction", "unknown");
                        }
                        context.startActivity(intent);
                    }
                } else {
                    UserApp.gotoUrlWithContext(context, "cmd://sww/?checkLogin=4");
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Holds the views that a layout may contain. findViewById returns null for any id the inflated
     * layout lacks, which is why bindEventItem checks these fields before use.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        TextView timeLabel;
        TextView titleLabel;
        TextView browseCount;
        TextView moneyLabel;
        TextView typeButton;
        TextView signupLabel;
        TextView videoTimeLabel;
        LinearLayout imageGroup;
        View rootView;
        ImageView browseIcon;
        public EventViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.plaza_image);
            browseIcon = (ImageView) itemView.findViewById(R.id.iv_brower);
            timeLabel = (TextView) itemView.findViewById(R.id.time);
            titleLabel = (TextView) itemView.findViewById(R.id.title);
            browseCount = (TextView) itemView.findViewById(R.id.tv_brower);
            moneyLabel = (TextView) itemView.findViewById(R.id.tv_money);
            typeButton = (TextView) itemView.findViewById(R.id.type);
            signupLabel = (TextView) itemView.findViewById(R.id.tv_signup);
            imageGroup = (LinearLayout) itemView.findViewById(R.id.img_group);
            // rootView is the view that receives the item's click listener in bindEventItem.
            rootView = itemView.findViewById(R.id.rootView);
            videoTimeLabel = (TextView) itemView.findViewById(R.id.videotime);
        }
    }
}
