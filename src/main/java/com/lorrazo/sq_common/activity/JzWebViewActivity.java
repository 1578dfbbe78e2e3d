/*
 * Hosts the page in a SqWebViewFragment inside the ct-tag layout, with one URL handler shared by
 * the layout's tags and the fragment's page links. That handler and the back key both try the
 * page's own history first through goBack, and close the screen only when the page cannot go back.
 * The fragment's ready and error callbacks are accepted and do nothing.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.R;

/**
 * act://jzweb/ (app://jzweb/): the page of the "url" extra in a SqWebViewFragment (its JS
 * interface: login, share, user token), under the "title" extra. cmd://return/ and back go back
 * in the page first.
 */
public class JzWebViewActivity extends CtFragmentActivity implements SqWebViewFragment.SqWebViewCallback {
    protected SqWebViewFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_webview);
        // Runs after setContentView, so the ct views it binds to urlExecListener are those of
        // act_sq_webview, including middle_title used next.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        String title = getIntent().getStringExtra("title");
        if (title != null) CtActEnvHelper.setViewValue(this, "middle_title", title);
        webFragment = new SqWebViewFragment();
        Bundle args = getIntent().getExtras();
        // The intent extras (url, title) become the fragment's arguments. An empty Bundle is given
        // when the intent has none, so the fragment never gets null arguments.
        webFragment.setArguments(args != null ? args : new Bundle());
        webFragment.setListener(this);
        webFragment.viewUrlEvent = urlExecListener;
        addFragment(R.id.layout_frg_content, webFragment, "frg_webview");
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            if (url.startsWith("cmd://return/")) {
                if (!goBack()) finish();
                return true;
            }
            // Any other URL returns false, so the caller handles it; for page links the web client
            // then opens it through UserApp.gotoUrlWithContext.
            return false;
        }
    };

    private boolean goBack() {
        // webView can still be null before the fragment has created its view; this then returns
        // false, as for a page with no history.
        if (webFragment != null && webFragment.webView != null && webFragment.webView.canGoBack()) {
            webFragment.webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the page went back; otherwise the default handling runs and
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && goBack()) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWebViewReady(WebView view) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onError() {
    }
}
