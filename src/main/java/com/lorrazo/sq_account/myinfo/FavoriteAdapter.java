package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_events.SqEventInfoActivity;
import com.lorrazo.sq_events.SqWisqEventInfoActivity;
import com.lorrazo.wisq_account.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteAdapter extends BaseAdapter
{
    private Activity activity;
    /**
     * The list is held by reference; sendHit removes from it directly, so the caller's list
     * shrinks too.
     */
    private List<Map<String,Object>> items = null;
    private int itemWidth ;
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    public FavoriteAdapter(Activity activity, List<Map<String,Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent evt){
        super();
        this.activity = activity;
        this.items = items;
        this.urlExecEvent = evt;
        // Screen width minus 20 dp, split in three, minus 15 px. For example, at 1080 px wide with
        // 20 dp giving 60 px, (1080 - 60) / 3 - 15 = 325.
        itemWidth = (activity.getWindowManager().getDefaultDisplay().getWidth()- DataUtils.dpToPx(activity,20))/3-15;
    }
    public void setItems(List<Map<String,Object>> items) {
        // Replaces the list without calling notifyDataSetChanged, so the caller has to do that.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items!=null?items.size():0;
    }

    @Override
    public Object getItem(int position) {
        return items!=null?items.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // "课程" gives type 0, "志愿服务" gives type 1, and any other value, including a missing one,
        // gives type 2; results must stay below getViewTypeCount.
        String bbsMsgType = DataUtils.toStr( items.get(position).get("BBS消息类型"));
        if("课程".equals( bbsMsgType))
            return 0;
        else if("志愿服务".equals(bbsMsgType))
            return 1;
        else
            return 2;//活动
    }
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @SuppressLint({ "ViewHolder", "InflateParams" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Out-of-range positions or a null list give a null view.
        if(position<0|| items==null||position>= items.size())
            return null;
        final Map<String,Object> item = items.get(position);
        // convertView is not reused: every branch builds a new ViewHolder and replaces rootView.
        View rootView = convertView;
        ViewHolder vh;
        int type = getItemViewType(position);
        switch (type)
        {
            case 0:
                vh = new ViewHolder(activity,R.layout.act_sq_cultural_corridor_frg_item);
                rootView = vh.getRootView();
                ((TextView)vh.findView(R.id.title)).setText(DataUtils.toStr(item.get("标题")));
                ((TextView)vh.findView(R.id.content)).setText(DataUtils.toStr(item.get("内容")));
                ImageView img = (ImageView) vh.findView(R.id.image);
                // The cover image is chosen by the item's "封面ID" field.
                String imgUrl= UserApp.getCurrentBaseUrl()+"ct/utf8cv.nx?cvId=710516&addparam_P_IMGDN=1&itemId="+ DataUtils.toStr(item.get("封面ID"))+"&loadingImgRes=icon_default_eventlogo";
                CtWebImageLoader.loadImageUrlToView(activity, img, imgUrl);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "act://culturalinfo/?Id=" + DataUtils.toStr(item.get("课程ID"))
                                + "&Title=" + DataUtils.toStr(item.get("标题")) + "&noshow=true";
                        UserApp.gotoUrlFromContext(activity, url);
                    }
                });
                break;
            case 1://志愿服务，附件信息,
                vh = new ViewHolder(activity,R.layout.act_sq_volunteer_service_frg_item);
                rootView = vh.getRootView();
                ImageView iv_img = (ImageView) vh.findView(R.id.plaza_image);
                CtActEnvHelper.createCtTagUIEx(activity, rootView, item, this.urlExecEvent);
                List<Map<String,Object>> attachs = null;
                // If the attachment field's text is "[]", the image is hidden; any other text
                // shows it. An image is loaded only when parsing yields at least one attachment,
                // using the first one's ID with sizeType=3. toString is called on "附件信息", so the
                // field has to be present.
                if(!item.get("附件信息").toString().equals("[]")) {
                    attachs = DataUtils.getMapList(item, null, "附件信息", "附件信息");
                    if (attachs.size() > 0) {
                        String imgRootUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + attachs.get(0).get("ID") + "&sizeType=3&loadingImgRes=otherbg";
                        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics dm = new DisplayMetrics();
                        mWindowManager.getDefaultDisplay().getMetrics(dm);
                        int screenWidth = dm.widthPixels;
                        // Width is the screen width less 33 dp, and height is that width over 2.4.
                        // For example, 1080 px at density 3 gives 33 dp = 99 px, so the image is
                        // 981 by 408.
                        iv_img.getLayoutParams().width = (screenWidth - dpToPx(activity, 33));
                        iv_img.getLayoutParams().height = (int) ((screenWidth - dpToPx(activity, 33)) / 2.4);
                        CtWebImageLoader.loadImageUrlToView(activity, iv_img, imgRootUrl);
                    }
                    iv_img.setVisibility(View.VISIBLE);
                }
                else{
                    iv_img.setVisibility(View.GONE);
                }
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The volunteer row opens sq_serviceinfo with the item's ID and "标题".
                        String url = "act://sq_serviceinfo/?itemId=" + item.get("ID") + "&title=" + item.get("标题") + "&noshow=true";
                        UserApp.gotoUrlWithContext(activity, url);
                    }
                });
                break;
            case 2: //活动
                vh = new ViewHolder(activity,R.layout.act_sq_eventslist_frg_item_0);
                rootView = vh.getRootView();
                ImageView plaza_img = (ImageView) vh.findView(R.id.plaza_image);
                TextView timeV = (TextView) vh.findView(R.id.time);
                TextView title = (TextView) vh.findView(R.id.title);
                TextView browse = (TextView) vh.findView(R.id.tv_brower);
                TextView moneyV = (TextView) vh.findView(R.id.money);
                title.setText(DataUtils.toStr(item.get("标题")));
                browse.setText(DataUtils.toStr(item.get("看过次数")));
                // Height is itemWidth/14*9 in integer math, so the division happens first: 325 /
                // 14 = 23, times 9 = 207.
                plaza_img.getLayoutParams().width = itemWidth;
                plaza_img.getLayoutParams().height = (itemWidth/14*9);

                if(!item.get("附件信息").toString().equals("[]")) {
                    attachs = DataUtils.getMapList(item, null, "附件信息", "附件信息");
                    if (attachs.size() > 0) {
                        // Event rows use the last attachment with sizeType=1, while volunteer rows
                        // use the first with sizeType=3.
                        String imgRootUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + attachs.get(attachs.size() - 1).get("ID") + "&sizeType=1&loadingImgRes=otherbg";
                        CtWebImageLoader.loadImageUrlToView(activity, plaza_img, imgRootUrl);
                    }
                }
                // In the Guanjia package the row shows "活动时间" and hides the price. Elsewhere,
                // category "14" shows "发表时间". Any other category shows the coupon badges and a "￥"
                // price, or the publish time instead when "活动金额" is empty or "免费".
                if(timeV != null){
                    if (AppPackageChecker.isGuanjiaPackage()) {
                        if (moneyV != null){
                            moneyV.setVisibility(View.GONE);
                        }
                        timeV.setVisibility(View.VISIBLE);
                        timeV.setText(DataUtils.toStr(item.get("活动时间")));

                    }else {
                        if(DataUtils.toStr(item.get("消息类别")).equals("14")){
                            if (moneyV != null){
                                moneyV.setVisibility(View.GONE);
                            }
                            timeV.setVisibility(View.VISIBLE);
                            timeV.setText(DataUtils.toStr(item.get("发表时间")));
                        }else{
                            timeV.setVisibility(View.GONE);
                            ImageView iv_coupon = (ImageView) vh.findView(R.id.iv_coupon);
                            if(iv_coupon != null){
                                // A positive "优惠券面值" or "代金券面值" shows the coupon badge; otherwise
                                // it is hidden.
                                if(DataUtils.toDouble(item.get("优惠券面值"),0.00) > 0.00 || DataUtils.toDouble(item.get("代金券面值"),0.00) > 0.00){
                                    iv_coupon.setVisibility(View.VISIBLE);
                                }else{
                                    iv_coupon.setVisibility(View.GONE);
                                }
                            }

                            ImageView iv_groupcoupon = (ImageView) vh.findView(R.id.iv_groupcoupon);
                            if(iv_groupcoupon !=null){
                                // A positive "团购券面值" shows the group-buy badge.
                                if(DataUtils.toDouble(item.get("团购券面值"),0.00) > 0.00 ){
                                    iv_groupcoupon.setVisibility(View.VISIBLE);
                                }else{
                                    iv_groupcoupon.setVisibility(View.GONE);
                                }
                            }

                            if(moneyV != null){
                                String money = DataUtils.toStr(item.get("活动金额"));
                                if(money.equals("") || "免费".equals(money)){
                                    moneyV.setVisibility(View.GONE);
                                    timeV.setVisibility(View.VISIBLE);
                                    timeV.setText(DataUtils.toStr(item.get("发表时间")));
                                }else {
                                    moneyV.setVisibility(View.VISIBLE);
                                    moneyV.setText(new StringBuffer("￥").append(money));
                                    if (AppPackageChecker.isGuanjiaPackage()) {
                                        moneyV.setVisibility(View.GONE);
                                    } else {
                                        moneyV.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens SqEventInfoActivity in the Guanjia package and
                        // SqWisqEventInfoActivity otherwise, passing the item's ID, title, "类别ID"
                        // and "消息类别".
                        String type = DataUtils.toStr(item.get("消息类别"));
                        String title = DataUtils.toStr(item.get("标题"));
                        Intent it;
                        String itemId = DataUtils.toStr(item.get("ID"));
                        String qid = DataUtils.toStr(item.get("QID"));
                        if (AppPackageChecker.isGuanjiaPackage()) {
                            it = new Intent(activity, SqEventInfoActivity.class);
                        } else {
                            it = new Intent(activity, SqWisqEventInfoActivity.class);
                        }
                        it.putExtra("itemId", itemId);
                        it.putExtra("title", title);
                        it.putExtra("typeId", DataUtils.toStr(item.get("类别ID")));
                        it.putExtra("type", type);
                        // jurisdiction compares the item's QID with the parent org ids at levels
                        // 1, 2 and 3 (each defaulting to "0"), then with the current org id, and
                        // the first match wins. For example, a QID equal to level 2 but not level
                        // 1 gives "city". With no current org, or no match, it is "unknown".
                        if (OrgStore.getCurOrgId() != null) {
                            if (OrgStore.getPIds(activity).get(1, "0").equals(qid))
                                it.putExtra("jurisdiction", "province");
                            else if (OrgStore.getPIds(activity).get(2, "0").equals(qid)) {
                                it.putExtra("jurisdiction", "city");
                            } else if (OrgStore.getPIds(activity).get(3, "0").equals(qid)) {
                                it.putExtra("jurisdiction", "area");
                            } else if (OrgStore.getCurOrgId().equals(qid)) {
                                it.putExtra("jurisdiction", "org");
                            } else {
                                it.putExtra("jurisdiction", "unknown");
                            }
                        } else {
                            it.putExtra("jurisdiction", "unknown");
                        }
                        activity.startActivity(it);
                    }
                });

                // Repeats the badge rule, using ids from the sq_events R class, for every event
                // row, so it also runs for the Guanjia and category "14" rows that skipped the
                // earlier check.
                ImageView iv_coupon = (ImageView) vh.findView(com.lorrazo.sq_events.R.id.iv_coupon);
                if(iv_coupon != null){
                    if(DataUtils.toDouble(item.get("优惠券面值"),0.00) > 0.00 || DataUtils.toDouble(item.get("代金券面值"),0.00) > 0.00){
                        iv_coupon.setVisibility(View.VISIBLE);
                    }else{
                        iv_coupon.setVisibility(View.GONE);
                    }
                }

                ImageView iv_groupcoupon = (ImageView) vh.findView(com.lorrazo.sq_events.R.id.iv_groupcoupon);
                if(iv_groupcoupon !=null){
                    if(DataUtils.toDouble(item.get("团购券面值"),0.00) > 0.00 ){
                        iv_groupcoupon.setVisibility(View.VISIBLE);
                    }else{
                        iv_groupcoupon.setVisibility(View.GONE);
                    }
                }
                break;
        }
        // The long click is attached for all three row types; position is the one captured when
        // this row was built.
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                UserApp.showDialog(UserApp.createAlertBuilder(activity)
                        .setTitle("删除")
                        .setMessage("是否删除该项收藏？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface d, int i) {
                                // The item's "ID" must parse as an int, since Integer.valueOf
                                // throws otherwise.
                                String itemId = DataUtils.toStr(items.get(position).get("BBS消息类型")).equals("课程")?DataUtils.toStr(items.get(position).get("ID")):DataUtils.toStr(items.get(position).get( "ID"));
                                sendHit(-2,"取消收藏",Integer.valueOf(itemId),position);
                            }
                        })
                        .setNegativeButton("否", null).create());
                return true;
            }
        });
            return rootView;
    }
    /**
     * Sends the hit through postParams to ctweixun.nx?action=hit with a progress indicator. On
     * success it removes the entry at position from items and calls notifyDataSetChanged, so the
     * rows rebind with shifted positions. Errors show a dialog titled with hitTypeName, and
     * cancellation shows a toast.
     */
    private void sendHit(int hitType, final String hitTypeName,int itemId,final  int position){
        CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
        urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                UserApp.showShortToast("删除成功！");
                items.remove(position);
                notifyDataSetChanged();
            }
            @Override
            public void onDataError(String errMessage) {
                UserApp.showDialogMessage(activity, hitTypeName, errMessage);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(hitTypeName+"操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        });
        urlDataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ctweixun.nx?action=hit";
        Map<String, Object> vmParam = new HashMap<String, Object>();
        vmParam.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        // devInfo and appInfo each join three values with "::".
        vmParam.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModel());
        vmParam.put("appInfo", UserApp.getAppType() + "::" + UserApp.getAppPackage() + "::" + UserApp.getAppVersion());
        vmParam.put("itemId",itemId);
        vmParam.put("hitType",hitType);
        vmParam.put("hitTypeName",hitTypeName);
        // tk is the current time in milliseconds, so it differs on each request.
        vmParam.put("tk", Long.toString(System.currentTimeMillis()));
        urlDataLoader.postParams = vmParam;
        urlDataLoader.showProgress=true;
        urlDataLoader.init(activity, 1);
        urlDataLoader.loadData();
    }

    /**
     * Converts dp to pixels by the display density, rounding to nearest: 33 dp at density 2.75
     * gives 90.75 + 0.5 = 91.25, cast to 91.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
