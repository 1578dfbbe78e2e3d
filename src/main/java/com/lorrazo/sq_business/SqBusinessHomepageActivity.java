/*
 * Drives a shop's homepage. A header with a picture banner, publish buttons, address row and
 * balance bar sits on top of the event list fragment, and all of it is filled from the response
 * map that fragment's loader returns. On each resume, refreshData builds a key from user and
 * organization values and reloads the list only when that key changed. Each completed load
 * rebuilds the banner and rebinds the shop fields. Command URLs from tagged views go through
 * handleCmdUrl to favourite, share, gallery, publish and order actions, while withdrawal and
 * favourite hits use their own one-off loaders.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_life.ad.OnBannerItemClickListener;
import com.lorrazo.sq_life.ad.BannerViewBuilder;
import com.lorrazo.sq_life.ad.BannerViewPager;
import com.lorrazo.sq_common.config.RequestCodeHolder;
import com.lorrazo.sq_common.config.SqAppConfig;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.ScreenUtil;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_coupon.SqPublishGroupConponActivity;
import com.lorrazo.sq_events.R;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqBusinessHomepageActivity extends CtFragmentActivity {
    /**
     * Holds the list, its loader and the header; the loader's dataMap serves as the shop record
     * for this screen.
     */
    public BusinessEventListFragment eventListFragment;
    /**
     * Stays null until bindShopInfo runs, and the share command does nothing until then.
     */
    private ShareContent shareContent;
    private String shareDesc;
    private String itemId;
    private ImageView shareButton;
    /**
     * Copied from the list loader after each load; while it is null, publishing opens nothing and
     * the address row has no listener.
     */
    private Map<String, Object> shopInfo;
    private View headerView;
    private LinearLayout publishLayout;
    private LinearLayout addressLayout;
    private BannerViewPager bannerPager;
    private TextView picCountText;
    private LinearLayout bottomLayout;
    /**
     * Starts empty, so the first refreshData always differs from it and triggers a load.
     */
    private String lastRequestKey = "";
    private String tempKey = "";
    /**
     * Reused across loads: initBanner clears and refills it, the banner views read it, and the
     * all_pic command sends it as JSON.
     */
    private List<Map<String, Object>> picList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shop id from the launching intent, used in the share link, order manager URL, withdraw
        // request and favourite hits.
        itemId = getIntent().getStringExtra("itemId");
        setContentView(R.layout.act_sq_business_homepage);
        initViews();
        Map<String, Object> tmpData = new HashMap<>();
        // Wires tagged views in the content layout to urlExecEvent with an empty data map before
        // any shop data exists. urlExecEvent is a field initializer, so it is already set here.
        CtActEnvHelper.createCtTagUI(this, tmpData, urlExecEvent);

    }

    private void initViews() {
        shareButton = findViewById(R.id.iv_share);
        bottomLayout = findViewById(R.id.ll_bottom);
        // The fragment must be declared in act_sq_business_homepage under this id, because the
        // header and listener setup below dereference it.
        eventListFragment = (BusinessEventListFragment) findFragment(R.id.frg_wxlist);
        // The null check keeps the header from being added to the list a second time if initViews
        // runs again.
        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_business_homepage_header, null);
            publishLayout = headerView.findViewById(R.id.ll_publish);
            bannerPager = headerView.findViewById(R.id.layout_ad);
            bannerPager.getLayoutParams().height = ScreenUtil.getThreeFifthsWidth(this);
            picCountText = headerView.findViewById(R.id.tv_picCount);
            addressLayout = headerView.findViewById(R.id.ll_address);
            eventListFragment.refreshLayout.addHeaderView(headerView);
        }
        // Command URLs from the fragment's own views are routed back to this activity's handler.
        eventListFragment.urlExecEvent = urlExecEvent;
        eventListFragment.setOnDataLoadedListener(new PullListFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded(List<Map<String, Object>> listData) {
                // The loader's whole response map is taken as the shop record after every load, so
                // the banner and fields follow the latest response.
                shopInfo = eventListFragment.listLoader.dataMap;
                initBanner();
                bindShopInfo(shopInfo);
            }
        });
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        // Runs on every resume, and the key check in refreshData keeps unchanged state from
        // reloading.
        refreshData();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }




    public void refreshData() {

        // The key joins the user key, the user's data update counter and the current organization
        // query. Coming back with the same user, counter and organization gives the same string
        // and no reload; a changed counter or organization changes it.
        String cvParamString =         "UID=" + UserApp.getInstance().getUserIdKey()
                + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId())
                + "&" + UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"})
        ;
        String requestKey = cvParamString;
        // An equal key means nothing relevant changed since the last load, so the list is left as
        // it is.
        if (lastRequestKey.equals(requestKey)) return;
        lastRequestKey = requestKey;
        eventListFragment.reloadData(true);
    }

    private void initBanner() {
        // Cleared first so pictures from an earlier load do not pile up.
        picList.clear();
        // A missing or empty attachment list leaves picList empty, so the count reads 0 and the
        // banner gets no views.
        List<Map<String, Object>> attaches = DataUtils.getMapList(shopInfo, null, "附件信息", "附件信息");
        if (attaches != null && attaches.size() > 0) {
            picList.addAll(attaches);
        }
        picCountText.setText(picList.size() + "张");

        //banner
        BannerViewBuilder builder = new BannerViewBuilder() {
            @Override
            protected List<View> createViews() {
                List<View> views = new ArrayList<>();
                for (Map<String, Object> attach : picList) {
                    // Each picture's URL carries the attachment's ID as itemId. For example, an
                    // attachment with ID 55 produces "...cvId=12901&itemId=55&sizeType=3...".
                    String url = UserApp.getServerUrl() + "ct/cv.nx?cvId=12901&itemId=" + DataUtils.toStr(attach.get("ID")) + "&sizeType=3&addparam_P_IMGDN=1";
                    ImageView picImage = (ImageView) getLayoutInflater().inflate(R.layout.act_sq_business_homepage_pic, null).findViewById(R.id.image);
                    CtWebImageLoader.loadImageUrlToView(SqBusinessHomepageActivity.this, picImage, url);
                    // The tag keeps the attachment record on the view.
                    picImage.setTag(attach);
                    // The inflated image still sits in its layout root, and Android will not add a
                    // view that has a parent. Clearing that root frees it so the pager can add it.
                    ViewGroup vp = (ViewGroup) picImage.getParent();
                    if (vp != null) {
                        vp.removeAllViews();
                    }
                    views.add(picImage);
                }
                return views;
            }
        };
        // In child-view mode the builder's views are added into the pager, with auto-rolling
        // turned off.
        builder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
        bannerPager.setAutoRolling(false);
        bannerPager.setBuilder(builder, new OnBannerItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {

            }
        });
    }

    /**
     * Shared by the content layout, the header and the fragment; it returns handleCmdUrl's result
     * so unmatched URLs fall through to the caller.
     */
    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View sender, String url) {
            return handleCmdUrl(sender, url);
        }
    };

    /**
     * URLs are matched by prefix in order, and true means the URL was handled here. Favourite
     * commands need a login; without one they only open the login check URL.
     */
    private boolean handleCmdUrl(View sender, String url) {
        // uncollect is sent from the not-yet-favourited state, so it records a hit of type 2
        // (add); collected records type -2 (remove).
        if (url.startsWith("cmd://uncollect/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                recordHit(2, "收藏成功");
            }
            return true;
        } else if (url.startsWith("cmd://collected/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                recordHit(-2, "取消收藏");
            }
            return true;
        } else if (url.startsWith("cmd://share/")) {
            if (shareContent == null) {
                return true;
            }

            ShareHelper.share(SqBusinessHomepageActivity.this, "share", "分享", shareDesc, shareContent);
            return true;
        } else if (url.startsWith("cmd://all_pic/")) {
            Intent intent = new Intent(this, SqBusinessPicActivity.class);
            intent.putExtra("PIC_TYPE", SqBusinessPicActivity.MODE_NET);
            Map<String, Object> objMap = new HashMap<>();
            // The picture list is wrapped under "data" and passed to the gallery as one JSON
            // string.
            objMap.put("data", picList);
            intent.putExtra("PIC_DATA", DataUtils.toJson(objMap));
            startActivity(intent);

            return true;
        } else if (url.startsWith("cmd://publish_event1/")) {
            publishEvent(3);
            return true;
        } else if (url.startsWith("cmd://publish_event2/")) {
            //发布活动
            publishEvent(0);
            return true;
        } else if (url.startsWith("cmd://publish_coupon_event/")) {
            //发布优惠
            publishEvent(1);
            return true;
        }else if (url.startsWith("cmd://publish_groupconpon_event/")) {
            //发布团购
            publishEvent(2);
            return true;
        } else if (url.startsWith("cmd://order_manager/")) {
            UserApp.gotoUrlWithContext(this, "act://sq_business_ordermanager/?itemId=" + itemId);
            return true;
        }
        return false;
    }

    /**
     * The checks run in order: login, then a current organization, then drafts of this eventType.
     * With drafts, a dialog offers to publish anew or open the drafts; without drafts, the
     * publisher opens directly.
     */
    private void publishEvent(final int eventType) {
        if (!UserApp.getInstance().isLoggedIn()) {
            UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
        } else if (OrgStore.getCurSqId() == null) {
            UserApp.gotoUrlWithContext(this, "cmd://sww/?checkChooseOrg=1");
        } else {
            Map<String ,Object> tmpMap = new HashMap<>();
            // Limits the draft check to this type. For example, eventType 1 gives "eventType='1'".
            tmpMap.put("WhereClause","eventType='"  +String.valueOf(eventType) +"'");
            boolean hasDrafts = DraftHelper.hasDrafts(this, "sq_event1", tmpMap);
            if (hasDrafts) {
                UserApp.showDialog(UserApp.createAlertBuilder(this)
                        .setTitle("提示")
                        .setMessage("您的草稿箱里有草稿，是否继续发布新活动？")
                        .setPositiveButton("发布新活动",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing opens before the shop record has loaded.
                                if (shopInfo != null) {
                                    Intent intent ;
                                    // Type 2 opens the group-coupon publisher; every other type
                                    // opens the general event publisher.
                                    if(eventType == 2 ){
                                        intent = new Intent(SqBusinessHomepageActivity.this, SqPublishGroupConponActivity.class);
                                    } else {
                                        intent = new Intent(SqBusinessHomepageActivity.this, SqPublishEventActivity.class);
                                    }
                                    // The publisher receives EventDraft as its draft table name,
                                    // while the draft check and drafts screen use sq_event1.
                                    intent.putExtra("draftTableName", "EventDraft");
                                    intent.putExtra("dpId", DataUtils.toStr(shopInfo.get("ID")));
                                    intent.putExtra("dpName", DataUtils.toStr(shopInfo.get("商家名称")));
                                    intent.putExtra("eventType",eventType);
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(SqBusinessHomepageActivity.this, SqDraftsActivity.class);
                                intent.putExtra("draftTableName", "sq_event1");
                                intent.putExtra("eventType",eventType);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create());
            } else if (shopInfo != null) {
                Intent intent ;
                if(eventType == 2 ){
                    intent = new Intent(this, SqPublishGroupConponActivity.class);
                } else {
                    intent = new Intent(this, SqPublishEventActivity.class);
                }
                intent.putExtra("draftTableName", "EventDraft");
                intent.putExtra("dpId", DataUtils.toStr(shopInfo.get("ID")));
                intent.putExtra("dpName", DataUtils.toStr(shopInfo.get("商家名称")));
                intent.putExtra("eventType",eventType);
                startActivity(intent);
            }
        }
    }

    private void bindShopInfo(final Map<String, Object> shopInfo) {
        // With no record, the views keep whatever an earlier bind set.
        if (shopInfo == null) return;

        CtActEnvHelper.setViewValue(this, "middle_title", DataUtils.toStr(shopInfo.get("商家名称")));
        // Binds the header's tagged views to the shop fields and to the command handler.
        CtActEnvHelper.createCtTagUIEx(this, headerView, shopInfo, urlExecEvent);

        int creatorId = DataUtils.toInt(shopInfo.get("创建人编号"));
        String status = DataUtils.toStr(shopInfo.get("状态"));
        // Publishing and sharing are shown only to staff or the shop's creator, and only when the
        // status equals the approved value. A creator whose shop has any other status sees
        // neither. Order management is hidden in both branches.
        if ((AdminRoleManager.getInstance().isStaffRole() || UserApp.getInstance().getUserId() == creatorId) && status.equals("审核通过")) {
            publishLayout.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.ll_orderManager).setVisibility(View.GONE);
            // Within that case, only staff see the group-coupon publish button.
            if(AdminRoleManager.getInstance().isStaffRole()){
                headerView.findViewById(R.id.publish_groupconpon_event).setVisibility(View.VISIBLE);
            }else {
                headerView.findViewById(R.id.publish_groupconpon_event).setVisibility(View.GONE);
            }
        }else {
            publishLayout.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            headerView.findViewById(R.id.ll_orderManager).setVisibility(View.GONE);
        }

        //分享相关
        shareDesc = "" + shopInfo.get("商家简介");
        shareContent = new ShareContent();
        String imgUrl = DataUtils.toStr(shopInfo.get("商家封面链接"));
        // With no cover link, the share image is the bundled logo bitmap; otherwise it is the
        // server URL joined with the relative link.
        if (imgUrl.equals("")) {
            shareContent.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo_square_corner));
        } else {
            shareContent.setImage((Object) (UserApp.getServerUrl() + imgUrl));
        }
        String url = UserApp.getInstance().getBaseUrlTrimmed() + "/ct/cv.nx?&m=1&cvId=13181&itemId=" + itemId;
        shareContent.setUrl(url);
        shareContent.setTitle("" + shopInfo.get("商家名称"));
        shareContent.setItemId("" + itemId);
        shareContent.setRequestCode(RequestCodeHolder.getRequestCode());
        shareContent.setConfigValue(SqAppConfig.getConfigValue());
        String linkurl = "app://sq_shopInfo/?itemId=" + itemId;
        Map<String, Object> exparams = new HashMap<String, Object>();
        exparams.put("qid", OrgStore.getCurSqPId());
        exparams.put("sqid", OrgStore.getCurSqId());
        exparams.put("groupId", OrgStore.getCurGroupId());
        exparams.put("clicklink", linkurl);
        // With no cover link, this value is just the server URL.
        exparams.put("imgurl", UserApp.getServerUrl() + imgUrl);
        exparams.put("title", "" + shopInfo.get("商家名称"));
        exparams.put("content", "" + shopInfo.get("商家简介"));
        exparams.put("sqtitle", OrgStore.getAnyOrgName(this));
        shareContent.setExtraParams(exparams);

        //地址
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SqBusinessHomepageActivity.this, BusinessMapActivity.class);
                intent.putExtra("businessaddress", DataUtils.toStr(shopInfo.get("地址")));
                intent.putExtra("businesslat", DataUtils.toStr(shopInfo.get("纬度")));
                intent.putExtra("businesslng", DataUtils.toStr(shopInfo.get("经度")));
                intent.putExtra("businessname", DataUtils.toStr(shopInfo.get("商家名称")));
                intent.putExtra("businessid", DataUtils.toStr(shopInfo.get("ID")));
                startActivity(intent);
            }
        });

        // The balance bar appears only when both the total and the withdrawable amount are
        // non-empty.
        if (!DataUtils.toStr(shopInfo.get("总金额")).equals("") && !DataUtils.toStr(shopInfo.get("可提现金额")).equals("")) {
            bottomLayout.setVisibility(View.VISIBLE);
            TextView allMoneyText = findViewById(R.id.tv_allMoney);
            TextView tixianMoneyText = findViewById(R.id.tv_tixianMoney);
            Button btn_tixian = findViewById(R.id.btn_tixian);
            allMoneyText.setText(DataUtils.toStr(shopInfo.get("总金额")));
            tixianMoneyText.setText(DataUtils.toStr(shopInfo.get("可提现金额")));
            // The flag defaults to 0 when missing, so the withdraw button shows only when the
            // response gives exactly 1.
            if (DataUtils.toInt(shopInfo.get("显示提现按钮"), 0) == 1) {
                btn_tixian.setVisibility(View.VISIBLE);
                btn_tixian.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks for confirmation before the withdraw request is sent.
                        UserApp.showDialog(UserApp.createAlertBuilder((Context) SqBusinessHomepageActivity.this)
                                .setTitle("提现")
                                .setMessage("是否申请提现？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        applyWithdraw();
                                    }
                                })
                                .setNegativeButton("否", null)
                                .create());
                    }
                });
            } else {
                btn_tixian.setVisibility(View.GONE);
            }
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a one-off withdraw request for this shop with a progress indicator. Only result code
     * "0" shows success and reloads the list, which refreshes the amounts in the bar; other codes
     * show nothing. Errors open a dialog with the message.
     */
    private void applyWithdraw() {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataLoader.resultCode.equals("0")) {
                    UserApp.showShortToast("申请成功");
                    eventListFragment.reloadData(true);
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqBusinessHomepageActivity.this, "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("用户点击取消");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dl.showProgress = true;
        // A cache expiry of 0 keeps the request from being answered from an earlier cached result.
        dl.cacheExpireTm = 0;
        dl.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=710799&itemId=1&addparam_bnid=" + itemId;
        dl.init(SqBusinessHomepageActivity.this, 1);
        dl.loadData();
    }

    /**
     * Posts a favourite hit for this shop: type 2 adds and -2 removes. typeName becomes the error
     * dialog title and the prefix of the cancel toast.
     */
    private void recordHit(final int type, final String typeName) {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (type == 2) {
                    UserApp.showShortToast("收藏成功");
                } else if (type == -2) {
                    UserApp.showShortToast("取消成功");
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqBusinessHomepageActivity.this, typeName, errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(typeName + "操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dl.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        postParams.put("devInfo", "" + UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModel());
        postParams.put("appInfo", "" + UserApp.getAppName() + "::" + UserApp.getAppVersion() + "::" + UserApp.getAppVersionCode());
        postParams.put("itemId", itemId);
        postParams.put("hitType", type);
        postParams.put("hitTypeName", typeName);
        // Each post carries the current time in milliseconds as tk.
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        dl.postParams = postParams;
        // Runs without a progress indicator, and success is reported only by a short toast.
        dl.showProgress = false;
        dl.init(SqBusinessHomepageActivity.this, 1);
        dl.loadData();
    }
}
