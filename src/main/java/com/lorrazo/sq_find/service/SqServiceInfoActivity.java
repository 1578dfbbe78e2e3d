package com.lorrazo.sq_find.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.share.model.ShareConstants;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_events.MsgViewDataLoader;
import com.lorrazo.sq_events.SignedMemberAdapter;
import com.lorrazo.sq_events.SqEventMemberListActivity;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_find.R;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqServiceInfoActivity extends CtFragmentActivity {
    /**
     * Inflated in initViews and added as the list header in initEventList; its tag holds the most
     * recently shown detail map.
     */
    protected View headerView;
    /**
     * Snapshot of the app-wide "WXBBS" data counter; initEventList compares it on later resumes to
     * decide whether to reload the detail.
     */
    private int wxbbsVersion;

    private SqEventsListFragment listFragment;
    private MsgViewDataLoader detailLoader;

    private ImageView shareIcon;
    private TextView groupText;
    private TextView collectText;
    private TextView signUpText;

    /**
     * Replaced on each showDetail; the first entry's "ID" builds both the share image URL and the
     * banner image URL.
     */
    private List<Map<String, Object>> attachments;
    /**
     * Null until the first detail load; canEdit and the modify command read it, so neither works
     * before showDetail has run.
     */
    private Map<String, Object> detailData;

    private LinearLayout moreNumLayout;
    private RelativeLayout signInfoLayout;
    private NoScrollGridView signedMemberGrid;
    private TextView signedNumText;
    private Button modifyButton;
    private Button deleteButton;

    /**
     * Set by the first initEventList call so the fragment wiring and header attachment happen only
     * once.
     */
    protected boolean initialized = false;
    protected int itemId = 0;
    /**
     * Both come from the detail map ("群组会话编号" and "ID") and stay empty strings until showDetail
     * runs; joinGroupRecord, leaveGroupRecord and deleteActivity read them at call time.
     */
    private String groupSessionId = "";
    private String recordId = "";
    /**
     * A single list that is cleared and refilled by showMembers; the click listeners read it when
     * clicked, so they see the latest contents.
     */
    private List<Map<String, Object>> memberItems = new ArrayList<Map<String, Object>>();
    /**
     * Seeded from the detail map, then moved by one locally after a sign-up or cancel when canEdit
     * is true, so the count text changes without reloading the detail.
     */
    private int signUpCount = 0; // 报名人数
    /**
     * Compared in canEdit against "province", "city", "area" and "unknown"; if the extra is absent
     * it is null, and those equals checks then return false, so null counts as none of these
     * values.
     */
    private String jurisdiction = "";
    /**
     * When true, canEdit returns false no matter what role the user has.
     */
    private boolean noShow = false;
    private int authorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_serviceinfo);
        // Taken before the first resume, so a counter change between creation and a later resume
        // makes initEventList reload the detail.
        wxbbsVersion = UserApp.getInstance().getDataUpdateCounter("WXBBS");
        initViews();
    }

    protected void initViews() {
        // The extra arrives as a string and is converted with DataUtils.toInt; the resulting int
        // is used in hit posts, status checks and the share URL.
        itemId = DataUtils.toInt(getIntent().getStringExtra("itemId"));
        jurisdiction = getIntent().getStringExtra("jurisdiction");
        // Boolean.valueOf is true only for "true" (ignoring case); a missing extra is read as
        // "false".
        noShow = Boolean.valueOf(getIntent().hasExtra("noshow")?getIntent().getStringExtra("noshow"):"false");
        // Inflated with no parent because initEventList attaches it later as a list header, so the
        // lookups below must go through headerView and not the activity.
        headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_serviceinfo_lvheader, null);
        moreNumLayout = (LinearLayout) headerView.findViewById(R.id.ll_moreNum);
        signInfoLayout = (RelativeLayout) headerView.findViewById(R.id.rlt_signinfo);
        signedMemberGrid = (NoScrollGridView) headerView.findViewById(R.id.lv_signed_member);
        signedNumText = (TextView) headerView.findViewById(R.id.signedNum);
        modifyButton = (Button)headerView.findViewById(R.id.btn_modify);
        deleteButton = (Button)headerView.findViewById(R.id.btn_delete);

        // These four views belong to the activity layout itself, not to the header.
        shareIcon = (ImageView) findViewById(R.id.share);
        groupText = (TextView) findViewById(R.id.group);
        collectText = (TextView) findViewById(R.id.rd_collect);
        signUpText = (TextView) findViewById(R.id.signUp);
        // Passes urlExecEvent so commands raised from the activity's own tagged views reach
        // handleCmdUrl; showDetail does the same for the header.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
    }

    /**
     * Shared by the activity views, the header and the list fragment; its return value is
     * handleCmdUrl's, where true means the command was consumed.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity viewActivity, View v, String ext) {
            return handleCmdUrl(v, ext);
        }
    };

    /**
     * Matches each command by its prefix, so anything after the slash is ignored, and returns
     * false for any other URL, leaving it to the caller.
     */
    public boolean handleCmdUrl(View v, String ext) {
        if (ext.startsWith("cmd://refreshPgList/")) {
            UserApp.showShortToast("刷新");
            return true;
        }
        // A logged-out user is sent to the login command instead; nothing here repeats the action
        // after login.
        if (ext.startsWith("cmd://wx_hit_fav/")) {
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                // Hit codes used in this activity: 2 favorite, -2 unfavorite, 6 sign up, -6 cancel
                // sign-up, and 4 in logView for a view.
                sendHitAction(2, "收藏");
            }
            return true;
        }
        if (ext.startsWith("cmd://wx_hit_unfav/")) {
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                sendHitAction(-2, "取消收藏");
            }
            return true;
        }
        if (ext.startsWith("cmd://wx_hit_signup/")) {
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                // Sign-up and cancel post only after the positive button is pressed; the null
                // negative listener just lets the dialog close.
                UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示").setMessage("您确定报名参加此志愿服务！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendHitAction(6, "报名");
                            }
                        }).setNegativeButton("取消", null).create());
            }
            return true;
        }
        if (ext.startsWith("cmd://wx_hit_unsignup/")) {
            if(!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
            } else {
                UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("提示").setMessage("您确定取消此次报名！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              sendHitAction(-6, "取消报名");
                            }
                        }).setNegativeButton("取消", null).create());
            }
            return true;
        }
        if (ext.startsWith("cmd://hd_delete/")) {
            // Delete does not check login; it relies on showDetail showing the delete button only
            // to users for whom canEdit is true. recordId is read when the user confirms.
            UserApp.showDialog(UserApp.createAlertBuilder(this).setTitle("删除").setMessage("是否删除该志愿活动？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           deleteActivity(recordId);
                        }
                    }).setNegativeButton("否", null).create());
            return true;
        }
        if (ext.startsWith("cmd://hd_modify/")) {
            // Ignored until the detail is loaded. A HashMap copy is passed because putSerializable
            // needs a Serializable, and detailData is only declared as a Map.
            if(null != detailData) {
                Intent intent = new Intent(SqServiceInfoActivity.this,SqModifyServiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("jurisdiction", jurisdiction);
                bundle.putSerializable("dataMap", new HashMap<String,Object>(detailData));
                intent.putExtras(bundle);
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Posts a hit for this item and, on success, updates the matching view. For a sign-up by an
     * editor, a count of 5 from the detail becomes 6 and the member grid is reloaded. The user
     * then joins the group chat, and the button switches to cancel. A cancel runs the reverse
     * path.
     */
    private void sendHitAction(final int hitType, final String hitTypeName) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataError(String message) {
                // Server errors appear in a dialog titled with the action name, for example "报名".
                UserApp.showDialogMessage(SqServiceInfoActivity.this, hitTypeName, message);
            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                if(hitType == 2) {
                    UserApp.showShortToast("收藏成功");
                    showCollected();
                } else if(hitType == -2) {
                    UserApp.showShortToast("取消成功");
                    showUncollected();
                } else if(hitType == 6) {
                    UserApp.showShortToast("报名成功");
                    // Only editors see the member section, so the local count and member list are
                    // adjusted only for them; canEdit reads detailData, so this path expects a
                    // loaded detail.
                    if (canEdit()) {
                        signUpCount++;
                        loadMembers(DataUtils.toInt(recordId));
                    }
                    joinGroupRecord();
                    // Setting the cancel text also opens the group chat, because the groupText
                    // click handler checks for that exact text.
                    showCancelSignUpButton();
                } else if(hitType == -6) {
                    UserApp.showShortToast("取消成功");
                    if (canEdit()) {
                        signUpCount--;
                        loadMembers(DataUtils.toInt(recordId));
                    }
                    leaveGroupRecord();
                    showSignUpButton();
                }
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast(hitTypeName + "操作中止");
            }
        });
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> extraParams = new HashMap<String, Object>();
        extraParams.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        // Device and app info are each joined with "::" into one parameter; logView builds the
        // same two values.
        extraParams.put("devInfo", UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getOsVersion());
        extraParams.put("appInfo", UserApp.getAppName() + "::" + UserApp.getAppVersion() + "::" + UserApp.getAppVersionCode());
        extraParams.put("itemId", itemId);
        extraParams.put("hitType", hitType);
        extraParams.put("hitTypeName", hitTypeName);
        // The current time in milliseconds, so no two posts share the same parameter set.
        extraParams.put("tk", Long.toString(System.currentTimeMillis()));
        dataLoader.postParams = extraParams;
        dataLoader.showProgress = false;
        dataLoader.init(SqServiceInfoActivity.this, 1);
        dataLoader.loadData();
    }

    protected void showSignUpButton() {
        // The tag is the command handleCmdUrl receives on the next tap; the text also gates chat
        // access in showDetail, so both must change together.
        signUpText.setBackgroundColor(getResources().getColor(R.color.lr_red));
        signUpText.setText("立即报名");
        signUpText.setTag("cmd://wx_hit_signup/");
    }

    protected void showCancelSignUpButton() {
        signUpText.setBackgroundColor(getResources().getColor(R.color.lr_red));
        signUpText.setText("取消报名");
        signUpText.setTag("cmd://wx_hit_unsignup/");
    }

    public void showCollected() {
        Drawable drawable = getResources().getDrawable(R.drawable.sq_collected);
        // setCompoundDrawables uses the drawable's existing bounds, unlike the WithIntrinsicBounds
        // variant, so the bounds must be set first or the icon has no size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        collectText.setCompoundDrawables(null, drawable, null, null);
        // After a successful favorite the tag becomes the unfavorite command, so the next tap
        // undoes it.
        collectText.setTag("cmd://wx_hit_unfav/");
    }

    public void showUncollected() {
        Drawable drawable = getResources().getDrawable(R.drawable.sq_uncollect);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        collectText.setCompoundDrawables(null, drawable, null, null);
        collectText.setTag("cmd://wx_hit_fav/");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also forwards every result to UserApp's dispatcher with this activity.
        UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        // Runs on every resume: the first call sets up the list and loads the detail, and later
        // calls reload only when the data counter has changed.
        initEventList();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    /**
     * The first call attaches the header, the refresh callback and the command handler to the list
     * fragment, then loads the detail. Later calls reload only when the WXBBS data version differs
     * from the one last seen.
     */
    private void initEventList() {
        if (initialized) {
            int newVersion = UserApp.getInstance().getDataUpdateCounter("WXBBS");
            if (wxbbsVersion != newVersion) {
                wxbbsVersion = newVersion;
                // Passes 30000 ms to UserApp.setCheckDelay before reloading.
                UserApp.getInstance().setCheckDelay(30000L);
                loadDetail(true);
            }
            return;
        }
        initialized = true;
        // The fragment is looked up on the first resume; its refresh callback reloads the detail
        // rather than a page of the list.
        listFragment = (SqEventsListFragment) findFragment(R.id.frg_wxreplylist);
        listFragment.setRefreshCallback(new SqEventsListFragment.RefreshCallback() {
            @Override
            public void onRefresh() {
                loadDetail(true);
            }
        });
        // Sets "type=1" as the fragment's extra list parameters.
        listFragment.setExtraParams("type=1");
        // Safe only once per fragment, which the initialized flag ensures; a second call would add
        // a duplicate header.
        listFragment.refreshLayout.addHeaderView(headerView);
        // Paging by pull-up is disabled, so only pull-to-refresh remains.
        listFragment.refreshLayout.setPullLoadEnable(false);
        // Rows in the fragment send their command URLs to the same handler as the header.
        listFragment.urlExecEvent = urlExecEvent;
        loadDetail(false);
    }

    /**
     * Reuses one MsgViewDataLoader and resets its parameters and callback on every call, so the
     * newest callback replaces the previous one. refresh chooses refreshData over loadData.
     */
    private void loadDetail(boolean refresh) {
        if (detailLoader == null)
            detailLoader = new MsgViewDataLoader();
        // The item ID is sent as a string in an immutable single-entry map.
        detailLoader.initLoaderParams(this, java.util.Collections.singletonMap("itemId", "" + itemId));
        CtDataLoader.OnCtDataEvent dataEvent = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void onDataError(String error) {
                UserApp.showShortToast("操作出错：" + error);
            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                // markDataLoaded is called before showDetail rebuilds the header from the loader's
                // dataMap.
                UserApp.getInstance().markDataLoaded();
                showDetail(true, ctDataLoader.dataMap);
            }

            @Override
            public void afterFetchData() {
            }
        };
        detailLoader.setCtDataEvt(dataEvent);
        if (refresh) {
            detailLoader.refreshData();
        } else {
            detailLoader.loadData();
        }
    }

    protected void showDetail(boolean reset, final Map<String, Object> data) {
        // The fields are stored first because canEdit reads detailData, and later commands read
        // recordId and groupSessionId.
        detailData = data;
        headerView.setTag(data);
        // Binds the header's tagged views to this map and routes their commands to urlExecEvent.
        CtActEnvHelper.createCtTagUIEx(this, headerView, data, urlExecEvent);
        signUpCount = DataUtils.toInt(data.get("报名人数"));
        groupSessionId = DataUtils.toStr(data.get("群组会话编号"));
        recordId = DataUtils.toStr(data.get("ID"));
        authorId = DataUtils.toInt(data.get("作者编号"));

        // The special package hides both edit buttons and skips loading members, whatever canEdit
        // would return.
        if(AppPackageChecker.isSpecialPackage()) {
                deleteButton.setVisibility(View.GONE);
                modifyButton.setVisibility(View.GONE);
        } else {
            if(canEdit()) {
                deleteButton.setVisibility(View.VISIBLE);
                modifyButton.setVisibility(View.VISIBLE);
                // Members load only for editors, so non-editors never see the sign-up section
                // filled in.
                loadMembers(DataUtils.toInt(data.get("ID")));
            } else {
                deleteButton.setVisibility(View.GONE);
                modifyButton.setVisibility(View.GONE);
            }
        }

        // Reads the attachment list under the "附件信息" key; it may be empty, and both checks below
        // guard on its size.
        attachments = DataUtils.getMapList(data, null, "附件信息", "附件信息");
        final ImageView plazapicView = (ImageView) headerView.findViewById(R.id.plazapic);
        // A new listener replaces the old one on each load and captures this data map; sizeType=1
        // is requested for sharing, while the banner uses sizeType=3.
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareContent shareContent = new ShareContent();
                if(attachments.size() != 0) {
                    shareContent.setImage((Object)(UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + attachments.get(0).get("ID") + "&sizeType=1"));
                } else {
                    shareContent.setImage((Object) ShareConstants.IMAGE_APP_ICON);
                }
                shareContent.setUrl(UserApp.getInstance().getCurrentHostUrl() + "/ct/cv.nx?&m=1&cvId=10581&itemId=" + itemId);
                shareContent.setTitle(getIntent().getStringExtra("title"));
                shareContent.setItemId("" + itemId);
                // Concatenating with "" turns a missing "内容" value into the text "null".
                String shareText = data.get("内容") + "";
                ShareHelper.share(SqServiceInfoActivity.this, "share", "分享", shareText, shareContent);
            }
        });
        // Chat opens only when the sign-up view shows the cancel text, meaning the user is signed
        // up; otherwise a toast asks them to sign up first.
        groupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(signUpText.getText().toString().equals("取消报名")) {
                    if(!UserApp.getInstance().isLoggedIn()) {
                        UserApp.gotoUrlWithContext(SqServiceInfoActivity.this, "cmd://sww/?checkLogin=4");
                    } else {
                        // The title is URI-encoded, groupSessionId is appended as is, and groupId
                        // is left empty.
                        String urlAddr = "act://showChatMsgs/?title=" + android.net.Uri.encode(getIntent().getStringExtra("title")) + "&chatId=" + groupSessionId +"&groupId=";
                        UserApp.gotoUrlWithContext(SqServiceInfoActivity.this, urlAddr);
                    }
                } else {
                    UserApp.showShortToast("您还未报名，报名后才能聊天！");
                }

            }
        });
        if (attachments.size() != 0) {
            // cacheKey carries the current time, so the URL differs on every load, and
            // removeImageCache runs before the image is fetched.
            String imgUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + attachments.get(0).get("ID") + "&sizeType=3&loadingImgRes=otherbg&cacheKey=" + System.currentTimeMillis();
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            plazapicView.getLayoutParams().width = width;
            // The banner fills the screen width at a 2.4:1 ratio; for example, 1080 px wide gives
            // 450 px high.
            plazapicView.getLayoutParams().height = (int)(width/2.4);
            CtWebImageLoader.writeDebugLog = true;
            CtWebImageLoader.removeImageCache(imgUrl);
            CtWebImageLoader.loadImageUrlToView(this, plazapicView, imgUrl);
        }
        // Both status checks run on every detail load and set the favorite and sign-up views'
        // icons, texts and tags from the server.
        checkCollectStatus();
        checkSignUpStatus();
        logView(4, "看过", DataUtils.toInt(data.get("ID")));
    }
    /**
     * 根据用户权限和添加者的角色类型判断是否可以修改
     */
    public boolean canEdit() {
        // Java's && binds tighter than ||, so each line is its own clause. A national admin passes
        // for any jurisdiction except "unknown". A province admin is also refused "province". A
        // city admin is also refused "city". A district admin is also refused "area". For example,
        // a city admin passes for "area" but not for "city".
        boolean currResult = AdminRoleManager.getInstance().isNationAdmin()&&(!"unknown".equals(jurisdiction))
                || AdminRoleManager.getInstance().isProvinceAdmin()&&(!"province".equals(jurisdiction))&&(!"unknown".equals(jurisdiction))
                || AdminRoleManager.getInstance().isCityAdmin()&&(!"province".equals(jurisdiction))&&(!"unknown".equals(jurisdiction))&&(!"city".equals(jurisdiction))
                || AdminRoleManager.getInstance().isDistrictAdmin()&&(!"province".equals(jurisdiction))&&(!"unknown".equals(jurisdiction)&&(!"city".equals(jurisdiction))&&(!"area".equals(jurisdiction)));
        String rolType = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));
        // Also true for the item's author or when ROLETYPE is "150", but false for everyone when
        // noShow is set or "消息内容类型" is "7". detailData must already be set, or detailData.get
        // throws.
        return (DataUtils.toInt(detailData.get("作者编号")) == UserApp.getInstance().getUserId() || currResult || "150".equals(rolType)) && (!noShow && !"7".equals(DataUtils.toStr(detailData.get("消息内容类型"))));
     }

    /**
     * 删除活动
    */
    private void deleteActivity(String recordId) {
        // On success it bumps the user's "PLAZAWXBBS_" data counter, removes the "REFRESH_CUR_ORG"
        // user parameter and closes the screen; on failure the screen stays open.
        CtUrlDataLoader deleteLoader = new CtUrlDataLoader();
        deleteLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                UserApp.showShortToast("活动删除成功");
                UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
                UserParams.removeParams("REFRESH_CUR_ORG");
                finish();
            }

            @Override
            public void onDataError(String message) {
                UserApp.showDialogMessage(SqServiceInfoActivity.this, "活动删除失败", message);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("活动删除失败");
            }

            @Override
            public void afterFetchData() {

            }
        });
        deleteLoader.showProgress = false;
        // The user ID and record ID are concatenated straight into the query string; if recordId
        // is still empty, the DXID parameter is empty.
        deleteLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID=" + UserApp.getInstance().getUserId() + "&addparam_DXID=" + recordId + "&addparam_DXType=3";
        deleteLoader.cacheExpireTm = 0;
        deleteLoader.init(this, 1);
        deleteLoader.loadData();
    }

    /**
     * 加载报名列表数据
     */
    private void loadMembers(int recordId) {
        // Errors and cancels are ignored, so a failed load leaves the member section as it was.
        CtUrlDataLoader memberLoader = new CtUrlDataLoader();
        memberLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String message) {

            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                showMembers(ctDataLoader);
            }

            @Override
            public void onDataCanceled() {

            }
        });
        memberLoader.showProgress = false;
        memberLoader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=11561&addparam_USRID=" + UserApp.getInstance().getUserId() + "&addparam_WXID=" + recordId;
        memberLoader.cacheExpireTm = 0;
        memberLoader.init(this, 1);
        memberLoader.loadData();
    }

    /**
     * 显示报名人数和报名人员
     */
    protected void showMembers(CtDataLoader loader) {
        // Nothing changes unless the response has "colNameList"; the shared list is refilled in
        // place so existing listeners see the new entries.
        if(loader.dataMap!=null&&loader.dataMap.containsKey("colNameList")) {
            memberItems.clear();
            memberItems.addAll(DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList"));
            // An empty list hides the whole sign-up section.
            if (memberItems.size() > 0) {
                signInfoLayout.setVisibility(View.VISIBLE);
                // The count comes from signUpCount, not from the number of members returned.
                signedNumText.setText("已" + signUpCount + "人报名");

                SignedMemberAdapter adapter;
                // With more than six members only the first six appear. For example, nine members
                // show six avatars plus a "more" link that passes all nine, serialized to JSON, in
                // the URL. subList is a view backed by memberItems, not a copy.
                if (memberItems.size() > 6) {
                    adapter = new SignedMemberAdapter(this,memberItems.subList(0,6));
                    moreNumLayout.setVisibility(View.VISIBLE);
                    moreNumLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> rMap = new HashMap<String, Object>();
                            rMap.put("memberItems", memberItems);
                            UserApp.gotoUrlWithContext(SqServiceInfoActivity.this, "act://" + SqEventMemberListActivity.class.getName() + "/?memberItems=" +DataUtils.toJson(rMap));
                        }
                    });
                } else {
                    moreNumLayout.setVisibility(View.GONE);
                    adapter = new SignedMemberAdapter(this, memberItems);
                }
                signedMemberGrid.setAdapter(adapter);
                signedMemberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes memberItems directly; this holds because the grid
                        // shows its first entries in the same order.
                        UserApp.gotoUrlWithContext(SqServiceInfoActivity.this, "act://showUserInfo/?id=" + DataUtils.toStr(memberItems.get(position).get("USERID")));
                    }
                });
            } else
                signInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 检查是否已收藏(hitType=2表示收藏)
     */
    private void checkCollectStatus() {
        CtUrlDataLoader d = new CtUrlDataLoader();
        d.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String message) {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Only a value equal to the string "1" counts as favorited; anything else,
                // including a missing key, shows the unfavorited state. Errors leave the view as
                // it was.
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
        // The same getHit query as the sign-up check, but with hitType=2 for favorites.
        d.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId() + "&itemId=" + itemId + "&hitType=2";
        d.cacheExpireTm = 0;
        d.needVerifyCode = true;
        d.showProgress = false;
        d.init(SqServiceInfoActivity.this, 1);
        d.loadData();
    }


    /**
     * 检查当前用户是否报名
     */
    private void checkSignUpStatus() {
        CtUrlDataLoader d = new CtUrlDataLoader();
        d.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String message) {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Same rule as the favorite check: only "1" means signed up, and any other result
                // shows the sign-up button.
                if ("1".equals(loader.dataMap.get("hitCount"))) {
                    showCancelSignUpButton();
                } else {
                    showSignUpButton();
                }
            }

            @Override
            public void onDataCanceled() {

            }
        });
        // Uses hitType=6, the code sendHitAction posts for a sign-up.
        d.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId() + "&itemId=" + itemId + "&hitType=6";
        d.cacheExpireTm = 0;
        d.needVerifyCode = true;
        d.showProgress = false;
        d.init(SqServiceInfoActivity.this, 1);
        d.loadData();
    }

    /**
     * 报名后加入群组会话
     */
    private void joinGroupRecord() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String s) {

            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        // Uses the groupSessionId from the last detail load; the result is ignored, so a failed
        // join gives no feedback.
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=11681&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId() + "&addparam_groupId=" + groupSessionId;
        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        dataLoader.init(SqServiceInfoActivity.this, 1);
        dataLoader.loadData();
    }

    /**
     * 取消报名后退出群组会话
     */
    private void leaveGroupRecord() {
        CtUrlDataLoader d = new CtUrlDataLoader();
        d.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String s) {

            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        // Mirrors joinGroupRecord with a different cvId; the result is ignored here too.
        d.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=11682&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId() + "&addparam_groupId=" + groupSessionId;
        d.cacheExpireTm = 0;
        d.needVerifyCode = true;
        d.showProgress = false;
        d.init(SqServiceInfoActivity.this, 1);
        d.loadData();
    }

    /**
     * 记录Hit日志(hitType=4表示看过)
     */
    private void logView(int hitType, final String hitTypeName, int markId) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String s) {

            }

            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {

            }

            @Override
            public void onDataCanceled() {

            }
        });
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> extraParams = new HashMap<String, Object>();
        extraParams.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
        extraParams.put("devInfo", UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getOsVersion());
        extraParams.put("appInfo", UserApp.getAppName() + "::" + UserApp.getAppVersion() + "::" + UserApp.getAppVersionCode());
        extraParams.put("itemId", markId);
        extraParams.put("hitType", hitType);
        extraParams.put("hitTypeName", hitTypeName);
        extraParams.put("tk", Long.toString(System.currentTimeMillis()));
        dataLoader.postParams = extraParams;
        dataLoader.cacheExpireTm = 0;
        dataLoader.needVerifyCode = true;
        dataLoader.showProgress = false;
        dataLoader.init(SqServiceInfoActivity.this, 1);
        dataLoader.loadData();
    }

}
