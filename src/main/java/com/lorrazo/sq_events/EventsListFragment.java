/*
 * Feeds the event list: it picks one of four row layouts per item, then fills title, view count,
 * images, time, price, badge and click. getItemViewType sorts an item by its 消息类别, coupon face
 * value and PICURL, and getItemLayoutId turns that type into a layout id. getView then binds
 * through a ViewHolder taken from the recycled row's tag. Several steps depend on which package
 * AppPackageChecker reports (Guanjia or Isq). The click handler uses the same jurisdiction
 * labelling as EventItemBinder.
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

public class EventsListFragment extends CtListAdapter {

    public EventItemBinder itemBinder = null;
    /**
     * Layout ids for view types 0 to 3, in order: default, multi-image, coupon, product.
     */
    public int defaultLayoutId = R.layout.act_sq_eventslist_frg_item_0;
    public int multiImageLayoutId = R.layout.act_sq_eventslist_frg_item_2;
    public int couponLayoutId = R.layout.act_sq_eventslist_frg_item_3;
    public int productLayoutId = R.layout.act_sq_eventslist_frg_item_4;
    /**
     * Recomputed on every getView and shared by all multi-image rows.
     */
    public int imageWidth;


    public EventsListFragment() {
        // itemLayoutId is inherited; the default layout is set until a per-position layout is
        // asked for.
        itemLayoutId = defaultLayoutId;
    }

    @Override
    public int getViewTypeCount() {
        // The list needs every value from getItemViewType to lie in 0 to 3, so adding a type means
        // raising this count.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Map<String, Object> map = getItemMap(position);
        // A missing map falls back to the default layout.
        if (map == null)
            return 0;
        // Category "14" gets the coupon layout (2) and "30" the product layout (3). These checks
        // come before any image check, so such items never get the multi-image layout.
        if (DataUtils.toStr(map.get("消息类别")).equals("14"))
            return 2;
        else if(DataUtils.toStr(map.get("消息类别")).equals("30"))
            return 3;
        else if (DataUtils.toDouble(map.get("优惠券面值"),0.0)>0.0){
            // An item with a positive 优惠券面值 keeps the default layout even when it has several
            // images.
            return 0;
        }
        else{
            String imgurl = DataUtils.toNullableStr(map.get("PICURL"));
            if( imgurl == null || "".equals(imgurl)){
                return 0;
            }else{
                // The escaped ";" splits the same way as ";". For example, "a;b" gives 2 pieces
                // and type 1, while "a" gives type 0.
                String[] imglist = imgurl.split("\\;");
                if(imglist.length > 1 ){
                    return 1;
                }else{
                    return 0;
                }
            }
        }
    }

    @Override
    public int getItemLayoutId(int position) {
        // Type 1 maps to the multi-image layout, 2 to coupon, 3 to product, and anything else to
        // the default layout.
        int type = getItemViewType(position);
        if(type == 1){
            return multiImageLayoutId;
        }else if (type == 2){
            return couponLayoutId;
        }
        else if (type == 3){
            return productLayoutId;
        }
        return defaultLayoutId;
    }


    @SuppressWarnings("unchecked")
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder(theAct,getItemLayoutId(pos));
            view = holder.getRootView();
        }else{
            // A recycled row supplies its holder through the view's tag.
            holder = (ViewHolder)view.getTag();
        }

        if(holder.getLayoutId() != getItemLayoutId(pos)){
            holder = new ViewHolder(theAct,getItemLayoutId(pos));
        }

        final Map<String, Object> item = getItemMap(pos);
        // Lookups may return null for views the current layout lacks, which is why the uses below
        // check them.
        ImageView plazaimage = (ImageView) holder.findView(R.id.plaza_image);
        TextView time = (TextView) holder.findView(R.id.time);
        TextView title = (TextView) holder.findView(R.id.title);
        TextView browse = (TextView)holder.findView(R.id.tv_brower);
        ImageView browseicon = (ImageView)holder.findView(R.id.iv_brower);
        TextView money = (TextView) holder.findView(R.id.money);
        TextView type = (TextView)holder.findView(R.id.type);
        if (title != null)
            title.setText(DataUtils.toNullableStr(item.get("标题")));

        if(browse != null){
            browse.setText((DataUtils.toNullableStr(item.get("看过次数"))));
        }

        WindowManager wm = theAct.getWindowManager();

        // For a 1080px screen at density 3 this is 1080 - 90 = 990, the full banner width for
        // category "14". The banner height is 0.4 of it, 396.
        int width = wm.getDefaultDisplay().getWidth() - DataUtils.dpToPx(theAct, 30f);
        // With the same screen, 990 / 3 - 15 = 315 per image in a multi-image row.
        imageWidth = (wm.getDefaultDisplay().getWidth()
                - DataUtils.dpToPx(theAct, 30f))/3 - 15;
        // 1080 / 3.5 = 308.57, truncated to 308. The thumbnail height for the other categories is
        // 0.9 of it, 277.
        int pro_width = (int)(wm.getDefaultDisplay().getWidth()/3.5);
        String imgurl = DataUtils.toNullableStr(item.get("PICURL"));
        if(imgurl == null || "".equals(imgurl)){
            if (plazaimage != null){
                if (DataUtils.toStr(item.get("消息类别")).equals("14")) {
                    // These branches change the existing layout params in place rather than
                    // setting new ones.
                    plazaimage.getLayoutParams().width = width;
                    plazaimage.getLayoutParams().height = (int)(width * 0.4);
                }else if (DataUtils.toStr(item.get("消息类别")).equals("30")){
                    plazaimage.getLayoutParams().width =  pro_width;
                    plazaimage.getLayoutParams().height = (int)(pro_width * 0.9);
                }else{
                    plazaimage.getLayoutParams().width =  pro_width;
                    plazaimage.getLayoutParams().height = (int)(pro_width * 0.9);
                }
                // With no PICURL the default event logo is shown, sized the same way as a loaded
                // image would be.
                plazaimage.setImageDrawable(theAct.getResources().getDrawable(R.drawable.icon_default_eventlogo));
            }
        }else{
            String[] imglist = imgurl.split(";");
            if(imglist.length > 1 ){
                LinearLayout layout = (LinearLayout) holder.findView(R.id.img_group);
                if (layout != null){
                    // Clearing first keeps a reused row from stacking images from an earlier bind.
                    layout.removeAllViews();
                    for (int i=0; i< imglist.length; i++) {
                        // At most three images are shown, and each is imageWidth by 0.9 of it,
                        // e.g. 315 by 283.
                        if(i>2) {
                            break;
                        }
                        RectangleImageView img = new RectangleImageView(theAct);
                        img.setCorner(5);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        int height = (int) (imageWidth*0.9);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.
                                LayoutParams(imageWidth, (int)(height));

                        /**如果是最后一个，则最后一个图片不需要设置外边距*/
                        if (i != 2){
                            // A 20px right margin separates images; index 2 is last and gets none.
                            layoutParams.setMargins(0, 0, 20, 0);
                        }

                        img.setLayoutParams(layoutParams);
                        CtWebImageLoader.loadImageUrlToView(theAct, img, imglist[i] + "&sizeType=2&loadingImgRes=icon_loadlogo_s");
                        layout.addView(img);
                    }

                }

            }else{
                // The default request uses sizeType=2 with a small loading image. Category "14"
                // switches to sizeType=3 with a large loading image for its full-width banner.
                String url = DataUtils.toNullableStr(item.get("PICURL"))+"&sizeType=2&loadingImgRes=icon_loadlogo_s";
                if (plazaimage != null){

                    if (DataUtils.toStr(item.get("消息类别")).equals("14")) {
                        url = DataUtils.toNullableStr(item.get("PICURL")) + "&sizeType=3&loadingImgRes=icon_loadlogo_l";
                        plazaimage.getLayoutParams().width = width;
                        plazaimage.getLayoutParams().height = (int)(width * 0.4);

                    }else if (DataUtils.toStr(item.get("消息类别")).equals("30")){

                        plazaimage.getLayoutParams().width =  pro_width;
                        plazaimage.getLayoutParams().height = (int)(pro_width * 0.9);
                    }else{
                        plazaimage.getLayoutParams().width =  pro_width;
                        plazaimage.getLayoutParams().height = (int)(pro_width * 0.9);
                    }
                    CtWebImageLoader.loadImageUrlToView(theAct, plazaimage, url);
                }
            }
        }

        // The time block runs only in layouts with a time view. On the Guanjia package it also
        // hides money, makes the type badge invisible while keeping its space, and shows the
        // activity time instead of the publication time.
        if (time != null) {
            if (AppPackageChecker.isGuanjiaPackage()) {
                if (money != null){
                    money.setVisibility(View.GONE);
                }
                if(type != null){
                    type.setVisibility(View.INVISIBLE);
                }
                time.setVisibility(View.VISIBLE);
                time.setText(DataUtils.toStr(item.get("活动时间")));
                // The signup marker is shown only while the activity end time lies in the future.
                TextView tvsignup = (TextView)holder.findView(R.id.tv_signup);
                if (tvsignup != null) {
                    String endTime = DataUtils.toStr(item.get("活动结束时间"));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date param = null;
                    // The full pattern is tried first, so a value with a time keeps its time part.
                    // The date-only pattern runs only when the first fails. If both fail, param
                    // stays null and signup is hidden.
                    try {
                        param = sdf.parse(endTime);
                    } catch (ParseException e) {
                        try {
                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                            param = sdf.parse(endTime);
                        } catch (ParseException e2) {
                            e2.printStackTrace();
                        }

                    }
                    // A date-only end time parses to midnight at the start of that day in the
                    // default time zone, so signup is hidden from the start of the end day.
                    if(param != null && param.getTime() > System.currentTimeMillis()) {
                        tvsignup.setVisibility(View.VISIBLE);
                    } else {
                        tvsignup.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                time.setText(DataUtils.toStr(item.get("发表时间")));
            }
        }
        // For example, "25" shows as "￥25".
        if (money != null){
            String text = DataUtils.toStr(item.get("活动金额"));
            // An empty price or "免费" clears the money text.
            if(!text.equals("") && !"免费".equals(text))
                money.setText(new StringBuffer("￥").append(text));
            else
                money.setText("");
        }

        // Category "30" badges show the product label in green if there is one. Otherwise they
        // show "物流配送" in green when 送货上门 is "1", or "社区自提" in red.
        if(type != null){
            if(DataUtils.toStr(item.get("消息类别")).equals("30")){
                if(item.containsKey("商品标签")&& !"".equals(DataUtils.toStr(item.get("商品标签")))){
                    type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                    type.setText(DataUtils.toStr(item.get("商品标签")));

                }else if(DataUtils.toStr(item.get("送货上门")).equals("1")){
                    type.setText("物流配送");
                    type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_green));
                }else {
                    type.setText("社区自提");
                    type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                }
            }
            else if(DataUtils.toDouble(item.get("优惠券面值"),0.0)>0.0||DataUtils.toDouble(item.get("代金券面值"),0.0)>0.0||DataUtils.toDouble(item.get("团购券面值"),0.0)>0.0) {
                // On the Guanjia package the money view is not made visible here.
                if (!AppPackageChecker.isGuanjiaPackage())
                    money.setVisibility(View.VISIBLE);
                browseicon.setVisibility(View.GONE);
                browse.setVisibility(View.GONE);
                type.setText("领券");
                type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_yellow));
            }else{
                //根据活动属性判断是否显示“报名”标识
                money.setVisibility(View.GONE);
                browseicon.setVisibility(View.VISIBLE);
                browse.setVisibility(View.VISIBLE);
                // Only a value of "0" shows the red "报名" badge; any other value clears both the
                // text and the background.
                if (DataUtils.toStr(item.get("不显示报名按钮")).equals("0")) {
                    type.setText("报名");
                    type.setBackgroundDrawable(theAct.getResources().getDrawable(R.drawable.btn_bg_solid_home_red));
                } else {
                    type.setText("");
                    type.setBackgroundDrawable(null);
                }
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // On the Isq package, a user who is not logged in is sent to the login command URL
                // and nothing else happens.
                if (AppPackageChecker.isIsqPackage()){
                    if (!UserApp.getInstance().isLoggedIn()){
                        UserApp.gotoUrlFromContext(theAct, "cmd://sww/?checkLogin=4");
                        return;
                    }
                }
                String msgType = DataUtils.toStr(item.get("消息类别"));
                String msgTitle = DataUtils.toNullableStr(item.get("标题"));
                String itemId = DataUtils.toNullableStr(item.get("ID"));
                String Qid = DataUtils.toNullableStr(item.get("QID"));
                // Category "30" opens the product page by URL. Category "14" opens
                // CouponEventsActivity, and other categories open SqEventInfoActivity on Guanjia
                // or SqWisqEventInfoActivity otherwise.
                if (msgType.equals("30")) {
                    UserApp.gotoUrlWithContext(theAct, "act://sq_productinfo/?itemId=" + itemId);
                } else {
                    Intent intent;
                    if (msgType.equals("14")) {
                        intent = new Intent(theAct,CouponEventsActivity.class);
                    }else{
                        if (AppPackageChecker.isGuanjiaPackage()) {
                            intent = new Intent(theAct,SqEventInfoActivity.class);
                        } else {
                            intent = new Intent(theAct,SqWisqEventInfoActivity.class);
                        }
                    }
                    intent.putExtra("itemId", itemId);
                    intent.putExtra("title", msgTitle);
                    intent.putExtra("typeId", DataUtils.toNullableStr(item.get("类别ID")));
                    intent.putExtra("type", DataUtils.toNullableStr(item.get("类别ID")));
                    // If there is no current org, the jurisdiction is always "unknown"; otherwise
                    // it is the first of province, city, area or org whose id equals QID.
                    if (OrgStore.getCurOrgId() != null){
                        if(OrgStore.getPIds(theAct).get(1,"0").equals(Qid))
                            intent.putExtra("jurisdiction","province");  //省级发起的
                        else if (OrgStore.getPIds(theAct).get(2,"0").equals(Qid))
                            intent.putExtra("jurisdiction","city");
                        else if (OrgStore.getPIds(theAct).get(3,"0").equals(Qid))
                            intent.putExtra("jurisdiction","area");
                        else if (OrgStore.getCurOrgId().equals(Qid))
                            intent.putExtra("jurisdiction", "org");
                        else
                            intent.putExtra("jurisdiction","unknown");

                    }else{
                        intent.putExtra("jurisdiction","unknown");
                    }
                    theAct.startActivity(intent);
                }
            }
        });
        return view;
    }
}
