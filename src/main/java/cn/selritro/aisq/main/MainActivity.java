package cn.selritro.aisq.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.ba.app.AutoUpdate;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.login.LogoutHelper;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.fragment.CtTabActivity;
import com.lorrazo.qrcode_scan.ScanQRCodeActivity;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_account.LrMeActivity;
import com.lorrazo.sq_account.PrivateActivity;
import com.lorrazo.sq_common.util.ActivityStack;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_coupon.CouponUseDialog;
import com.lorrazo.sq_coupon.GroupCouponInfoDialog;
import com.lorrazo.sq_life.HomePopupWindow;
import com.lorrazo.sq_message.chats.MyChatsActivity;
import com.lorrazo.sq_account.myinfo.AnSearchActivity;

import home.DarenHomepageActivity;
import home.SQConvenienceActivity;
import home.SQHomeActivity;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends CtTabActivity {

    private TextView locationText;
    private ImageView cartIcon;
    private ImageView addButton;
    private TextView notifyBadge;
    private TextView notifyBadgeTab5;
    private HomePopupWindow popupMenu;
    private LinearLayout locationLayout;

    /**
     * Id of the community shown in the header. It is refreshed from OrgStore in onCreate, in
     * onResume and after the community chooser returns.
     */
    private String currentOrgId="";

    /**
     * Last seen user key. onResume recomputes the badges only when this key differs, so a login or
     * logout between resumes refreshes them. onCreate sets it before the first refresh so the
     * first resume does not repeat that work.
     */
    private String lastUserKey = "";
    /**
     * Last org query key. It starts empty, so the first onResume rebuilds the header label unless
     * the built key is itself empty. Later resumes rebuild the label only when the key changes.
     */
    private String lastOrgKey = "";

    /**
     * Created once in initViews. It is started in onResume and stopped in onPause and after each
     * handled shake.
     */
    ShakeListener shakeListener;
    /**
     * Shared between showPrivacyDialogIfNeeded and its button listeners; the confirm listener
     * writes through this instance.
     */
    SharedPreferences prefs;
    private ImageView introImage;
    /**
     * Version name read in showPrivacyDialogIfNeeded and stored as the accepted version when the
     * user agrees.
     */
    String appVersion;
    //用于判断是否需要显示引导页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        //防止root手机使用
        if (isDeviceRooted()) {
            // Finishing here skips every later step, including permission requests and view setup.
            finish();
            return;
        }

        // Only asks for permissions and does not wait for the answer, so setup continues while the
        // system prompt is pending.
        requestAppPermissions();

        // Must run before the header label and intro image are used below, because it assigns
        // those fields.
        initViews();

        // A null map means no community has been chosen yet, so the header asks the user to choose
        // one.
        Map<String, String> org = OrgStore.getOrgInfo(this);
        if(org==null){
            locationText.setText("选择社区");
        }else{
            currentOrgId = org.get("orgId");
            locationText.setText(OrgStore.getAnyOrgName(this));

            //检查当前用户在当前社区的角色
            if(UserApp.getInstance().isLoggedIn()){
                // Admin flags for this community are fetched only for a logged-in user and only
                // when some flags are missing.
                if(AdminRoleManager.getInstance().hasMissingAdminFlags()){
                    AdminRoleManager.getInstance().loadAdminFlags(
                            OrgStore.getCurSqPId(), OrgStore.getCurOrgId(), this, true);
                }
            }
        }

        // urlExecEvent lets command URLs from the generated tag UI reach handleUrlCommand.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);

        AdImageCache adImageCache = new AdImageCache(this);
        adImageCache.load();


        // Passing null makes handleIntent fall back to getIntent(), so a deep link that launched
        // the activity is handled here once. Later links arrive through onNewIntent.
        handleIntent((Intent)null); //检查shareNo

        // Recorded before the refresh so that onResume recomputes badges only if the user changes
        // afterwards.
        lastUserKey = UserApp.getInstance().getUserIdKey();
        refreshUnreadBadges();

        //首次进入app检查是否需要显示引导页
      showPrivacyDialogIfNeeded();

        emptyHook();
        UserApp.getInstance().setServerAlias(null, null);
    }

    /**
     * Shows the intro image and a non-cancelable privacy dialog whenever the version saved at the
     * last agreement differs from getAppVersionName(). Agreeing stores the current version.
     * Refusing clears the stored value and finishes the activity, so the prompt appears again on
     * the next launch.
     */
    private void showPrivacyDialogIfNeeded() {
        // 读取用户同意协议时保存的版本号
        prefs = getSharedPreferences("Version", MODE_PRIVATE);
        String desc = prefs.getString("actIntro", "");
        appVersion = getAppVersionName();

        // The second test matters only when both strings are empty, i.e. no version was ever saved
        // and the version name could not be read; the dialog is still shown in that case.
        if (!desc.equals(appVersion) || "".equals(desc)){
            Log.i("MainActivity", "checkNeedIntro");
            setStatusBarColor(MainActivity.this,R.color.main_tran_color2);
            // The intro image covers the tabs, and checkPendingActions does nothing while it is
            // visible. Tapping it therefore hides it and runs the pending checks that were held
            // back.
            introImage.setVisibility(View.VISIBLE);
            introImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStatusBarColor(MainActivity.this,R.color.lr_red);
                    introImage.setVisibility(View.GONE);
                    checkPendingActions(); //检查挂起的动作，如用礼包等
                }
            });
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_xieyi_yinsi_style, null);
            TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
            tv_title.setText("隐私政策");
            TextView tv_content = (TextView) dialogView.findViewById(R.id.tv_content);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // The span offsets below index into this exact text. Editing anything before the two
            // bracketed titles shifts them.
            spannableStringBuilder.append("欢迎您使用乐邻里APP。\n\n为您使用本软件及服务，您应当阅读并遵守《用户协议》以及《隐私政策》。请您务必审慎阅读、充分理解各条款内容。除非您已充分阅读、完全理解并接受本协议所有条款，否则您无权使用本软件相关服务。您点击“同意”、使用、登录等行为或者您以其他方式明示或者模式方式接受本协议的约束。本协议即在您与乐邻里直接产生法律效力，成为对双方均具有约束力的法律文件。");
            ClickableSpan clickableSpanXIEYI = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(MainActivity.this, PrivateActivity.class);
                    intent.putExtra("url", "http://h5.community.example/xieyi/index.html");
                    intent.putExtra("title", "用户协议");
                    startActivity(intent);
                }
            };
            ClickableSpan clickableSpanYINSI = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(MainActivity.this, PrivateActivity.class);
                    intent.putExtra("url", "http://huodong.community.example/private/index.html");
                    intent.putExtra("title", "隐私政策");
                    startActivity(intent);
                }
            };

            // Offsets count characters from 0. The first opening bracket sits at index 33 and its
            // closing bracket at 38, so [33,39) covers the user-agreement title with its brackets.
            // The second title runs from 41 to 46, giving [41,47).
            spannableStringBuilder.setSpan(clickableSpanXIEYI, 33, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(clickableSpanYINSI, 41, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_content.setText(spannableStringBuilder);
            // LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the
            // titles show but do nothing.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(spannableStringBuilder);
            // The sizes set below are raw pixels rather than dp, so the dialog's apparent size
            // varies with screen density.
            final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).show();
            WindowManager.LayoutParams params =
                    dialog.getWindow().getAttributes();  //获取对话框当前的参数值
            //在dialog.show()之后设置，使设置生效
            params.width = 800;  //宽度
            params.height = 1000;    //高度
            // The two flags together leave the two buttons as the only way to close the dialog:
            // neither an outside tap nor back dismisses it.
            dialog.setCanceledOnTouchOutside(false);  //点击外部Dialog不消失
            dialog.setCancelable(false);
            dialog.getWindow().setAttributes(params);

            //设置透明背景
            dialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            Button btnCancel = (Button) dialogView.findViewById(R.id.tv_cancle);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing an empty version guarantees the dialog shows again on the next
                    // start, then the activity closes.
                    prefs = getSharedPreferences("Version", MODE_PRIVATE);
                    // 清除保存的版本
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("actIntro","");
                    editor.commit();
                    finish();
                }
            });
            Button btnSure = (Button) dialogView.findViewById(R.id.tv_sure);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 保存当前版本
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saving the current version suppresses the dialog until getAppVersionName()
                    // returns a different value. The intro image stays visible until the user taps
                    // it.
                    editor.putString("actIntro",appVersion);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            // Only an upgrade triggers the update check, meaning a non-empty stored version that
            // differs from the current one. A first install, with an empty stored value, skips it.
            if (!desc.equals(appVersion) && !"".equals(desc)) { // 版本发生变化时检查更新
                AutoUpdate.checkVersionOnStart(this);
            }
        }
    }

    /**
     * 判断手机是否已经root
     */
    public static boolean isDeviceRooted() {
        // Returns true if an su file exists in any of these five directories. Any exception while
        // probing is printed and treated as not rooted.
        String[] paths = { "/system/bin/", "/system/xbin/", "/system/sbin/"
                , "/sbin/", "/vendor/bin/"};
        try {
            for (int i = 0; i < paths.length; i++) {
                File file = new File(paths[i] + "su");
                if (file.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置状态栏颜色
     */
    public static void setStatusBarColor(Activity activity, int statusColor) {
        // Takes effect only from Lollipop, where Window.setStatusBarColor exists. On older
        // devices, or on any exception such as an unknown color id, it does nothing.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // 设置状态栏底色颜色
                window.setStatusBarColor(activity.getResources().getColor(statusColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getAppVersionName() {
        // Returns an empty string if the package lookup fails, and showPrivacyDialogIfNeeded
        // compares that empty string as the version.
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // 菜单项的响应事件
    public boolean handleUrlCommand(View view, String cmdUrl){
        if(cmdUrl.startsWith("cmd://addfriends/")){           //添加朋友
            UserApp.gotoUrlWithContext(this, "act://" + AnSearchActivity.class.getName() + "/?checkLogin=4");
            popupMenu.dismiss();
            return true;
        }else if(cmdUrl.startsWith("cmd://sweep/")){                 //扫一扫
            popupMenu.dismiss();
            Intent intent = new Intent();
            intent.setClass(this, ScanQRCodeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 2 sends the scanner's result to handleScanResult in onActivityResult.
            // CLEAR_TOP closes any activities above an existing scanner in the task instead of
            // stacking a new one.
            startActivityForResult(intent, 2);
            return true;
        }else if(cmdUrl.startsWith("cmd://help/")){                   //帮助
            UserApp.gotoUrlWithContext(this, "act://com.lorrazo.sq_life.SqFeedbackActivity");
            popupMenu.dismiss();
            return true;
        }else if(cmdUrl.startsWith("cmd://share/")){                   //分享
            ShareContent shareContent = new ShareContent();
            shareContent.setImage(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_square_corner));
            shareContent.setUrl("http://h5.community.example/?appType=" + UserApp.getAppType());
            shareContent.setTitle("分享" + UserApp.getAppName() + "APP");
            // The invite code in the share text is the user id plus a fixed offset, so it changes
            // with the logged-in user.
            ShareHelper.share(this, "share", "分享", "Hi，一起加入" + UserApp.getAppName() + "大家庭，邀请码：" + (UserApp.getInstance().getUserId() + 13241), shareContent);
            popupMenu.dismiss();
            return true;
        }else if(cmdUrl.startsWith("cmd://news/")){                   // 消息
            UserApp.gotoUrlWithContext(this, "act://" + MyChatsActivity.class.getName() + "/");
            return true;
        }else
            return false;
    }

    private void initViews() {
        viewCreated ="cttabhost";

        adHelper.clear();
        // Tabs are registered in this order under their layout keys, and initTabs then builds
        // them. refreshTab3 addresses its tab by the same key.
        this.addTab("lv_tab1", SQHomeActivity.class);//首页
        this.addTab("lv_tab4", LrMeActivity.class);//我的
        this.addTab("lv_tab3", DarenHomepageActivity.class);
        this.addTab("lv_tab5", SQConvenienceActivity.class);//便民
        initTabs();
        locationLayout= (LinearLayout)findViewById(R.id.ll_location);
        locationText = (TextView)findViewById(R.id.tv_location);
        cartIcon = (ImageView)findViewById(R.id.iv_shopcart);
        // The cart shortcut is shown only when the city setting ISBUSINESS is exactly the string
        // "1".
        cartIcon.setVisibility("1".equals(UserApp.getInstance().getCityInfoObject("ISBUSINESS")) ? View.VISIBLE : View.GONE);
        addButton = (ImageView)findViewById(R.id.iv_add);
        notifyBadge = (TextView)findViewById(R.id.icon_notify);
        notifyBadgeTab5 = (TextView)findViewById(R.id.icon_notify_tab5);
        introImage = (ImageView) findViewById(R.id.iv_intro);
        // Hidden by default. showPrivacyDialogIfNeeded reveals it, and checkPendingActions treats
        // the GONE state as the sign that the intro is finished.
        introImage.setVisibility(View.GONE);
        // 添加按钮
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is created on the first tap and reused for later taps.
                if(popupMenu == null){
                    popupMenu = new HomePopupWindow(MainActivity.this, urlExecEvent);
                }
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                //计算x轴偏移量
                int windowWidth = windowManager.getDefaultDisplay().getWidth();
                // The offset is screen width minus popup width. For example, 1080 − 400 = 680 px,
                // passed as the horizontal offset from the add button.
                int xLocationOffset = windowWidth - popupMenu.getWidth();
                popupMenu.showAsDropDown(addButton, xLocationOffset, 0);
            }
        });

        // 购物车
        cartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserApp.gotoUrlWithContext(MainActivity.this, "act://sq_shopcart/?checkLogin=4");
            }
        });

        // 切换小区
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,ChooseCommunityActivity.class);
                // Request code 1 makes onActivityResult reload the header label after a community
                // is picked.
                startActivityForResult(intent,1);
            }
        });
        // The guard keeps a single listener object across repeated initViews calls, while init is
        // still run every time.
        if(shakeListener==null){

            shakeListener = new ShakeListener(this);
            shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {
                        // A shake is ignored when the shake setting is off (it defaults to "true")
                        // or when no user is logged in.
                        if (!DataUtils.objToBool(UserApp.getInstance().getAppParam("SETTING_SHAKE_BLE", "true"))) {
                            return;
                        }

                        if (!UserApp.getInstance().isLoggedIn()) {
                            return;
                        }
                    // Below API 18 no door action is attempted; a toast is posted to the UI thread
                    // instead.
                    if (Build.VERSION.SDK_INT >= 18){   //18以下的版本不支持蓝牙功能
                        // 摇一摇：通过蓝牙连接门禁
                        boolean isInstalled = isPackageInstalled(MainActivity.this, "com.isq.view.door");
                        if (isInstalled ){
                            UserApp.gotoUrlWithContext(MainActivity.this, "app://sq_door/?act=get_bluetooth_key"); //调用门禁插件的蓝牙功能
                        }else {
                            UserApp.showDialog(UserApp.createAlertBuilder(MainActivity.this).setTitle("安装门禁插件").setMessage("本机没有安装门禁插件,是否安装该插件？")
                                    .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            //下载并安装门禁插件
                                            FileDownloader mFileDownloader = new FileDownloader(MainActivity.this,"http://h5.community.example/d/sydoor.apk","sydoor.apk","apk",true);
                                            mFileDownloader.start();
                                        }
                                    }
                                    ).setNegativeButton("不安装", null).create());
                        }
                        // Stopping after one handled shake prevents repeat triggers; the listener
                        // starts again only on the next onResume.
                        shakeListener.stop();
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserApp.showShortToast(MainActivity.this,"该设备不支持摇一摇开门");
                            }
                        });
                    }
                }
            });
        }
        shakeListener.init(this);
    }

    /**
     * 检查是否安装了应用
     * @param pkgName 包名
     */
    private boolean isPackageInstalled(Context context, String pkgName) {
        // Returns false for a null or empty name. Otherwise it scans the installed package list
        // for an exact name match.
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos == null) {
            return false;
        }
        for (int i = 0; i < packageInfos.size(); i++) {
            String packName = packageInfos.get(i).packageName;
            if (pkgName.equals(packName)) {
                return true;
            }
        }
        return false;
    }

    public void refreshTab3() {
        // Resets and then reloads the tab registered as lv_tab3 in initViews.
        resetTab("lv_tab3");
        reloadTab("lv_tab3");
    }


    private void emptyHook(){

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The login menu item opens the login flow by URL; other items fall through to the default
        // handling.
        if (item.getItemId() == R.id.action_login) {
            UserApp.gotoUrlWithContext(this, "app://login/");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to the running instance goes through the same parsing as the launch
        // intent.
        handleIntent(intent);
    }

    /**
     * Extracts a target URL from the intent's data string. It tries the app_click_url parameter
     * first, then everything after the _APP_CLICK_URL= marker. If a target is found, it claims any
     * share coupon and then navigates to the target.
     */
    private void handleIntent(Intent intent) {
        if(intent==null)
            intent = getIntent();
        if(intent==null)
            return;
        String urlData = intent.getDataString();
        if(urlData == null)
            return;
        String actClickUrl = NetUtil.getUrlParam(urlData, "app_click_url");
        if(actClickUrl==null || actClickUrl.length()==0){
            // Because the test is pos > 0, a marker at the very start of the string is ignored.
            // The remainder is taken unparsed, so any later & parameters stay inside the target
            // URL.
            int pos = urlData.indexOf("_APP_CLICK_URL=");
            if(pos > 0)
                actClickUrl = urlData.substring(pos + "_APP_CLICK_URL=".length());
        }
        if(actClickUrl!=null && actClickUrl.length()>0){
            String shareNo = NetUtil.getUrlParam(urlData, "shareNo");
            // 处理接收分享礼品包
            String shareType = "APP";
            String shareId = "";
            if (actClickUrl.startsWith("app://")){
                shareType = "ACTIVITY";
                shareId = NetUtil.getUrlParam(actClickUrl,"itemId");
            }
            // The coupon request is asynchronous, so the navigation below does not wait for it.
            receiveShareCoupon(shareNo, shareType, shareId);

            UserApp.gotoUrlWithContext(this, actClickUrl);
        }
    }


    @Override
    protected void onDestroy() {
        // 释放
        this.onDetachedFromWindow();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        // 启动摇一摇监听器
        shakeListener.start();
        // 清除通知（如果有）
        try {
            // Cancels the notification posted under id 12, if one is showing; any failure is
            // ignored.
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null)
                nm.cancel(12);
        } catch (Exception ignored) {

        }

        /*
         * 检查微信的参数
         */
        if (UserApp.getInstance().getCityInfoObject("APP_SETTINGS.SHARE_SECRET_WEIXIN") == null)
            loadWeixinShareConfig();
        /*
         * 检查QQ的分享参数
         */
        if (UserApp.getInstance().getCityInfoObject("APP_SETTINGS.SHARE_ID_QQ") == null)
            loadQqShareConfig();

        /*
         * 4小时静默默认登录
         */
        long lastLogin = DataUtils.toLong(UserApp.getInstance().getAppParam("REFRESH_TIME_MILLIS", "0"));
        // Silent login runs when more than 14,400,000 ms (4 × 3600 × 1000, four hours) have passed
        // since REFRESH_TIME_MILLIS, or when that time lies in the future, for example after the
        // clock was set back. A missing value defaults to 0, so the login runs. The listener
        // rechecks pending actions once login data loads.
        if (System.currentTimeMillis() - lastLogin > 14400000L || lastLogin > System.currentTimeMillis()) {
            WisqApp.dataLoadedListener = new CtDataLoader.OnCtDataEvent() {

                @Override
                public void onDataError(String arg0) {
                }

                @Override
                public void onDataCanceled() {
                }

                @Override
                public void onDataLoaded(CtDataLoader loader) {
                    checkPendingActions();
                }

                @Override
                public void afterFetchData() {
                }
            };
            UserApp.gotoUrlGlobal("app://auto_login/");
        }
        super.onResume();
        // The query key built from REFRESH_CUR_ORG serves as a change marker. The label and
        // currentOrgId are rebuilt only when it differs from the previous key.
        String newKey = UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"});
        if (!lastOrgKey.equals(newKey)) {
            lastOrgKey = newKey;
            Map<String, String> org = OrgStore.getOrgInfo(this);
            if(org==null){
                locationText.setText("选择社区");
            }else{
                currentOrgId = OrgStore.getCurOrgId();
                locationText.setText(OrgStore.getAnyOrgName(this));
            }
        }

        // 检查未读消息数
        String newKey2 = UserApp.getInstance().getUserIdKey();
        if (!lastUserKey.equals(newKey2)) {
            lastUserKey = newKey2;
            refreshUnreadBadges();
        }

        // Runs on every resume, but returns at once while the intro image is showing.
        checkPendingActions(); //检查挂起的动作，如用礼包等
    }

    /**
     * Does deferred post-login work, only when the intro image is gone and a user is logged in. A
     * missing phone number shows the bind dialog and stops there; otherwise a stored gift link is
     * opened. Called from onResume, the intro tap and the silent-login listener.
     */
    public void checkPendingActions(){
        //引导页还在显示时直接返回
        if (introImage.getVisibility() == View.GONE){
            if (UserApp.getInstance().isLoggedIn()) { //已经登录了
                // A null phone number and an empty one are treated the same.
                if (!(UserApp.getInstance().getPhoneNum()!=null&&UserApp.getInstance().getPhoneNum().length()!=0)){
                    showBindPhoneDialog();
                    return;
                }
                openGiftFromUrl();
            }

        }
    }

    /**
     * Offers two choices: bind a phone number, or log out through logout().
     */
    private void showBindPhoneDialog() {
        UserApp.createAlertBuilder(this).setTitle("提示").setMessage("您还未绑定手机号码，请先绑定手机号码")
                .setPositiveButton("绑定手机", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //绑定手机号
                        UserApp.gotoUrlWithContext(MainActivity.this, "act://bindPhone/");
                    }
                }
                ).setNegativeButton("注销",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0,
                                        int arg1) {
                        logout(MainActivity.this,"app://logout/");
                    }
                }).create().show();
    }

    // 打开待领取的礼包链接
    private void openGiftFromUrl() {
        String giftUrl = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("礼包链接"));
        // The entry is cleared before launching, so the gift page opens once rather than on every
        // resume.
        if (giftUrl != null && !giftUrl.equals("")) {
            UserApp.getInstance().getUserInfoMap().put("礼包链接", null);
            Intent intent = new Intent().setClassName(this, "com.lorrazo.sq_coupon.GiftsActivity");
            intent.putExtra("url", giftUrl);
            startActivity(intent);
        }
    }

    /**
     * After logout completes, the callback stamps MYINFO_UPDATE with the current time, resets and
     * saves user data, and reports the result for the logout URL. If LrMeActivity is on top, it
     * also refreshes that screen's user info.
     */
    private void logout(final Activity act, final String url) {
        LogoutHelper.start(act, false, new LogoutHelper.LogoutCallback() {
            @Override
            public void afterLogout() {
                //更新个人信息时间戳
                UserApp.getInstance().setCityInfo("MYINFO_UPDATE", Long.valueOf(System.currentTimeMillis()));
                UserApp.getInstance().resetUserDefaults();
                UserApp.getInstance().saveUserInfo();
                UserApp.showShortToast("注销成功!");
                AppUrlManager.returnURLResultData(act, null, url, "app://logout/", "1");
                //如果已经在 LrMeActivity当中，刷新用户信息
                if (ActivityStack.getInstance().getTopActivity() instanceof LrMeActivity){
                    ((LrMeActivity)ActivityStack.getInstance().getTopActivity()).refreshUserInfo();
                }
            }
        });
    }

    @Override
    protected void onPause()  {
        PageTrackHelper.onPagePause(this);
        super.onPause();
        // Pairs with start() in onResume, so shakes are not handled while the activity is paused.
        shakeListener.stop();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down sends the whole task to the background instead of finishing, which
        // keeps the main screen alive.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (event.getAction()==KeyEvent.ACTION_DOWN){
                moveTaskToBack(true);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs only when onResume finds the Weixin secret missing. On result code "0" both values are
     * decoded with Codec and stored in city info; any other code stores nothing. Errors are shown
     * in a dialog.
     */
    private void loadWeixinShareConfig() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        loader.custDataUrl = UserApp.getServerUrl() + "ct/cv.nx?&isWM=1&cvId=11312&itemId=1";
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(MainActivity.this, "错误",
                        errMsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if ("0".equals(dataLoader.resultCode)) {
                    UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_SECRET_WEIXIN",
                            Codec.decodeString(DataUtils.toStr(dataLoader.dataMap.get("WXSEC"))));
                    UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_ID_WEIXIN",
                            Codec.decodeString(DataUtils.toStr(dataLoader.dataMap.get("WXID"))));
                }
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.showProgress = false;
        loader.loadData();
    }

    /**
     * Same flow as loadWeixinShareConfig, but for the QQ id and key; triggered when SHARE_ID_QQ is
     * missing.
     */
    private void loadQqShareConfig() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        loader.custDataUrl = UserApp.getServerUrl() + "ct/cv.nx?&isWM=1&cvId=11841&itemId=1";
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(MainActivity.this, "错误",
                        errMsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("0".equals(loader.resultCode)) {
                    UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_ID_QQ",
                            Codec.decodeString(DataUtils.toStr(loader.dataMap.get("QQID"))));
                    UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_KEY_QQ",
                            Codec.decodeString(DataUtils.toStr(loader.dataMap.get("QQKEY"))));
                }
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.showProgress = false;
        loader.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnIntent);
        // Every result is first forwarded to UserApp's dispatcher, including cancelled ones. The
        // local handling below runs only for RESULT_OK.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, imageReturnIntent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 1 is the community chooser started from the location header.
                case 1:

                    Map<String, String> org = OrgStore.getOrgInfo(this);
                    if(org==null){
                        locationText.setText("选择社区");
                    }else{
                        currentOrgId= org.get("orgId");
                        locationText.setText(OrgStore.getAnyOrgName(this));
                    }
                    break;
                case 2:         // 扫一扫返回 处理二维码结果
                    handleScanResult(resultCode, imageReturnIntent);
                    break;
            }
        }
    }

    /**
     * 处理二维码扫描结果
     */
    private void handleScanResult(int resultCode, Intent intent) {
        // Only a result_type of 1 with a non-empty result_string is interpreted. Each failure
        // throws CtRuntimeException, and the catch shows its message as a toast.
        try {
            if (intent != null && resultCode == Activity.RESULT_OK) {
                Bundle b = intent.getExtras();
                int iResultKind = 2;
                if (b != null)
                    iResultKind = intent.getIntExtra("result_type", 2);
                else
                    throw new CtRuntimeException("扫描结果不存在");
                if (iResultKind == 1) { // 当返回文本成功才解析数据
                    String sResultString = intent.getStringExtra("result_string");
                    if (sResultString != null && sResultString.length() > 0) {
                        // Codes with this shop prefix go to coupon write-off. All others are
                        // parsed as URL parameters tp, title and id.
                        if (sResultString.startsWith("https://app.community.example/ihsshop")) {
                            confirmWriteOff(sResultString);
                        }else {
                            Map<String, Object> params = NetUtil.parseUrlParams(sResultString);
                            if (params != null) {
                                // Concatenating with "" turns a missing value into the text
                                // "null". A code without tp therefore falls through to the
                                // unrecognized-code error.
                                String type = params.get("tp") + "";
                                String title = params.get("title") + "";
                                String id = params.get("id") + "";
                                // 如果为活动类
                                if ("huodong".equals(type)) {
                                    Intent huodongIntent = new Intent().setClassName(this, "com.lorrazo.sq_events.SqEventInfoActivity");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("itemId", id);
                                    bundle.putString("title", title);
                                    huodongIntent.putExtras(bundle);
                                    startActivity(huodongIntent);
                                } else if ("friend".equals(type)) {
                                    UserApp.gotoUrlWithContext(this, "act://com.lorrazo.sq_message.contacts.ContactInfoActivity/?id=" + id);
                                } else if ("coupon".equals(type)) {
                                    showCouponDialog(id);
                                }else if ("groupCoupon".equals(type)) {
                                    showGroupCouponDialog(id);
                                }else if ("product".equals(type)){
                                    openSweepOrderDetail(id);
                                } else {
                                    throw new CtRuntimeException("无法识别的二维码");
                                }
                            } else {
                                throw new CtRuntimeException("无法识别的二维码");
                            }
                        }
                        return;
                    } else
                        throw new CtRuntimeException("无法识别的二维码");
                } else
                    throw new CtRuntimeException("扫描结果不存在");
            } else
                UserApp.showShortToast(this, "扫描结果不存在");
        } catch (Exception ex) {
            UserApp.showShortToast(ex.getMessage());
        }
    }

    /**
     * 查询卡券信息并确认核销
     */
    public void confirmWriteOff(final String couponCode) {
        // First of two requests: it asks the server about the code. When the result code converts
        // to 0 and data is present, it shows a confirm dialog whose button calls writeOffCoupon
        // with the same code; other results show nothing.
        CtUrlDataLoader couponDataLoader = new CtUrlDataLoader();
        couponDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String s) {
                UserApp.showShortToast(s);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("取消操作");
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (DataUtils.toInt(dataLoader.resultCode) == 0) {
                    if (dataLoader.dataMap != null) {
                        AlertDialog dialog = UserApp.createAlertBuilder(MainActivity.this).setTitle("核销卡券")
                                .setMessage("是否核销(" + dataLoader.dataMap.get("MSG") + ")")
                                .setPositiveButton("核销", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        writeOffCoupon(couponCode);     //执行核销操作
                                    }
                                }).setNegativeButton("取消", null).create();
                        UserApp.showDialog(dialog);
                    }
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        couponDataLoader.showProgress = true;
        // The code is URL-encoded because it is itself a URL carrying its own query characters.
        couponDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711610&itemId=1&addparam_codevalue=" + NetUtil.urlEncode(couponCode);
        couponDataLoader.cacheExpireTm = 0;
        couponDataLoader.init(this, 1);
        couponDataLoader.loadData();
    }

    /**
     * 核销卡券
     */
    public void writeOffCoupon(String couponCode) {
        // Performs the actual write-off. On result code 0 with data, it shows the server's MSG as
        // a toast.
        CtUrlDataLoader couponDataLoader = new CtUrlDataLoader();
        couponDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String s) {
                UserApp.showShortToast(s);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("取消操作");
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (DataUtils.toInt(loader.resultCode) == 0) {
                    if (loader.dataMap != null) {
                        UserApp.showShortToast(DataUtils.toStr(loader.dataMap.get("MSG")));
                    }
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        couponDataLoader.showProgress = true;
        couponDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711609&itemId=1&addparam_codevalue=" + NetUtil.urlEncode(couponCode);
        couponDataLoader.cacheExpireTm = 0;
        couponDataLoader.init(this, 1);
        couponDataLoader.loadData();
    }

    /**
     * 获取扫描取得的优惠券详情数据
     */
    public void showCouponDialog(final String receiveId) {
        // Loads details for the scanned id and shows them in a CouponUseDialog that keeps the id.
        // Unlike the write-off path, it checks only that data is present, not the result code.
        CtUrlDataLoader couponDataLoader = new CtUrlDataLoader();
        couponDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String s) {
                UserApp.showShortToast(s);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("取消操作");
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataLoader.dataMap != null) {
                    CouponUseDialog couponDialog = new CouponUseDialog(MainActivity.this, R.style.Comm_Dialog_Theme);
                    couponDialog.setCouponData(dataLoader.dataMap);
                    couponDialog.setReceiveId(receiveId);
                    couponDialog.setCanceledOnTouchOutside(false);
                    UserApp.showDialog(couponDialog);
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        couponDataLoader.showProgress = true;
        couponDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=13021&itemId=1&receiveId=" + receiveId;
        couponDataLoader.cacheExpireTm = 0;
        couponDataLoader.init(this, 1);
        couponDataLoader.loadData();
    }

    /**
     * 获取扫描取得的拼团优惠券详情数据
     */
    public void showGroupCouponDialog(final String receiveId) {
        // Same flow as showCouponDialog, using a different data view and a GroupCouponInfoDialog.
        CtUrlDataLoader couponDataLoader = new CtUrlDataLoader();
        couponDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String s) {
                UserApp.showShortToast(s);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("取消操作");
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (dataLoader.dataMap != null) {
                    GroupCouponInfoDialog groupDialog = new GroupCouponInfoDialog(MainActivity.this, R.style.Comm_Dialog_Theme);
                    groupDialog.setCouponData(dataLoader.dataMap);
                    groupDialog.setReceiveId(receiveId);
                    groupDialog.setCanceledOnTouchOutside(false);
                    UserApp.showDialog(groupDialog);
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        couponDataLoader.showProgress = true;
        couponDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=13263&itemId=1&receiveId=" + receiveId;
        couponDataLoader.cacheExpireTm = 0;
        couponDataLoader.init(this, 1);
        couponDataLoader.loadData();
    }
    /**
     * 打开扫码订单详情页面
     */
    public void openSweepOrderDetail(String itemId){
        // Opens the order detail screen for the scanned product id.
        UserApp.gotoUrlWithContext(this, "act://com.lorrazo.sq_order.SweepOrderDetailActivity/?itemId=" + itemId);
    }

    /**
     * 接收分享礼包
     */
    public void receiveShareCoupon(String readCode, String type, String resId){
        // Claims a share coupon for the current user without showing progress. Errors and cancels
        // are ignored, and only a "0" result code produces a toast. handleIntent passes shareNo as
        // readCode.
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataError(String s) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("0".equals(DataUtils.toStr(loader.resultCode))){
                    UserApp.showShortToast("获得优惠券");
                }
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = false;
        loader.needVerifyCode= true;
        loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=710788&itemId=1"+
                "&addparam_shareNo="+readCode +"&addparam_type="+type+"&addparam_resId="+resId
                +"&addparam_userId="+UserApp.getInstance().getUserId();
        loader.cacheExpireTm=0;
        loader.init(this, 1);
        loader.loadData();
    }

    private void refreshUnreadBadges(){
        // Both badges and the launcher count are cleared first, so a logged-out user ends up with
        // none.
        if (isFinishing()||notifyBadge==null||notifyBadgeTab5==null) {
            return;
        }
        notifyBadge.setVisibility(View.GONE);
        notifyBadge.setText("");

        notifyBadgeTab5.setVisibility(View.GONE);
        notifyBadgeTab5.setText("");
        ShortcutBadger.removeCount(this);
        if(!UserApp.getInstance().isLoggedIn())
            return;

        // Counts come from a preferences file named per user id, so switching users reads a
        // different set.
        SharedPreferences prefs = this.getSharedPreferences(
                "NettedUnreadMsg_" + UserApp.getInstance().getUserId(), MODE_PRIVATE);

        // Example: 2 system and 3 chat messages, 1 alarm and 0 life-circle items give messageCount
        // 5. The header badge shows, the tab-5 badge stays hidden, and the launcher count is 6.
        // Alarm counts only affect the launcher count.
        int messageCount = prefs.getInt("SYSMSGCOUNTMUN", 0) + prefs.getInt("CHATCOUNTMUN", 0);
        int noticeCount = prefs.getInt("ALARMCOUNTMUN", 0);
        int lifeCircleCount = prefs.getInt("LIFECIRCLECOUNT", 0);
        if(messageCount>0)
            notifyBadge.setVisibility(View.VISIBLE);
        if(lifeCircleCount>0)
            notifyBadgeTab5.setVisibility(View.VISIBLE);

        ShortcutBadger.applyCount(this,  messageCount+ noticeCount+lifeCircleCount);
    }

    // 动态申请权限
    public void requestAppPermissions() {
        // Runtime checks apply only from Android M; on earlier versions permissions are granted at
        // install.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage read and write are tested together. If either is missing, both are requested
            // along with INTERNET.
            boolean hasPermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (hasPermission)
                hasPermission = (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            List<String> missing = new ArrayList<String>();
            if (!hasPermission) {
                missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                missing.add(Manifest.permission.INTERNET);
            }

            hasPermission = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission)
                missing.add(Manifest.permission.CAMERA);

            hasPermission = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission)
                missing.add(Manifest.permission.ACCESS_FINE_LOCATION);

            hasPermission = (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission)
                missing.add(Manifest.permission.RECORD_AUDIO);

            // All missing permissions go into one request with code 102, and nothing is requested
            // when the list is empty.
            if (!missing.isEmpty())
                requestPermissions(missing.toArray(new String[missing.size()]), 102);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(int iResult : grantResults)
            ;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // 不保存状态
    }

    /**
     * Initialized with the object, so it exists before onCreate passes it to createCtTagUI and
     * before the popup is built. It forwards every command to handleUrlCommand.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity context, View view, String command) {
            return handleUrlCommand(view, command);
        }
    };
}
