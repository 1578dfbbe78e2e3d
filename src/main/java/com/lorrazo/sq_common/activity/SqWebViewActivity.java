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
 * act://sqweb/ (app://sqweb/): the page of the "url" extra in a SqWebFragment, under the "title"
 * extra (or the page's own title). cmd://return/ and back go back in the page first.
 */
public class SqWebViewActivity extends CtFragmentActivity implements SqWebFragment.PageListener {
    protected SqWebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_webview);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        String title = getIntent().getStringExtra("title");
        if (title != null) CtActEnvHelper.setViewValue(this, "middle_title", title);
        webFragment = new SqWebFragment();
        // Extras are passed as they are, so an intent without extras leaves the fragment with null
        // arguments.
        webFragment.setArguments(getIntent().getExtras());
        webFragment.setPageListener(this);
        webFragment.onUrlExecEvent = urlExecListener;
        addFragment(R.id.layout_frg_content, webFragment, "frg_webview");
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            if (url.startsWith("cmd://return/")) {
                // The screen closes only when handleBack returns false.
                if (!webFragment.handleBack()) finish();
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The null check covers a key event before the fragment exists. When handleBack returns
        // false, the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null && webFragment.handleBack())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageFinished2(WebView view, String url) {
        // The extra is read again on each page finish, so a non-empty title extra always wins. An
        // empty extra "" still lets the page titles through.
        String title = getIntent().getStringExtra("title");
        if ((title == null || title.length() == 0) && view.getTitle() != null)
            CtActEnvHelper.setViewValue(this, "middle_title", view.getTitle());
    }

    @Override
    public void onSharePossibilityChanged(boolean enabled) {
    }
}
