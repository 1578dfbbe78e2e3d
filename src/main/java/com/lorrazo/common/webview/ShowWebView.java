package com.lorrazo.common.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the web page of extra "url" in a WebView, with extra "title" as the window title. */
public class ShowWebView extends Activity {
	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		String title = getIntent().getStringExtra("title");
		if (title != null)
			setTitle(title);
		String url = getIntent().getStringExtra("url");
		if (url != null)
			webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
