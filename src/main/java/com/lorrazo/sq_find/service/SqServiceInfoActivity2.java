package com.lorrazo.sq_find.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.webview.ShowWebView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.SqWebFragment;
import com.lorrazo.sq_common.config.RequestCodeHolder;
import com.lorrazo.sq_common.config.SqAppConfig;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_events.EventPopupWindow;
import com.lorrazo.sq_find.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SqWebFragment.PageListener so the web fragment can report whether sharing is possible
 * and when a page has finished loading.
 */
public class SqServiceInfoActivity2  extends CtFragmentActivity
        implements SqWebFragment.PageListener {

    private SqWebFragment eventWebFragment;
    private ImageView ivShare;
    private Button btnSignUp;
    private LinearLayout llCollect;
    private ImageView ivCollect;
    private TextView tvCollect;
    /**
     * Parsed from the string extra "itemId". It is sent in the view, hit and check requests and
     * goes into the share link.
     */
    protected int itemId = 0;
    /**
     * Guards the automatic load in onResume so later resumes do not fetch again. The refresh
     * command calls loadData directly instead.
     */
    protected boolean loaded = false;
    private String groupSessionId;
    private ServiceInfoFragment eventFragment;
    /**
     * Content type from the last response. It is empty until the first load, so a refresh before
     * then takes the loadData branch.
     */
    private String msgType = "";
    /**
     * Null until bindActivityData or bindNormalData runs. While null, the share command and
     * updateShare do nothing.
     */
    private ShareContent shareHelper;
    private View layoutBottom;
    private boolean backSuppressed = false;
    private String title;
    private String content;
    /**
     * Created lazily on the first showPop command and reused after that.
     */
    private EventPopupWindow popupMenu;
    private ImageView ivMore;
    private ImageView ivClose;
    private String shareDesc;
    /**
     * Raw response map from the last successful load. The delete and modify commands do nothing
     * while it is null.
     */
    private Map<String, Object> dataMap;
    /**
     * Text after the "[OPER_URL]" marker in the remark. When it is non-empty, the sign-up command
     * opens this URL instead of posting a hit.
     */
    private String signUpUrl;
    /**
     * Read each time the popup is shown, to decide whether its share entry is visible.
     */
    private boolean showShare = true;
    private String jurisdiction = "";// 权限值

    /**
     * One callback shared by the activity's tag UI, both fragments and the popup menu. Returning
     * true from handleCmd tells the caller that the URL was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleCmd(v, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_service_info);
        // Binds the tag commands with no data so the header buttons work before loading. loadData
        // binds them again with the response map.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        initArgs();
        initViews();
    }

    protected void initArgs() {
        itemId = DataUtils.toInt(getIntent().getStringExtra("itemId"));
        jurisdiction = getIntent().getStringExtra("jurisdiction");
    }

    private void initViews() {
        ivShare = (ImageView) findViewById(R.id.share);
        btnSignUp = (Button) findViewById(R.id.signUp);
        llCollect = (LinearLayout) findViewById(R.id.ll_collect);
        ivCollect = (ImageView) findViewById(R.id.iv_collect);
        tvCollect = (TextView) findViewById(R.id.tv_collect);
        ivMore = (ImageView) findViewById(R.id.etc);
        ivClose = (ImageView) findViewById(R.id.close);
        layoutBottom = findViewById(R.id.layout_bottom);
        // Both fragments go into the same container and are hidden at once, so nothing shows until
        // updateLayout picks one. commitAllowingStateLoss lets the commit go through even after
        // the state has been saved.
        if (eventWebFragment == null) {
            eventWebFragment = new SqWebFragment();
            eventWebFragment.setArguments(getIntent().getExtras());
            eventWebFragment.setPageListener(this);
            addFragment(R.id.layout_frg_content, eventWebFragment, "frg_event_web");
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmt = fm.beginTransaction();
            fmt.hide(eventWebFragment);
            fmt.commitAllowingStateLoss();
            // Routes link taps inside the web fragment to handleCmd.
            eventWebFragment.urlExecListener = urlExecEvent;
        }

        if (eventFragment == null) {
            eventFragment = new ServiceInfoFragment();
            // Gives the native fragment a reference back to this activity.
            eventFragment.setOwner(this);
            eventFragment.setArguments(getIntent().getExtras());
            addFragment(R.id.layout_frg_content, eventFragment, "frg_event");

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fmt = fm.beginTransaction();
            fmt.hide(eventFragment);
            fmt.commitAllowingStateLoss();
            eventFragment.urlExecListener = urlExecEvent;
        }
    }

    @Override
    public void onBackPressed() {
        // The web fragment gets the first chance to consume back, for example by stepping back in
        // its own history. Only when it declines does the default back handling run.
        if ((eventWebFragment != null) && eventWebFragment.handleBack()) {
            backSuppressed = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Matches the URL by prefix in the order written, and the first match wins. The undo commands
     * contain "un", so they never match the prefix of their do counterparts. An unknown URL
     * returns false so the caller can handle it.
     */
    public boolean handleCmd(View v, String url) {
        if (url.startsWith("cmd://return/")) {
            if ((eventWebFragment != null) && eventWebFragment.handleBack()) {
                backSuppressed = false;
            } else {
                finish();
            }
            return true;
        } else if (url.startsWith("cmd://close/")) {
            // The JavaScript is wrapped in try/catch, so a page without pause_video does not
            // throw. It is sent before finish.
            eventWebFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
            finish();
            return true;
        } else if (url.startsWith("cmd://refresh/")) {
            // For content types "12" and "13" only the web view reloads. Any other type, including
            // the empty type before the first load, fetches the whole item again with a progress
            // indicator.
            if (msgType.equals("13") || msgType.equals("12")) {
                if (eventWebFragment != null) {
                    eventWebFragment.webView.reload();
                }
            } else {
                loadData(true);
            }
            if ((popupMenu != null) && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
            return true;
        } else if (url.startsWith("cmd://showPop/")) {
            if (popupMenu == null) {
                popupMenu = new EventPopupWindow(this, urlExecEvent);
            }
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Horizontal offset for the dropdown: screen width minus popup width. For example, a
            // 1080-pixel-wide screen and a 400-pixel-wide popup give 680.
            int width = wm.getDefaultDisplay().getWidth() - popupMenu.getWidth();

            // The share entry is found by its command tag inside the popup content, then shown or
            // removed according to showShare.
            View shareView = CtActEnvHelper.findViewByTag(popupMenu.getContentView(), "cmd://share/");
            if (shareView != null) {
                if (showShare == true) {
                    shareView.setVisibility(View.VISIBLE);
                } else {
                    shareView.setVisibility(View.GONE);
                }
            }
            popupMenu.showAsDropDown(ivMore, width, 0);
            return true;
        } else if (url.startsWith("cmd://share/")) {
            // Before any bind has run there is nothing to share, so the command is consumed
            // silently.
            if (shareHelper == null) {
                return true;
            }
            ShareHelper.share(SqServiceInfoActivity2.this, "share", "分享", shareDesc, shareHelper);
            return true;
        } else if (url.startsWith("cmd://wx_hit_fav/")) {
            // A logged-out user is sent to the login flow and no hit is posted. The popup is
            // dismissed in both cases.
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                postHit(2, "收藏");
            }
            if ((popupMenu != null) && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
            return true;
        } else if (url.startsWith("cmd://wx_hit_unfav/")) {

            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                postHit(-2, "取消收藏");
            }
            if ((popupMenu != null) && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
            return true;
        } else if (url.startsWith("cmd://wx_hit_signup/")) {
            // A sign-up URL from the remark skips both the login and the phone checks and opens
            // the page with the item title.
            if ((signUpUrl != null) && (signUpUrl.length() > 0)) {
                Intent intent = new Intent();
                intent.setClass(SqServiceInfoActivity2.this, ShowWebView.class);
                intent.putExtra("url", signUpUrl);
                intent.putExtra("title", title);
                startActivity(intent);
            } else {
                if (!UserApp.getInstance().isLoggedIn()) {
                    UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                } else {
                    // Sign-up needs a non-empty phone number. Without one, the user is sent to the
                    // bind-phone flow with an explanatory message.
                    if ((UserApp.getInstance().getPhoneNum() != null) && (UserApp.getInstance().getPhoneNum().length() != 0)) {
                        Dialog dialog = UserApp.createAlertBuilder(this).setTitle("提示")
                                .setMessage("您确定报名参加此志愿服务！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The sign-up hit (6) is posted only after the user
                                        // confirms. Cancelling the dialog does nothing.
                                        postHit(6, "报名");
                                    }
                                }).setNegativeButton("取消", null)
                                .create();
                        UserApp.showDialog(dialog);
                    } else {
                        UserApp.gotoUrlWithContext(SqServiceInfoActivity2.this, "cmd://sww/?checkBindPhone=1&alertBindPhoneMsg=报名需要手机号码作为联系方式，请先绑定手机号码");
                    }
                }
            }
            return true;
        } else if (url.startsWith("cmd://wx_hit_unsignup/")) {

            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                Dialog dialog = UserApp.createAlertBuilder(this).setTitle("提示")
                        .setMessage("您确定取消此次报名！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cancel-sign-up hit (-6) is posted only after confirmation.
                                // On success, postHit switches the button back to sign-up.
                                postHit(-6, "取消报名");
                            }
                        }).setNegativeButton("取消", null)
                        .create();
                UserApp.showDialog(dialog);
            }
            return true;
        } else if (url.startsWith("cmd://hd_delete/")) {
            // Deleting needs the server "ID" from the loaded map, so the command is ignored until
            // a load has succeeded.
            if (dataMap == null) {
                return true;
            }
            Dialog dialog = UserApp.createAlertBuilder(this).setTitle("删除")
                    .setMessage("是否删除该志愿活动？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItem(DataUtils.toStr(dataMap.get("ID")));
                        }
                    }).setNegativeButton("否", null)
                    .create();
            UserApp.showDialog(dialog);
            return true;
        } else if (url.startsWith("cmd://hd_modify/")) {
            if (dataMap != null) {
                Intent mod = new Intent(SqServiceInfoActivity2.this, SqModifyServiceActivity.class);
                Bundle bd = new Bundle();
                bd.putString("jurisdiction", jurisdiction);
                // The map is copied into a HashMap because Bundle.putSerializable needs a
                // Serializable, and dataMap is only typed as Map.
                bd.putSerializable("dataMap", new HashMap<String, Object>(dataMap));
                mod.putExtras(bd);
                startActivity(mod);
            }
            return true;
        } else if (url.startsWith("cmd://chat/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            // The chat title and resource id come from the command URL's own query parameters.
            startChat(NetUtil.getUrlParam(url, "title"), NetUtil.getUrlParam(url, "resId"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the server to open a chat for resId. Only when resultCode is "0" and the response has a
     * chatId does it open the chat view and close this page. Errors and cancels are ignored
     * without feedback.
     */
    private void startChat(final String chatTitle, final String resId) {
        CtUrlDataLoader cmdLdr = new CtUrlDataLoader();
        cmdLdr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (loader.resultCode.equals("0")
                        && loader.dataMap.containsKey("chatId")) {
                    String chatId = DataUtils.toStr(loader.dataMap.get("chatId"));
                    UserApp.gotoUrlWithContext(SqServiceInfoActivity2.this, "act://showChatMsgs/?title="+chatTitle+"&chatId="+chatId+"&groupId=");
                    finish();
                }
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataError(String error) {

            }

            @Override
            public void afterFetchData() {

            }
        });
        cmdLdr.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=newChat&userId=" + UserApp.getInstance().getUserId() + "&resId="+resId+"&groupId=";
        cmdLdr.showProgress = true;
        cmdLdr.init(SqServiceInfoActivity2.this, 1);
        cmdLdr.loadData();
    }

    /**
     * Posts a hit of hitType for itemId. On success it updates the matching toggle, so the next
     * tap sends the reverse type: 2 marks collected, -2 uncollected, 6 shows the cancel-sign-up
     * button and -6 shows the sign-up button. Failures show hitTypeName in a dialog or toast.
     */
    private void postHit(final int hitType, final String hitTypeName) {
        CtUrlDataLoader cmdLdr = new CtUrlDataLoader();
        cmdLdr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (hitType == 2) {
                    UserApp.showShortToast("收藏成功");
                    showCollected();
                } else if (hitType == -2) {
                    UserApp.showShortToast("取消成功");
                    showUncollected();
                } else if (hitType == 6) {
                    UserApp.showShortToast("报名成功");
                    showUnSignUpButton();
                } else if (hitType == -6) {
                    UserApp.showShortToast("取消成功");
                    showSignUpButton();
                }
            }

            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(SqServiceInfoActivity2.this, hitTypeName, error);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(hitTypeName + "操作中止");
            }
        });

        cmdLdr.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";

        Map<String, Object> pm = new HashMap<String, Object>();
        pm.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        // devInfo joins platform, OS version and device model with "::". appInfo below uses the
        // same format for name, version and version code.
        pm.put("devInfo", UserApp.getInstance().getPlatformName()
                + "::" + UserApp.getInstance().getOsVersion()
                + "::" + UserApp.getInstance().getDeviceModel());
        pm.put("appInfo", UserApp.getAppName()
                + "::" + UserApp.getAppVersion()
                + "::" + UserApp.getAppVersionCode());

        pm.put("itemId", itemId);
        pm.put("hitType", hitType);
        pm.put("hitTypeName", hitTypeName);
        // "tk" carries the current time in milliseconds, so no two requests send identical
        // parameters.
        pm.put("tk", Long.toString(System.currentTimeMillis()));
        cmdLdr.postParams = pm;
        cmdLdr.showProgress = false;
        cmdLdr.init(this, 1);
        cmdLdr.loadData();
    }

    protected void showSignUpButton() {
        // The tag, not the text, decides what the next tap does: here it routes to the sign-up
        // command.
        btnSignUp.setText("立即报名");
        btnSignUp.setTag("cmd://wx_hit_signup/");
    }

    protected void showUnSignUpButton() {
        // Switches the same button to the cancel-sign-up command.
        btnSignUp.setText("取消报名");
        btnSignUp.setTag("cmd://wx_hit_unsignup/");
    }

    public void showCollected() {
        // The collect area now carries the unfavourite command, so tapping it again removes the
        // favourite.
        llCollect.setTag("cmd://wx_hit_unfav/");
        ivCollect.setImageDrawable(getResources().getDrawable(R.drawable.event_collected));
        tvCollect.setText("已收藏");
    }

    public void showUncollected() {
        // Restores the favourite command and the uncollected icon.
        llCollect.setTag("cmd://wx_hit_fav/");
        ivCollect.setImageDrawable(getResources().getDrawable(R.drawable.event_uncollect));
        tvCollect.setText("收藏");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to UserApp's dispatcher, so flows started from this page receive
        // their results.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        // Runs after super.onResume, so the first load starts once the activity is resumed.
        loadIfNeeded();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    private void loadIfNeeded() {
        // loaded is set as soon as the request starts, not on success. A later resume never
        // retries; on error the page instead shows a dialog from onDataError.
        if (!loaded) {
            loadData(true);
            loaded = true;
        }
    }

    /**
     * The order in onDataLoaded matters. It stores the map, rebinds tags, picks a fragment,
     * queries the collect and sign-up state, records a view hit (4), binds the data and only then
     * calls updateShare, which returns early unless a bind step has already created shareHelper.
     */
    public void loadData(boolean showProgress) {
        CtUrlDataLoader cmdLdr = new CtUrlDataLoader();
        cmdLdr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void onDataError(String error) {
                // Shows the error text, prefixed with a newline, through
                // showDialogMessageWithFinish.
                UserApp.showDialogMessageWithFinish(SqServiceInfoActivity2.this, "", "\n" + error, true);
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                dataMap = loader.dataMap;
                CtActEnvHelper.createCtTagUI(SqServiceInfoActivity2.this, dataMap,
                        urlExecEvent);
                msgType = DataUtils.toStr(loader.dataMap.get("消息内容类型"));
                updateLayout(msgType);
                checkCollected();
                checkSignedUp();
                // The view hit uses the "ID" from the response rather than the requested itemId.
                postHitWithItem(4, "看过", DataUtils.toInt(loader.dataMap.get("ID")));
                if (msgType.equals("5")) {
                    bindActivityData(loader.dataMap);
                } else {
                    bindNormalData(loader.dataMap);
                }
                updateShare();
            }

            @Override
            public void afterFetchData() {

            }
        });
        cmdLdr.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=msgView&userId=" + UserApp.getInstance().getUserId()
                + "&itemId=" + itemId;
        cmdLdr.init(this, 1);
        cmdLdr.showProgress = showProgress;
        // The flag also picks refreshData over loadData on the loader.
        if (showProgress) {
            cmdLdr.refreshData();
        } else {
            cmdLdr.loadData();
        }
    }

    private void updateLayout(String msgType) {
        // Type "5" uses the web fragment and hides the bottom bar, the share icon and the more
        // icon. Every other type uses the native fragment with the bottom bar and the share icon.
        if (msgType.equals("5")) {
            layoutBottom.setVisibility(View.GONE);
            ivShare.setVisibility(View.GONE);
            ivMore.setVisibility(View.GONE);
            if (eventFragment != null) {
                // findFragment confirms that the fragment was really added under its tag before it
                // is hidden or shown.
                if (findFragment("frg_event") != null) {
                    hideFragment(eventFragment);
                }
            }

            if (eventWebFragment != null) {
                if (findFragment("frg_event_web") != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction fmt = fm.beginTransaction();
                    fmt.show(eventWebFragment);
                    fmt.commitAllowingStateLoss();
                }
            }
        } else {
            layoutBottom.setVisibility(View.VISIBLE);
            LinearLayout ll_SingleChat = (LinearLayout) findViewById(R.id.ll_singleChat);
            // The single-chat entry is shown only when AppPackageChecker.isGuanjiaPackage() is
            // true.
            if (AppPackageChecker.isGuanjiaPackage()) {
                ll_SingleChat.setVisibility(View.VISIBLE);
            } else {
                ll_SingleChat.setVisibility(View.GONE);
            }
            ivShare.setVisibility(View.VISIBLE);
            // The more icon is hidden in both branches.
            ivMore.setVisibility(View.GONE);

            if (eventWebFragment != null) {
                if (findFragment("frg_event_web") != null) {
                    hideFragment(eventWebFragment);
                }
            }
            if (eventFragment != null) {
                if (findFragment("frg_event") != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction fmt = fm.beginTransaction();
                    fmt.show(eventFragment);
                    fmt.commitAllowingStateLoss();
                }
            }
        }

        // The shared container becomes visible only after one fragment has been chosen.
        findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the share parameters from the loaded data and the current organisation. It must run
     * after a bind method, because it needs shareHelper, title and content.
     */
    private void updateShare() {
        if (shareHelper == null) {
            return;
        }
        List<Map<String, Object>> list = DataUtils.getMapList(dataMap, null, "附件信息", "附件信息");
        String imgUrl = "";
        // The first attachment's picture is requested with sizeType 3 and a timestamp cacheKey.
        // With no attachments imgurl stays empty.
        if (list.size() != 0) {
            imgUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId="
                    + list.get(0).get("ID") + "&sizeType=3&cacheKey=" + System.currentTimeMillis();
        }

        // The title is url encoded before it is appended.
        String url = "app://sq_eventinfo/?itemId=" + itemId + "&title=" + Uri.encode(title);

        Map<String, String> m = new HashMap<String, String>();
        m.put("qid", OrgStore.getCurSqPId());
        m.put("sqid", OrgStore.getCurSqId());
        m.put("groupId", OrgStore.getCurGroupId());
        m.put("clicklink", url);
        m.put("imgurl", imgUrl);
        m.put("title", title);
        m.put("content", content);
        m.put("sqtitle", OrgStore.getAnyOrgName(this));
        shareHelper.setShareParams(m);
    }

    /**
     * Binds a type "5" response. It reads the title, content and share description; when the share
     * description is empty, the content is used instead.
     */
    protected void bindActivityData(Map<String, Object> dataMap) {
        List<Map<String, Object>> list = DataUtils.getMapList(dataMap, null, "附件信息", "附件信息");
        groupSessionId = DataUtils.toStr(dataMap.get("群组会话编号"));
        title = DataUtils.toStr(dataMap.get("标题"));
        content = DataUtils.toStr(dataMap.get("内容"));
        shareDesc = DataUtils.toStr(dataMap.get("分享描述"));
        if (shareDesc.length() == 0) {
            shareDesc = content;
        }

        shareHelper = new ShareContent();

        // The share image is the first attachment at sizeType 1, or the bundled square logo when
        // there are no attachments.
        if (list.size() != 0) {
            shareHelper.setImageUrl((Object) (UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId="
                    + list.get(0).get("ID") + "&sizeType=1"));
        } else {
            shareHelper.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.logo_square_corner));
        }

        String desc = "" + dataMap.get("内容");
        shareHelper.setContent(desc);
        shareHelper.setTitle("" + dataMap.get("标题"));

        // A request code from RequestCodeHolder and the app id are set here only, not in
        // bindNormalData.
        shareHelper.setRequestCode(RequestCodeHolder.getRequestCode());

        shareHelper.setAppId(SqAppConfig.getAppId());
        shareHelper.setItemId("" + itemId);

        String remark = DataUtils.toStr(dataMap.get("备注"));
        if (remark != null) {
            // Everything after the first "[OPER_URL]" marker up to the end becomes signUpUrl. For
            // example, "abc[OPER_URL]xyz" gives "xyz". Without the marker the button keeps its
            // current tag.
            if (remark.contains("[OPER_URL]")) {
                signUpUrl = remark.substring(remark.indexOf("[OPER_URL]") + "[OPER_URL]".length(), remark.length());

                showSignUpButton();
            }
        }

        String cssStyle = DataUtils.toStr(dataMap.get("扩展属性"));
        // Extension attributes are applied only once the fragment's web view exists. Its history
        // is cleared first, so back does not return into earlier content.
        if (eventWebFragment != null) {
            if (eventWebFragment.webView != null) {
                eventWebFragment.webView.clearHistory();
                eventWebFragment.applyExtAttrs(cssStyle);
                eventWebFragment.setShareDesc(shareDesc);
            }
        }
    }

    /**
     * Binds every type except "5". It differs from bindActivityData in a few ways: the share
     * content is a cv.nx link on the current host with itemId, no sign-up URL is parsed, and the
     * map is handed to the native fragment.
     */
    protected void bindNormalData(Map<String, Object> dataMap) {
        List<Map<String, Object>> list = DataUtils.getMapList(dataMap, null, "附件信息", "附件信息");
        groupSessionId = DataUtils.toStr(dataMap.get("群组会话编号"));
        title = DataUtils.toStr(dataMap.get("标题"));
        content = DataUtils.toStr(dataMap.get("内容"));
        shareDesc = DataUtils.toStr(dataMap.get("分享描述"));
        if (shareDesc.length() == 0) {
            shareDesc = content;
        }

        shareHelper = new ShareContent();

        if (list.size() != 0) {
            shareHelper.setImageUrl((Object) (UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId="
                    + list.get(0).get("ID") + "&sizeType=1"));
        } else {
            shareHelper.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.logo_square_corner));
        }

        String desc = UserApp.getInstance().getCurrentHostUrl() + "/ct/cv.nx?&m=1&cvId=10581&itemId=" + itemId;
        shareHelper.setContent(desc);
        shareHelper.setTitle("" + dataMap.get("标题"));

        shareHelper.setItemId("" + itemId);

        eventFragment.bindData(dataMap);
    }

    /**
     * Sends the delete request for the given id with user id, object id and DXType 3, bypassing
     * the cache. Both an error and a cancel report failure.
     */
    private void deleteItem(String id) {
        CtUrlDataLoader ctUrlDataLoader = new CtUrlDataLoader();
        ctUrlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String error) {
                UserApp.showDialogMessage(SqServiceInfoActivity2.this, "志愿服务删除失败", error);
            }

            @Override
            public void onDataLoaded(final CtDataLoader loader) {
                UserApp.showShortToast("志愿服务删除成功");

                final String userId = UserApp.getInstance().getUserId() + "";
                // On success it bumps the update counter keyed by "PLAZAWXBBS_" and the user id,
                // and removes the "REFRESH_CUR_ORG" parameter before closing the page.
                UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + userId);
                UserParams.removeParams("REFRESH_CUR_ORG");

                finish();// 删除成功后，关闭当前页面
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("志愿服务删除失败");
            }
        });

        ctUrlDataLoader.showProgress = false;
        ctUrlDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID=" + UserApp.getInstance().getUserId()
                + "&addparam_DXID=" + id + "&addparam_DXType=3";
        ctUrlDataLoader.cacheExpireTm = 0;
        ctUrlDataLoader.init(SqServiceInfoActivity2.this, 1);
        ctUrlDataLoader.loadData();
    }

    /**
     * Queries hit type 2 for this item and user without cache. Only a string value "1" for
     * hitCount counts as collected; any other value, including a missing one, shows uncollected.
     */
    private void checkCollected() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String error) {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("1".equals(loader.dataMap.get("hitCount"))) {
                    showCollected();
                } else {
                    showUncollected();
                }
            }

            @Override
            public void onDataCanceled() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getHit"
                + "&userId=" + UserApp.getInstance().getUserId() + "&itemId=" + itemId + "&hitType=2";
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(SqServiceInfoActivity2.this, 1);
        loader.loadData();
    }

    /**
     * Same query for hit type 6. hitCount "1" shows the cancel-sign-up button, and anything else
     * shows the sign-up button.
     */
    private void checkSignedUp() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String error) {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("1".equals(loader.dataMap.get("hitCount"))) {
                    showUnSignUpButton();
                } else {
                    showSignUpButton();
                }
            }

            @Override
            public void onDataCanceled() {

            }
        });
        loader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getHit"
                + "&userId=" + UserApp.getInstance().getUserId() + "&itemId=" + itemId + "&hitType=6";
        loader.cacheExpireTm = 0;
        loader.needVerifyCode = true;
        loader.showProgress = false;
        loader.init(SqServiceInfoActivity2.this, 1);
        loader.loadData();
    }

    /**
     * Like postHit but for an explicit item id. All of its callbacks are empty, so the result is
     * ignored. Unlike postHit, it turns off caching and sets needVerifyCode.
     */
    private void postHitWithItem(final int hitType, final String hitTypeName, final int hitItemId) {
        CtUrlDataLoader cmdLdr = new CtUrlDataLoader();
        cmdLdr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {

            }

            @Override
            public void onDataError(String error) {

            }

            @Override
            public void onDataCanceled() {

            }
        });

        cmdLdr.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";

        Map<String, Object> pm = new HashMap<String, Object>();
        pm.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        pm.put("devInfo", UserApp.getInstance().getPlatformName()
                + "::" + UserApp.getInstance().getOsVersion()
                + "::" + UserApp.getInstance().getDeviceModel());
        pm.put("appInfo", UserApp.getAppName()
                + "::" + UserApp.getAppVersion()
                + "::" + UserApp.getAppVersionCode());

        pm.put("itemId", hitItemId);
        pm.put("hitType", hitType);
        pm.put("hitTypeName", hitTypeName);
        pm.put("tk", Long.toString(System.currentTimeMillis()));
        cmdLdr.postParams = pm;

        cmdLdr.cacheExpireTm = 0;
        cmdLdr.needVerifyCode = true;
        cmdLdr.showProgress = false;
        cmdLdr.init(this, 1);
        cmdLdr.loadData();
    }

    @Override
    public void onSharePossibilityChanged(boolean bv) {
        // Sets the back flag whatever bv is. Only a back press consumed by the web fragment clears it.
        backSuppressed = true;
        // The new value takes effect the next time the popup is shown, not on a popup that is
        // already open.
        showShare = bv;
    }

    @Override
    public void onPageFinished2(WebView view, String url) {
        // The close button is shown only while the web view has history to go back to.
        if (view.canGoBack()) {
            ivClose.setVisibility(View.VISIBLE);
        } else {
            ivClose.setVisibility(View.GONE);
        }
    }
}
