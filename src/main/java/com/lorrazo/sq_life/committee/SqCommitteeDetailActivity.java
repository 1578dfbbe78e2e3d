/*
 * Shows one appointment sub-item of a committee: it fetches the item's details by the subid extra,
 * fills labels and two tabs, and decides what the bottom button does. The detail request runs
 * first, and its bind step fills detailMap. Only after that, and only for a logged-in user, a
 * second request fetches the user's status, because its URL reads appoint_typeid from detailMap.
 * The status sets state and appointId, which the button reads to open either the apply screen or
 * the existing appointment's screen. Results from those screens reset state and reload everything,
 * and when the data carries tab URLs, bindDetail swaps each tab's text for a web view and replaces
 * the tab listeners set in initViews.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.sq_life.R;

import java.util.Map;

public class SqCommitteeDetailActivity extends Activity {

    private TextView firstTab;
    private TextView secondTab;
    private TextView appointConditionView;
    private TextView appointRequestView;
    private Button appointButton;
    private int committeeId;
    private WebView conditionWebView;
    private WebView requestWebView;
    private View headerView,contentView;
    private int subId; //预约子项id
    /**
     * Holds the itemList map of the last detail response; it stays null until a response with a
     * map itemList arrives, and while it is null the button does nothing for a logged-in user.
     */
    private Map<String,Object> detailMap;
    /**
     * Id of the user's existing appointment, taken from the status response and passed to the
     * appointment screen.
     */
    private int appointId;
    /**
     * Values -1 and 1 both make the button open the apply screen; any other value opens the
     * existing appointment instead.
     */
    private int state = -1; //预约状态
    /**
     * Set when the status request starts so onResume does not start it again; nothing clears it.
     */
    private boolean statusRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_committee_detail);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);


        // Both ids default to 0 when the extras are absent, and subId 0 is still sent in the
        // detail URL.
        subId = getIntent().getIntExtra("subid",0);
        committeeId = getIntent().getIntExtra("committeeid",0);
        CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("subname"));


        // initViews must run before loadDetail, because bindDetail writes to the views and web
        // views found there.
        initViews();

        loadDetail();
    }

    /**
     * Finds the views, wires the default tab and button listeners, and gives both web views one
     * computed height. The default tab listeners toggle between the two text views, and bindDetail
     * may later replace them.
     */
    protected void initViews(){
        firstTab = (TextView) findViewById(R.id.tab1);
        secondTab = (TextView) findViewById(R.id.tab2);
        appointConditionView = (TextView) findViewById(R.id.appoint_condition);
        appointRequestView = (TextView) findViewById(R.id.appoint_request);

        conditionWebView = (WebView) findViewById(R.id.web_appoint_condition);
        requestWebView = (WebView) findViewById(R.id.web_appoint_request);

        appointButton = (Button) findViewById(R.id.btn_appoint);

        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstTab.setSelected(true);
                secondTab.setSelected(false);
                appointConditionView.setVisibility(View.VISIBLE);
                appointRequestView.setVisibility(View.GONE);
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstTab.setSelected(false);
                secondTab.setSelected(true);
                appointConditionView.setVisibility(View.GONE);
                appointRequestView.setVisibility(View.VISIBLE);
                // Only the condition web view is hidden here; the request web view's visibility is
                // left as it is.
                conditionWebView.setVisibility(View.GONE);
            }
        });

        headerView = findViewById(R.id.header);
        contentView = findViewById(R.id.content);

        appointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not logged in, the login command URL is opened instead of any appointment
                // screen, whatever state holds.
                if(!UserApp.getInstance().isLoggedIn()){
                    UserApp.gotoUrlFromContext(SqCommitteeDetailActivity.this, "cmd://sww/?checkLogin=4");
                }else{
                    // Without the detail, appoint_typeid is unknown, so the click is ignored.
                    if(detailMap == null) return;
                    if(state==-1||state==1){ //未预约
                        Intent intent = new Intent(SqCommitteeDetailActivity.this,SqApplyAppointActivity.class);
                        intent.putExtra("appoint_typeid",DataUtils.toInt(detailMap.get("appoint_typeid")));
                        intent.putExtra("committeeid",committeeId);
                        if (getIntent().hasExtra("parentTitle"))
                            intent.putExtra("parentTitle", getIntent().getStringExtra("parentTitle"));
                        // onActivityResult matches request code 1 to mark the item as booked.
                        startActivityForResult(intent,1);
                    }else{ //已预约
                        Intent intent = new Intent(SqCommitteeDetailActivity.this,SqAppointDetailActivity.class);
                        intent.putExtra("appointid", appointId);
                        // onActivityResult matches request code 2 to mark the item as bookable
                        // again.
                        startActivityForResult(intent,2);
                    }
                }
            }
        });

        // Starts with the first tab selected, which the condition web view's onPageFinished checks
        // before showing itself.
        firstTab.setSelected(true);

        // Both web views get the window height minus the header, content and button heights and a
        // further 100. For example, a 1920 window with heights 300, 400 and 120 gives 1920 - 820 -
        // 100 = 1000. The heights come from measureHeight before layout, so they are the views'
        // wanted heights, not their laid-out ones.
        int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
        int headerHeight = (int) measureHeight(headerView,true);
        int contentHeight = (int) measureHeight(contentView, true);
        int buttonHeight = (int) measureHeight(appointButton, true);

        int webViewHeight = windowHeight - (headerHeight + contentHeight + buttonHeight) - 100;
        // The cast requires both web views to sit directly in a LinearLayout.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) conditionWebView.getLayoutParams();
        params1.height = webViewHeight;
        conditionWebView.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) requestWebView.getLayoutParams();
        params2.height = webViewHeight;
        requestWebView.setLayoutParams(params2);
    }

    /**
     * Fetches the detail for subId with a progress indicator and cacheExpireTm 0, then hands the
     * response map to bindDetail. Errors show a dialog and a cancel shows a short toast. onCreate
     * calls it, and so does onActivityResult after either appointment screen returns OK.
     */
    private void loadDetail(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {

                Map<String,Object> map = loader.dataMap;
                bindDetail(map);
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqCommitteeDetailActivity.this,"错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.custDataUrl= UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/detail&subid=" + subId;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Does nothing unless itemList is a map, so a missing or list-shaped itemList leaves the
     * screen and detailMap unchanged. Labels get each value concatenated onto an empty string, so
     * a missing key shows as the text null. Status is requested here on every successful bind, so
     * a reload from onActivityResult fetches it again even though statusRequested is already true.
     */
    protected void bindDetail(Map<String, Object> map) {
        if(map != null && map.get("itemList") != null && map.get("itemList") instanceof Map){
            detailMap = DataUtils.toMap(map.get("itemList"));
            CtActEnvHelper.setViewValue(this, "appoint_user", "" + detailMap.get("appoint_name"));
            CtActEnvHelper.setViewValue(this,"appoint_time",""+detailMap.get("appoint_time"));
            CtActEnvHelper.setViewValue(this,"appoint_place",""+detailMap.get("appoint_place"));
            appointConditionView.setText(Html.fromHtml(""+detailMap.get("appoint_condition")));
            appointRequestView.setText(Html.fromHtml("" + detailMap.get("appoint_required")));

            if(UserApp.getInstance().isLoggedIn()){
                loadStatus();
            }

            // Tab titles change only for non-empty names; otherwise the layout text stays.
            if(detailMap.get("onetablename") != null && !"".equals(DataUtils.toStr(detailMap.get("onetablename")))){
                firstTab.setText(DataUtils.toStr(detailMap.get("onetablename")));
            }

            if(detailMap.get("secondtablename") != null && !"".equals(DataUtils.toStr(detailMap.get("secondtablename")))){
                secondTab.setText(DataUtils.toStr(detailMap.get("secondtablename")));
            }

            // With a first-tab URL, the first tab shows a web page instead of the condition text,
            // and both text views and the request web view are hidden.
            if(detailMap.get("onetableurl") != null && !"".equals(DataUtils.toStr(detailMap.get("onetableurl")))){
                WebSettings webSettings = conditionWebView.getSettings();
                conditionWebView.removeJavascriptInterface("searchBoxJavaBridge_");     // 移除系统注入的 JS 接口
                conditionWebView.removeJavascriptInterface("accessibility");
                conditionWebView.removeJavascriptInterface("accessibilityTraversal");
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(false);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowFileAccess(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                if (Build.VERSION.SDK_INT >= 21) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }
                conditionWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Http and https links load inside the same web view; every URL returns
                        // true, so links with other schemes are neither loaded nor passed on.
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            view.loadUrl(url);
                            return true;
                        }
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        // The first-tab web view is not made visible when loading starts, only
                        // once a page finishes here while the first tab is selected.
                        if (firstTab.isSelected()) {
                            conditionWebView.setVisibility(View.VISIBLE);
                        }
                    }

                    //证书错误时取消加载
                    @Override
                    public void onReceivedSslError(WebView view,
                                                   SslErrorHandler handler, SslError error) {
                        handler.cancel();
                    }
                });

                conditionWebView.loadUrl(DataUtils.toStr(detailMap.get("onetableurl")));
                appointConditionView.setVisibility(View.GONE);
                appointRequestView.setVisibility(View.GONE);
                requestWebView.setVisibility(View.GONE);

                // Replaces the listener from initViews, so the first tab now shows only its web
                // view.
                firstTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firstTab.setSelected(true);
                        secondTab.setSelected(false);
                        appointConditionView.setVisibility(View.GONE);
                        appointRequestView.setVisibility(View.GONE);
                        conditionWebView.setVisibility(View.VISIBLE);
                        requestWebView.setVisibility(View.GONE);
                    }
                });
            }

            // With a second-tab URL, the request tab becomes a web page too. When both URLs are
            // present this block runs last and hides the condition web view; it shows again when
            // its page finishes while the first tab is selected, or on a first-tab click.
            if(detailMap.get("secondtableurl") != null && !"".equals(DataUtils.toStr(detailMap.get("secondtableurl")))){
                WebSettings settings = requestWebView.getSettings();
                requestWebView.removeJavascriptInterface("searchBoxJavaBridge_");     // 移除系统注入的 JS 接口
                requestWebView.removeJavascriptInterface("accessibility");
                requestWebView.removeJavascriptInterface("accessibilityTraversal");
                settings.setJavaScriptEnabled(true);
                // Unlike the first tab, zoom is allowed here.
                settings.setSupportZoom(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setLoadsImagesAutomatically(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                if (Build.VERSION.SDK_INT >= 21) {
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    settings.setMediaPlaybackRequiresUserGesture(false);
                }
                // Only the request web view gets the extra token appended to the default user
                // agent string.
                settings.setUserAgentString(settings.getUserAgentString()+" misqazbrowser");
                requestWebView.loadUrl(DataUtils.toStr(detailMap.get("secondtableurl")));

                // Same link rule and SSL cancel as the condition web view, but onPageFinished does
                // nothing, so only a second-tab click shows this view.
                requestWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            view.loadUrl(url);
                            return true;
                        }
                        return true;
                    }

                    @Override
                    public void onReceivedSslError(WebView view,
                                                   SslErrorHandler handler, SslError error) {
                        handler.cancel();
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }
                });

                appointConditionView.setVisibility(View.GONE);
                appointRequestView.setVisibility(View.GONE);
                conditionWebView.setVisibility(View.GONE);

                // Replaces the initViews listener so the second tab shows only the request web
                // view.
                secondTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        secondTab.setSelected(true);
                        firstTab.setSelected(false);
                        appointConditionView.setVisibility(View.GONE);
                        appointRequestView.setVisibility(View.GONE);
                        conditionWebView.setVisibility(View.GONE);
                        requestWebView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Sets statusRequested, then fetches the user's status for the detail's appointment type.
     * detailMap must be non-null before the call, since the URL reads appoint_typeid from it; both
     * callers ensure this first. The user id and type id are appended as plain query values.
     */
    private void loadStatus(){
        statusRequested = true;
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                Map<String,Object> map = loader.dataMap;
                if(map != null && map.get("itemList") != null && map.get("itemList") instanceof Map){
                    // This local map shadows the detailMap field, which keeps the detail data.
                    Map<String,Object> detailMap = DataUtils.toMap(map.get("itemList"));

                    // Missing values default to state -1 and appointId 0. The label changes only
                    // for -1, 1 and 0; any other state keeps the current label while the click
                    // still opens the appointment screen.
                    state = DataUtils.toInt(detailMap.get("state"),-1);
                    appointId = DataUtils.toInt(detailMap.get("appointid"),0);
                    if(state == -1 || state ==1){ //未预约
                        appointButton.setText("我要预约");
                    }else if(state == 0){ //预约中
                        appointButton.setText("预约中");
                    }
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showDialogMessage(SqCommitteeDetailActivity.this,"错误", errMsg);;
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/userstatus&userId="+UserApp.getInstance().getUserId()+"&appoint_typeid=" +detailMap.get("appoint_typeid") ;
        loader.cacheExpireTm = 0;
        loader.init(this, 1);
        loader.loadData();
    }

    /**
     * Measures the view with both dimensions unspecified and size 0, so the result is the size the
     * view asks for with no limit. Passing true returns the height and false the width, and a null
     * view gives 0. Passing View.MeasureSpec.UNSPECIFIED directly is the same as
     * makeMeasureSpec(0, UNSPECIFIED), because that mode's value is 0.
     */
    public static  int measureHeight(View view, boolean isViewHeight){
        if(view == null){
            return 0;
        }
        if(isViewHeight){
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.UNSPECIFIED);
            return view.getMeasuredHeight();
        }else{
            view.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return view.getMeasuredWidth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK changes anything, so a cancelled screen leaves state and the label as
        // they were. State and label are set at once, then loadDetail refreshes from the server
        // and, for a logged-in user, re-runs loadStatus.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                //返回已预约
                state = 0;
                appointButton.setText("预约中");
                loadDetail();
            }
            if (requestCode == 2) {
                //返回可预约
                state = -1;
                appointButton.setText("我要预约");
                loadDetail();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passed to createCtTagUI in onCreate; every URL from its views goes through handleUrlExec.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View v, String execUrl) {
            return handleUrlExec(v, execUrl);
        }
    };

    /**
     * Returns false for every URL here.
     */
    public boolean handleUrlExec(View v, String execUrl) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(SqCommitteeDetailActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(SqCommitteeDetailActivity.this);
        // Requests status once for a user who logged in after the detail loaded, for example
        // through the login command the button opens; statusRequested stops repeats on later
        // resumes.
        if (!statusRequested && detailMap != null && UserApp.getInstance().isLoggedIn()) {
            loadStatus();
        }
    }
}
