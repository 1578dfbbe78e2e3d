/*
 * Opens the page named by the url extra inside an in-app web view, after passing it through
 * NetUtil.resolveUrl.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_events.R;

/** A gift pack (礼包) page: the extra "url" shown in a web view. */
public class GiftsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gifts);
        CtActEnvHelper.createCtTagUI(this, null, null);
        CtActEnvHelper.setViewValue(this, "middle_title", "礼包");
        WebView web = (WebView) findViewById(R.id.wv_gifts);
        // A plain WebViewClient keeps link loads inside this web view instead of handing them to a
        // browser.
        web.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without the extra, the web view stays blank.
        if (url != null) web.loadUrl(NetUtil.resolveUrl(url, this));
    }
}
