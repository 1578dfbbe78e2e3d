/*
 * Shows one product's detail page. It hosts two fragments in the same container, a native spec
 * fragment and a web page fragment, and reveals one of them after the server reports the product's
 * message category. The first onResume calls loadProductData, whose callback stores the product
 * map, fetches favourite status, records a view, binds the data, builds share parameters, switches
 * the page mode and sets up the bottom buy or group-buy buttons. URL commands from tagged views
 * and from both fragments reach handleUrlCommand through urlExecListener and are dispatched to
 * favourite, like, cart, order, chat, delete, share and quantity actions. Fields such as msgType,
 * productData, chatId, operUrl and shareHelper are filled by the load callback and read later by
 * those commands, so a command that arrives before the first load sees their defaults.
 */
package com.lorrazo.sq_products;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.SqWebFragment;
import com.lorrazo.sq_common.config.RequestCodeHolder;
import com.lorrazo.sq_common.config.SqAppConfig;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_pay.SqConfirmOrderActivity;
import com.lorrazo.share.model.ShareContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SqWebFragment.PageListener, so the web fragment reports share availability through
 * onSharePossibilityChanged and reports finished page loads through onPageFinished2.
 */
public class SqProductInfoActivity extends CtFragmentActivity implements
        SqWebFragment.PageListener {

    /**
     * Parsed from the "itemId" string extra by DataUtils.toInt and defaults to 0. It is used in
     * the product load URL, the favourite-status query, the hit posts and the share links.
     */
    protected int itemId = 0;
    protected boolean loaded = false;
    private View bottomLayout;
    private LinearLayout collectLayout;
    private LinearLayout shopcartLayout;
    private ImageView shareButton;
    private ImageView etcButton;
    private ImageView closeButton;
    private ImageView collectIcon;
    private TextView collectText;
    /**
     * The load callback switches these three bottom texts. Products with a non-empty "阶梯团购" list
     * show only groupBuyText, and all other products show the cart and buy texts instead.
     */
    public TextView groupBuyText;
    public TextView addShopcartText;
    public TextView buyText;
    /**
     * Holds a ShareContent rather than a helper. It stays null until a bind method creates it, and
     * both the share command and setupShare return early while it is null.
     */
    private ShareContent shareHelper;

    /**
     * Starts empty so the equals checks in handleUrlCommand work before any load. The load
     * callback sets it from "消息类别", and applyPageMode then replaces a missing value with "11".
     */
    private String msgType = "";
    private String content;
    private String productName;
    private String shareDesc;
    /**
     * Holds the whole response map from the product load and is null until that load succeeds. The
     * group-chat command returns early while it is null.
     */
    private Map<String, Object> productData;
    /**
     * Taken from "群组会话编号". When it is non-empty and the category is 13 or operUrl is set, the
     * group-chat command opens this existing chat instead of creating a new one.
     */
    private String chatId;

    private ProductInfoFragment specFragment;
    private SqWebFragment webFragment;

    /**
     * Cleared when "不显示分享按钮" equals "1" and set otherwise. applyPageMode reads it to decide
     * whether shareButton is shown.
     */
    private boolean shareEnabled = true;
    /**
     * Only bindProductDataForMode sets this, using the text after the "[OPER_URL]" marker in "备注".
     * If a later load finds no marker, the earlier value remains.
     */
    private String operUrl;

    /**
     * Set from onSharePossibilityChanged and cleared whenever the web fragment consumes a back
     * navigation. While it is true, the share command asks the page script to share instead of
     * calling ShareHelper.
     */
    private boolean webReady = false;

    /**
     * Sets the layout first, then hands urlExecListener to CtActEnvHelper, then reads the extras,
     * which also builds the views and fragments. Product data is not fetched here; onResume starts
     * that.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_produect_info);
        // This listener is the same object later assigned to both fragments, so every URL command
        // path ends in handleUrlCommand.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        readIntentExtras();
    }

    private String typeId;
    private String jurisdiction = "";

    /**
     * The "itemId" extra arrives as a string and is converted here. initViews is called from this
     * method so the views and fragments exist before onResume triggers the first load.
     */
    protected void readIntentExtras() {
        String itemIdStr = getIntent().getStringExtra("itemId");
        typeId = getIntent().getStringExtra("typeId");
        jurisdiction = getIntent().getStringExtra("jurisdiction");
        itemId = DataUtils.toInt(itemIdStr);
        initViews();
    }

    /**
     * Adds both fragments to the same container and hides each one right away, so neither is
     * visible until applyPageMode picks one after the load. The null checks keep a repeated call
     * from adding a second copy of either fragment.
     */
    private void initViews() {
        bottomLayout = this.findViewById(R.id.layout_bottom);
        collectLayout = (LinearLayout) this.findViewById(R.id.ll_collect);
        shopcartLayout = (LinearLayout) this.findViewById(R.id.ll_shopcart);
        shareButton = (ImageView) this.findViewById(R.id.share);
        collectIcon = (ImageView) this.findViewById(R.id.iv_collect);
        collectText = (TextView) this.findViewById(R.id.tv_collect);
        etcButton = (ImageView) this.findViewById(R.id.etc);
        closeButton = (ImageView) this.findViewById(R.id.close);
        addShopcartText = (TextView) this.findViewById(R.id.tv_addShopcart);
        groupBuyText = (TextView) this.findViewById(R.id.tv_groupBuy);
        buyText = (TextView) this.findViewById(R.id.tv_buy);
        if (webFragment == null) {
            webFragment = new SqWebFragment();
            // The web fragment receives the full intent extras as its arguments, and this activity
            // as its page listener, before it is added.
            webFragment.setArguments(getIntent().getExtras());
            webFragment.setPageListener(this);
            addFragment(R.id.layout_frg_content, webFragment, "frg_event_web");
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.hide(webFragment);
            ft.commitAllowingStateLoss();
            webFragment.onUrlExecEvent = this.urlExecListener;
        }
        if (specFragment == null) {
            specFragment = new ProductInfoFragment();
            // The spec fragment gets a reference to this activity. Its public fields (quantity,
            // productId, buyMoney, specDesc, numberEdit) are read and written directly by the
            // cart, order and quantity commands.
            specFragment.setActivity(this);
            specFragment.setArguments(getIntent().getExtras());
            addFragment(R.id.layout_frg_content, specFragment, "frg_event");
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.hide(specFragment);
            ft.commitAllowingStateLoss();
            specFragment.urlExecEvent = this.urlExecListener;
        }
        // The container is made visible even though both of its fragments are still hidden. What
        // actually appears is decided later by applyPageMode.
        this.findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
    }

    /**
     * If the web fragment consumes the back press, the activity stays open and the share flag is
     * reset until the page reports again. Otherwise the activity handles back as usual.
     */
    @Override
    public void onBackPressed() {
        if (webFragment != null && webFragment.handleBack()) {
            webReady = false;
            return;
        }
        super.onBackPressed();
    }

    public boolean handleUrlCommand(View v, String url) {
        boolean result = false;
        // 返回
        if (url.startsWith("cmd://return/")) {
            // Mirrors onBackPressed: a back step inside the web page is tried first, and the
            // activity closes only when the web fragment does not consume it.
            if (webFragment != null && webFragment.handleBack()) {
                webReady = false;
            } else {
                finish();
            }
            return true;
        }
        // 关闭
        if (url.startsWith("cmd://close/")) {
            // Calls the page's pause_video inside a script-level try, so a page without that
            // function raises no script error, and then closes the activity.
            webFragment.webView
                    .loadUrl("javascript:try{pause_video();}catch(ex){}");
            finish();
            return true;
        }
        // 刷新
        if (url.startsWith("cmd://refresh/")) {
            // Categories 12 and 13 display the web fragment, so a refresh reloads the page. Every
            // other category fetches the product again with a progress indicator.
            if (msgType.equals("13") || msgType.equals("12")) {
                if (webFragment != null) {
                    webFragment.webView.reload();
                }
            } else {
                loadProductData(true);
            }
            return true;
        }
        // Consumed with no action, so the URL is not treated as unhandled.
        if (url.startsWith("cmd://showPop/")) {
            return true;
        }
        // 分享
        if (url.startsWith("cmd://share/")) {
            // Does nothing until a bind has created the share content. When the web page has
            // declared that sharing is possible, the page's use_native_share script runs;
            // otherwise ShareHelper shares natively using shareDesc.
            if (shareHelper == null) {
                return true;
            }
            if (webFragment != null && webReady
                    && webFragment.webView != null) {
                webFragment.webView.loadUrl("javascript:try{use_native_share();}catch(ex){}");
            } else {
                ShareHelper.share(this, "share", "分享", shareDesc, shareHelper);
            }
            return true;
        }
        // 收藏
        if (url.startsWith("cmd://wx_hit_fav/")) {
            // Signed-out users are sent to the login command and the favourite is not posted, so
            // the user must tap again after logging in.
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            // On success, postHit switches the collect views to the collected state and changes
            // collectLayout's tag to the unfavourite command, so the next tap sends the opposite
            // request.
            postHit(2, "收藏");
            return true;
        }
        // 取消收藏
        if (url.startsWith("cmd://wx_hit_unfav/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            postHit(-2, "取消收藏");
            return true;
        }
        // 群聊
        if (url.startsWith("cmd://groupChat/")) {
            if (productData == null) {
                return true;
            }
            if (!TextUtils.isEmpty(chatId) && (msgType.equals("13") || !TextUtils.isEmpty(operUrl))) {
                if (!UserApp.getInstance().isLoggedIn()) {
                    UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                    return true;
                }
                String cmd = "act://showChatMsgs/?title="
                        + Uri.encode(getIntent().getStringExtra("title")) + "&chatId="
                        + chatId + "&groupId=";
                UserApp.gotoUrlWithContext(this, cmd);
            } else {
                sendChatMessage(UserApp.getInstance().getUserId() + "",
                        DataUtils.toStr(productData.get("客服编号")), "客服");
            }
            return true;
        }
        // 删除商品
        if (url.startsWith("cmd://hd_delete/")) {
            // The product ID is read from productData when "是" is tapped, not when the dialog is
            // built.
            DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteProduct(DataUtils.toStr(productData.get("ID")));
                }
            };
            Dialog alert = UserApp.createAlertBuilder(this).setTitle("删除商品")
                    .setMessage("是否删除该商品？").setPositiveButton("是", okClick)
                    .setNegativeButton("否", null).create();
            UserApp.showDialog(alert);
            return true;
        }
        // 商品修改按钮
        if (url.startsWith("cmd://hd_modify/")) {
            // Consumed with no action.
            return true;
        }
        // 点赞
        if (url.contains("cmd://wx_praise")) {
            // postHit's success callback only reacts to hit types 2 and -2, so a successful like
            // or unlike (1 or -1) changes no view. Only the error dialog or the cancel toast is
            // shown.
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            postHit(1, "赞");
            return true;
        }
        // 取消点赞
        if (url.contains("cmd://wx_unpraise")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            postHit(-1, "赞");
            return true;
        }
        // 加入购物车
        if (url.contains("cmd://add_shopcart/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            // Sends the product ID, the spec fragment's selected spec id and its quantity. A
            // successful add shows a toast and reloads the product.
            if (specFragment != null) {
                addToCart(DataUtils.toStr(this.productData.get("ID")),
                        specFragment.productId,
                        String.valueOf(specFragment.quantity));
            }
            return true;
        }
        // 立即购买
        if (url.contains("cmd://bug/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            if (specFragment != null) {
                if (TextUtils.isEmpty(specFragment.productId)) {
                    UserApp.showShortToast("请选择商品属性");
                } else {
                    openFragmentOrder();
                }
            }
            return true;
        }
        // 立即购买
        if (url.startsWith("cmd://wx_bug/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            openSpecOrder();
            return true;
        }
        // 数量减-
        if (url.startsWith("cmd://num_degree/")) {
            // The quantity never drops below 1. For example, 2 becomes 1, while 1 stays 1 and the
            // edit field is left unchanged.
            if (specFragment.quantity > 1) {
                specFragment.quantity--;
                specFragment.numberEdit.setText(specFragment.quantity + "");
            }
            return true;
        }

        // 数量加+
        if (url.startsWith("cmd://num_add/")) {
            // Quantity is raised while the selected spec is in stock below its limit (1) or in
            // stock without a limit (-1).
            int state = specFragment.getStockState(specFragment.selectedSpec);
            if (state == 1 || state == -1) {
                specFragment.quantity++;
                specFragment.numberEdit.setText(specFragment.quantity + "");
            }
            return true;
        }
        return result;
    }

    /**
     * Builds a one-line order from product-level data: the price is "购买金额", the quantity is fixed
     * at "1", the spec id is the first "商品规格" entry and the spec name repeats the product name.
     * The order is sent with type 3, and the method returns without opening anything when no spec
     * exists.
     */
    private void openSpecOrder() {
        String attachment = "";
        List<Map<String, Object>> lstImages = DataUtils.getMapList(productData, null,
                "商品附件", "商品附件");
        // The picture URL uses the first attachment's ID with a current-time cacheKey, so each
        // call produces a different URL. Without attachments, PICURL is an empty string.
        if (lstImages.size() != 0) {
            Map<String, Object> itemOfImage = lstImages.get(0);
            attachment = UserApp.getServerUrl()
                    + "ctweixun.nx?action=getPic&picId="
                    + itemOfImage.get("ID") + "&sizeType=3&cacheKey="
                    + System.currentTimeMillis();
        }
        List<Map<String, Object>> lstSpec = DataUtils.getMapList(productData, null,
                "商品规格", "商品规格");
        if (lstSpec == null || lstSpec.size() <= 0) {
            return;
        }
        Map<String, Object> specMap = lstSpec.get(0);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("价格", DataUtils.toStr(productData.get("购买金额")));
        map.put("商品名称", DataUtils.toStr(productData.get("商品名称")));
        map.put("商品数量", "1");
        map.put("规格编号", DataUtils.toStr(specMap.get("ID")));
        map.put("PICURL", attachment);
        map.put("规格名称", DataUtils.toStr(productData.get("商品名称")));
        map.put("送货上门", DataUtils.toStr(productData.get("送货上门")));
        map.put("社区自提", DataUtils.toStr(productData.get("社区自提")));
        map.put("自提社区", DataUtils.toStr(productData.get("自提社区")));
        List<java.util.Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        items.add(map);
        // The item list is wrapped under the key "map" and serialized to JSON for the
        // confirm-order screen. The fare comes from "运费" and defaults to 0.0 when that field is
        // missing or unparsable.
        Intent intent = new Intent(this, SqConfirmOrderActivity.class);
        Map<String, Object> intentMap = new HashMap<String, Object>();
        intentMap.put("map", items);
        intent.putExtra("map", DataUtils.toJson(intentMap));
        intent.putExtra("fare",
                DataUtils.toDouble(productData.get("运费"), 0.0));
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    /**
     * Same order layout as openSpecOrder, but the price, quantity, spec id and spec description
     * come from the spec fragment's current selection. The order is sent with type 2.
     */
    private void openFragmentOrder() {
        String attachment = "";
        List<Map<String, Object>> lstImages = DataUtils.getMapList(productData, null,
                "商品附件", "商品附件");
        if (lstImages.size() != 0) {
            Map<String, Object> itemOfImage = lstImages.get(0);
            attachment = UserApp.getServerUrl()
                    + "ctweixun.nx?action=getPic&picId="
                    + itemOfImage.get("ID") + "&sizeType=3&cacheKey="
                    + System.currentTimeMillis();
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("价格", specFragment.buyMoney);
        map.put("商品名称", DataUtils.toStr(productData.get("商品名称")));
        map.put("商品数量", String.valueOf(specFragment.quantity));
        map.put("规格编号", specFragment.productId);
        map.put("PICURL", attachment);
        map.put("规格名称", specFragment.specDesc);
        map.put("送货上门", DataUtils.toStr(productData.get("送货上门")));
        map.put("社区自提", DataUtils.toStr(productData.get("社区自提")));
        map.put("自提社区", DataUtils.toStr(productData.get("自提社区")));
        List<java.util.Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        items.add(map);
        Intent intent = new Intent(this, SqConfirmOrderActivity.class);
        Map<String, Object> intentMap = new HashMap<String, Object>();
        intentMap.put("map", items);
        intent.putExtra("map", DataUtils.toJson(intentMap));
        intent.putExtra("fare",
                DataUtils.toDouble(productData.get("运费"), 0.0));
        intent.putExtra("type", 2);
        startActivity(intent);
    }

    /**
     * Posts a new cart record to the NewAndSave endpoint with the three "main." fields. Only
     * resultCode "0" counts as success, and any other code in the loaded callback produces no
     * message.
     */
    private void addToCart(String itemId, String specId, String prductCount) {
        CtUrlDataLoader ctd = new CtUrlDataLoader();
        ctd.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                if (sender.resultCode.equals("0")) {
                    UserApp.showShortToast("添加成功，在购物车等您~");
                    loadProductData(true);
                }
            }

            @Override
            public void onDataError(String errorMessage) {
                UserApp.showDialogMessageWithFinish(SqProductInfoActivity.this, "",
                        "\n" + errorMessage, true);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        ctd.custDataUrl = UserApp.getServerUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=710850&ctAction=NewAndSave";
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("main.商品编号", itemId);
        postParams.put("main.规格编号", specId);
        postParams.put("main.商品数量", prductCount);
        ctd.postParams = postParams;
        ctd.showProgress = true;
        ctd.init(this, 1);
        ctd.loadData();
    }

    /**
     * Records a hit with user, device and app details, each joined with "::", plus the current
     * time as tk. The callback only updates the views for favourite (2) and unfavourite (-2);
     * errors show a dialog titled with hitTypeName.
     */
    private void postHit(final int hitType, final String hitTypeName) {
        CtUrlDataLoader ctd = new CtUrlDataLoader();
        ctd.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                if (hitType == 2) {
                    UserApp.showShortToast("收藏成功");
                    showCollected();
                } else if (hitType == -2) {
                    UserApp.showShortToast("取消成功");
                    showUncollected();
                }
            }

            @Override
            public void onDataError(String errorMessage) {
                UserApp.showDialogMessage(SqProductInfoActivity.this, hitTypeName, errorMessage);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(hitTypeName + "操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        ctd.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams
                .put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        postParams.put("devInfo", UserApp.getInstance().getDeviceModel() + "::"
                + UserApp.getInstance().getOsVersion() + "::" + UserApp.getInstance().getDeviceId2());
        postParams.put("appInfo", UserApp.getAppName() + "::"
                + UserApp.getAppVersion() + "::" + UserApp.getAppVersionCode());
        postParams.put("itemId", itemId);
        postParams.put("hitType", hitType);
        postParams.put("hitTypeName", hitTypeName);
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        ctd.postParams = postParams;
        ctd.showProgress = true;
        ctd.init(this, 1);
        ctd.loadData();
    }

    /**
     * The tag set here is the command that collectLayout sends on its next tap. In the collected
     * state that command is unfavourite, and showUncollected sets the reverse.
     */
    public void showCollected() {
        collectLayout.setTag("cmd://wx_hit_unfav/");
        collectIcon.setImageDrawable(this.getResources().getDrawable(
                R.drawable.product_collected));
        collectText.setText("已收藏");
    }

    public void showUncollected() {
        collectLayout.setTag("cmd://wx_hit_fav/");
        collectIcon.setImageDrawable(this.getResources().getDrawable(
                R.drawable.product_uncollect));
        collectText.setText("收藏");
    }

    /**
     * Forwards every result to the app-wide dispatcher after the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
    }

    /**
     * Page tracking is recorded before the first load is triggered.
     */
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        loadDataOnce();
    }

    /**
     * The flag is set once the request has started, not when it succeeds, so a failed first load
     * is not retried on a later resume.
     */
    private void loadDataOnce() {
        if (!loaded) {
            loadProductData(true);
            loaded = true;
        }
    }

    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    /**
     * refreshData is used when a progress indicator is wanted and loadData otherwise. Every caller
     * in this class passes true.
     */
    public void loadProductData(boolean showProgress) {
        final CtUrlDataLoader ctd = new CtUrlDataLoader();
        ctd.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // 数据加载完成
                productData = sender.dataMap;
                msgType = DataUtils.toStr(sender.dataMap.get("消息类别"));

                if ("1".equals(DataUtils.toStr(sender.dataMap
                        .get("不显示分享按钮")))) {
                    shareEnabled = false;
                } else {
                    shareEnabled = true;
                }

                // Both of these requests are sent on every successful load, including refreshes,
                // so each refresh also records another view.
                loadHitStatus();
                recordView(4, "看过",
                        DataUtils.toInt(sender.dataMap.get("ID")));

                // Categories 12 and 13 feed the web fragment, and all others feed the spec
                // fragment.
                if (!msgType.equals("12") && !msgType.equals("13")) {
                    bindProductDataPlain(sender.dataMap);
                } else {
                    bindProductDataForMode(sender.dataMap);
                }
                // Must run after the bind call, which creates shareHelper and sets productName and
                // content.
                setupShare();
                applyPageMode(DataUtils.toStr(sender.dataMap.get("消息类别")),
                        DataUtils.toStr(sender.dataMap
                                .get("不显示报名按钮")));
                // A non-empty "阶梯团购" list turns the bottom bar into a single group-buy button and
                // hides the cart and buy controls.
                List<Map<String, Object>> lstAttachment = DataUtils.getMapList(productData,
                        null, "阶梯团购", "阶梯团购");
                if (lstAttachment != null && lstAttachment.size() > 0) {
                    addShopcartText.setVisibility(View.GONE);
                    buyText.setVisibility(View.GONE);
                    shopcartLayout.setVisibility(View.GONE);
                    groupBuyText.setVisibility(View.VISIBLE);
                    // When the current user id equals "作者编号", the button is always the active join
                    // command and skips the date check. This branch does not change the button's
                    // background colour.
                    if (UserApp.getInstance().getUserId() == DataUtils.toInt(productData.get("作者编号"))) {
                        groupBuyText.setTag("cmd://wx_bug/");
                        groupBuyText.setText("立即参团");
                    } else {
                        String date1 = DataUtils.toStr(productData.get("团购开始日期"));
                        String date2 = DataUtils.toStr(productData.get("购买结束日期"));

                        // The current time is formatted and parsed back, which drops milliseconds,
                        // so all three values compare at one-second precision. A start later than
                        // now gives "团购未开始", an end earlier than now gives "团购已结束", and both clear
                        // the tag so a tap sends no command. An empty or malformed date throws
                        // ParseException and leaves the button unchanged.
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        String dateNow = sdf.format(new Date(System.currentTimeMillis()));
                        try {
                            long date1Ms = sdf.parse(date1).getTime();
                            long date2Ms = sdf.parse(date2).getTime();
                            long dateNowMs = sdf.parse(dateNow).getTime();
                            if (date1Ms > dateNowMs) {
                                groupBuyText.setTag("");
                                groupBuyText.setText("团购未开始");
                                groupBuyText.setBackgroundColor(getResources()
                                        .getColor(R.color.lr_grayD2));
                            } else if (date2Ms < dateNowMs) {
                                groupBuyText.setTag("");
                                groupBuyText.setText("团购已结束");
                                groupBuyText.setBackgroundColor(getResources()
                                        .getColor(R.color.lr_grayD2));
                            } else {
                                groupBuyText.setTag("cmd://wx_bug/");
                                groupBuyText.setText("立即参团");
                                groupBuyText.setBackgroundColor(getResources()
                                        .getColor(R.color.lr_red));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    addShopcartText.setVisibility(View.VISIBLE);
                    buyText.setVisibility(View.VISIBLE);
                    groupBuyText.setVisibility(View.GONE);
                    shopcartLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDataError(String errorMessage) {
                UserApp.showDialogMessageWithFinish(SqProductInfoActivity.this, "",
                        "\n" + errorMessage, true);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The request URL carries this activity's itemId. init runs before showProgress is
        // assigned.
        ctd.custDataUrl = UserApp.getServerUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=710852&itemId="
                + this.itemId;
        ctd.init(this, 1);
        ctd.showProgress = showProgress;
        if (showProgress) {
            ctd.refreshData();
        } else {
            ctd.loadData();
        }
    }

    /**
     * An empty category, a null one or the literal text "null" becomes "11". The result is stored
     * in msgType, so later commands treat such products as spec-fragment pages.
     */
    private void applyPageMode(String msgType, String isShowApply) {

        if (msgType == null || msgType.equals("null") || msgType.length() == 0) {
            msgType = "11";
        }
        this.msgType = msgType;
        // Category 13 hides the whole bottom bar and shows the etc button. Every other category
        // shows the bottom bar and shows the share button only if shareEnabled is set.
        if (msgType.equals("13")) {
            bottomLayout.setVisibility(View.GONE);
            etcButton.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            if (shareEnabled) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
            etcButton.setVisibility(View.GONE);
        }
        // Shows exactly one fragment: the web fragment for 12 and 13, the spec fragment for
        // everything else. The findFragment checks make sure a fragment is attached before it is
        // hidden or shown.
        if (msgType.equals("13") || msgType.equals("12")) {
            if (this.specFragment != null
                    && findFragment("frg_event") != null) {
                hideFragment(this.specFragment);
            }
            if (webFragment != null && findFragment("frg_event_web") != null) {
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.show(webFragment);
                ft.commitAllowingStateLoss();
            }
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            etcButton.setVisibility(View.GONE);
            if (shareEnabled) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
            if (webFragment != null && findFragment("frg_event_web") != null) {
                hideFragment(this.webFragment);
            }
            if (specFragment != null && findFragment("frg_event") != null) {
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.show(specFragment);
                ft.commitAllowingStateLoss();
            }
        }
        this.findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
    }

    private void setupShare() {
        if (shareHelper == null) {
            return;
        }
        String attachment = "";
        List<Map<String, Object>> lstAttachment = DataUtils.getMapList(productData,
                null, "商品附件", "商品附件");
        // The image here uses sizeType 3 with a fresh cacheKey, while the bind methods give
        // ShareContent a sizeType 1 image URL without one.
        if (lstAttachment.size() != 0) {
            Map<String, Object> itemOfAttachment = lstAttachment.get(0);
            attachment = UserApp.getServerUrl()
                    + "ctweixun.nx?action=getPic&picId="
                    + itemOfAttachment.get("ID") + "&sizeType=3&cacheKey="
                    + System.currentTimeMillis();
        }
        String clickLink = "app://sq_productinfo/?itemId=" + itemId + "&title="
                + productName;
        Map<String, String> shareParams = new HashMap<String, String>();
        shareParams.put("qid", OrgStore.getCurSqPId());
        shareParams.put("sqid", OrgStore.getCurSqId());
        shareParams.put("groupId", OrgStore.getCurGroupId());
        shareParams.put("clicklink", clickLink);
        shareParams.put("imgurl", attachment);
        shareParams.put("title", productName);
        shareParams.put("content", content);
        shareParams.put("sqtitle", OrgStore.getAnyOrgName(this));
        shareHelper.setShareParams(shareParams);
    }

    /**
     * Used for categories 12 and 13. The "内容" field is both the share URL and the page loaded into
     * the web fragment, and shareDesc falls back to that content when "分享描述" is empty.
     */
    protected void bindProductDataForMode(Map<String, Object> infoData) {
        List<Map<String, Object>> lstAttachment = DataUtils.getMapList(infoData, null,
                "商品附件", "商品附件");
        chatId = DataUtils.toStr(infoData.get("群组会话编号"));
        productName = DataUtils.toStr(infoData.get("商品名称"));
        content = DataUtils.toStr(infoData.get("内容"));
        shareDesc = DataUtils
                .toStr(infoData.get("分享描述"));
        if (shareDesc.length() == 0) {
            shareDesc = content;
        }
        shareHelper = new ShareContent();

        if (lstAttachment.size() != 0) {
            Map<String, Object> itemOfImage = lstAttachment.get(0);
            String img = UserApp.getServerUrl()
                    + "ctweixun.nx?action=getPic&picId="
                    + itemOfImage.get("ID") + "&sizeType=1";
            shareHelper.setImage((Object) img);
        } else {
            shareHelper.setImage(BitmapFactory.decodeResource(
                    this.getResources(), R.drawable.logo_square_corner));
        }
        // String concatenation turns a missing "内容" value into the text "null" instead of a null
        // reference.
        String adUrl = "" + infoData.get("内容");
        shareHelper.setUrl(adUrl);
        shareHelper.setTitle("" + infoData.get("商品名称"));
        shareHelper.setRequestCode(RequestCodeHolder.getRequestCode());
        shareHelper.setConfigValue(SqAppConfig.getConfigValue());
        shareHelper.setItemId(itemId + "");
        String extraInfo = DataUtils.toStr(infoData.get("备注"));
        // Takes everything after the marker; 10 is the marker's length. For example,
        // "abc[OPER_URL]xyz" gives "xyz".
        if (extraInfo != null && extraInfo.contains("[OPER_URL]")) {
            operUrl = extraInfo.substring(extraInfo.indexOf("[OPER_URL]") + 10,
                    extraInfo.length());
        }
        // WebView.clearHistory runs before the new URL opens, so later back presses inside the web
        // fragment do not return to pages from an earlier load.
        if (webFragment != null && webFragment.webView != null) {
            webFragment.webView.clearHistory();
            webFragment.openUrl(adUrl);
            webFragment.setShareDesc(shareDesc);
        }
    }

    /**
     * Used for every category except 12 and 13. The share URL is a server page built from the
     * current host and this itemId, and the full product map is passed to the spec fragment, which
     * supplies the spec, price and quantity used by the cart and order commands.
     */
    protected void bindProductDataPlain(Map<String, Object> infoData) {
        List<Map<String, Object>> lstAttachment = DataUtils.getMapList(infoData, null,
                "商品附件", "商品附件");
        chatId = DataUtils.toStr(infoData.get("群组会话编号"));
        productName = DataUtils.toStr(infoData.get("商品名称"));
        content = DataUtils.toStr(infoData.get("内容"));
        shareDesc = DataUtils
                .toStr(infoData.get("分享描述"));
        if (shareDesc.length() == 0) {
            shareDesc = content;
        }
        shareHelper = new ShareContent();

        if (lstAttachment.size() != 0) {
            Map<String, Object> itemOfImage = lstAttachment.get(0);
            String img = UserApp.getServerUrl()
                    + "ctweixun.nx?action=getPic&picId="
                    + itemOfImage.get("ID") + "&sizeType=1";
            shareHelper.setImage((Object) img);
        } else {
            shareHelper.setImage(BitmapFactory.decodeResource(
                    this.getResources(), R.drawable.logo_square_corner));
        }
        String adUrl = UserApp.getInstance().getCurrentHostUrl()
                + "/ct/cv.nx?&m=1&cvId=10581&itemId=" + this.itemId;
        shareHelper.setUrl(adUrl);
        shareHelper.setTitle("" + infoData.get("商品名称"));
        shareHelper.setItemId(itemId + "");
        shareHelper.setRequestCode(RequestCodeHolder.getRequestCode());
        shareHelper.setConfigValue(SqAppConfig.getConfigValue());

        specFragment.bindProduct(infoData);
    }

    /**
     * 删除商品
     */
    private void deleteProduct(String itemId) {

        // Deletes with the current user id as the owner and DXType fixed at "0", and disables
        // caching. On success it increments the update counter keyed by "PLAZAWXBBS_" plus the
        // user id, removes the REFRESH_CUR_ORG parameter and closes the screen.
        CtUrlDataLoader dlAddBbs = new CtUrlDataLoader();
        dlAddBbs.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                UserApp.showShortToast("商品删除成功");
                UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                UserParams.removeParams("REFRESH_CUR_ORG");
                finish();
            }

            @Override
            public void onDataError(String errorMessage) {
                UserApp.showDialogMessage(SqProductInfoActivity.this, "商品删除失败",
                        errorMessage);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("商品删除失败");
            }

            @Override
            public void afterFetchData() {
            }
        });

        dlAddBbs.showProgress = false;
        dlAddBbs.custDataUrl = UserApp.getServerUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID="
                + UserApp.getInstance().getUserId() + "&addparam_DXID=" + itemId
                + "&addparam_DXType=" + "0";
        dlAddBbs.cacheExpireTm = 0;
        dlAddBbs.init(this, 1);
        dlAddBbs.loadData();
    }

    /**
     * Queries favourite status (hitType 2) without caching. A "hitCount" equal to the string "1"
     * shows the collected state, and any other value, including a missing one, shows the
     * uncollected state. Errors and cancellations are ignored, so the views keep their current
     * state.
     */
    private void loadHitStatus() {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                if ("1".equals(sender.dataMap.get("hitCount"))) {
                    showCollected();
                } else {
                    showUncollected();
                }
            }

            @Override
            public void onDataError(String errorMessage) {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        dl.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getHit&userId="
                + UserApp.getInstance().getUserId() + "&itemId=" + this.itemId
                + "&hitType=2";
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress = false;
        dl.init(this, 1);
        dl.loadData();
    }

    /**
     * Single entry point for URL commands. It is passed to CtActEnvHelper in onCreate and assigned
     * to both fragments in initViews.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String urls) {
            return handleUrlCommand(v, urls);
        }
    };

    /**
     * 增加浏览记录
     */
    private void recordView(int hitType, final String hitTypeName, int itemId) {
        // Posts a view record (hit type 4) to the same endpoint as postHit with the same device
        // and app fields. All callbacks are empty, so a failure is silent and never interrupts the
        // page.
        final CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
            }

            @Override
            public void onDataError(String errorMessage) {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        dl.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams
                .put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        postParams.put("devInfo", UserApp.getInstance().getDeviceModel() + "::"
                + UserApp.getInstance().getOsVersion() + "::" + UserApp.getInstance().getDeviceId2());
        postParams.put("appInfo", UserApp.getAppName() + "::"
                + UserApp.getAppVersion() + "::" + UserApp.getAppVersionCode());
        postParams.put("itemId", itemId);
        postParams.put("hitType", hitType);
        postParams.put("hitTypeName", hitTypeName);
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        dl.postParams = postParams;
        dl.cacheExpireTm = 0;
        dl.needVerifyCode = true;
        dl.showProgress = false;
        dl.init(this, 1);
        dl.loadData();
    }

    @Override
    public void onSharePossibilityChanged(boolean show) {
        // Each call sets whether the page can share from show; back navigation also clears the
        // flag.
        webReady = show;
    }

    /**
     * The close button appears only while the web view has history to go back to.
     */
    @Override
    public void onPageFinished2(WebView view, String url) {
        if (view.canGoBack()) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * 新建聊天并打开会话.
     *
     * @param srcId 用户id
     * @param resId 消息源实体id
     * @param title 会话标题
     */
    public void sendChatMessage(String srcId, String resId, final String title) {
        // Asks the server for a new chat between srcId and resId. On resultCode "0" it opens the
        // returned chatId with groupId 0 and the URL-encoded title, and any other result, error or
        // cancellation is silent.
        CtUrlDataLoader ctd = new CtUrlDataLoader();
        ctd.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                if ("0".equals(DataUtils.toStr(sender.resultCode))) {
                    String chatId = DataUtils.toStr(sender.dataMap.get("chatId"));
                    String cmd = "act://showChatMsgs/?chatId=" + chatId
                            + "&groupId=0&title=" + Uri.encode(title);
                    UserApp.gotoUrlWithContext(SqProductInfoActivity.this, cmd);
                }
            }

            @Override
            public void onDataError(String errorMessage) {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        ctd.custDataUrl = UserApp.getServerUrl()
                + "/ctweixun.nx?action=newChat&userId="
                + srcId + "&resId=" + resId;
        ctd.cacheExpireTm = 0;
        ctd.needVerifyCode = true;
        ctd.showProgress = true;
        ctd.init(this, 1);
        ctd.loadData();
    }
}
