package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.SqWebFragment;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.WebCookieHelper;
import com.lorrazo.sq_life.R;

import java.util.HashMap;
import java.util.Map;

public class SqGjCommitteeActivity extends CtFragmentActivity implements SqWebFragment.PageListener {
    private SqWebFragment webFragment;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_committee);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this,"middle_title","居委会");
        // Must be set before initWebFragment hands the extras to the fragment, and is also the
        // base that onPageFinished2 compares pages against.
        getIntent().putExtra("url", "http://committee.example/");

        initWebFragment();
    }

    private void initWebFragment() {
        // The null guard means the fragment is created and added only once.
        if (webFragment == null) {
            webFragment = new SqWebFragment();
            webFragment.setArguments(getIntent().getExtras());
            webFragment.setPageListener(this);
            addFragment(R.id.layout_frg_content, webFragment, "frg_webview");
            webFragment.onUrlExecEvent = urlExecListener;
        }
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };

    private boolean handleUrl(View v, String url){
        if(url.startsWith("cmd://return/")){
            // handleBack returning true means the fragment went back itself; the activity finishes
            // only when it returns false or there is no fragment.
            if(webFragment == null || !webFragment.handleBack()){
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (webFragment != null) {
            if (webFragment.handleBack()) return;
        }
        super.onBackPressed();
    }

    @Override
    public void onPageFinished2(WebView webView, String url) {
        // Pages that aren't the app's own get no identity data.
        if (!WebCookieHelper.isOwnPage(url, getIntent().getStringExtra("url"))) return;
        Map<String,Object> identity = new HashMap<>();
        // "token" and "access_token" both take the stored WISQTOKEN value.
        identity.put("token",DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("WISQTOKEN")));
        identity.put("appType","android");
        identity.put("access_expires",21600);
        identity.put("refresh_expires",5184000);
        identity.put("refresh_token",DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("WISQREFRESHTOKEN")));
        identity.put("access_token",DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("WISQTOKEN")));
        identity.put("open_id",DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("WISQOPENID")));
        identity.put("union_id",DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ASQUNIONID")));
        identity.put("uid","");
        identity.put("community_id",OrgStore.getCurSqId());

        // Role is 3 for a secretary, 2 for secretary staff and 0 otherwise. Secretary is checked
        // first, so a user who is both gets 3.
        identity.put("role", AdminRoleManager.getInstance().isSecretary() ? 3 :
        AdminRoleManager.getInstance().isSecretaryStaff() ? 2 : 0);

        String identityInfo = DataUtils.toJson(identity);
        // The JSON is placed inside single quotes as the argument of a javascript: URL run in the
        // fragment's web view.
        webFragment.webView.loadUrl("javascript:getBaUserIdentity('" + identityInfo + "')");

    }

    /**
     * Share-state changes are ignored on this screen.
     */
    @Override
    public void onSharePossibilityChanged(boolean b) {

    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }
}
