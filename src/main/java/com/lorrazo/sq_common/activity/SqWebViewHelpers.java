package com.lorrazo.sq_common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.WebCookieHelper;

import java.util.Map;

/*
 * SqWebViewFragment's listeners, receivers and runnables (its JS interface's calls come to the
 * UI thread through the runnables).
 */

/** LOGIN_SUCCESS after a page asked for login: the page loads again, now with the user. */
class LoginSuccessReceiver extends BroadcastReceiver {
	private final SqWebViewFragment fragment;

	LoginSuccessReceiver(SqWebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (fragment.webView != null) fragment.webView.reload();
	}
}

/** SHARE_SUCCESS: tells the page that its content was shared (platform extra). */
class ShareSuccessReceiver extends BroadcastReceiver {
	private final SqWebViewFragment fragment;

	ShareSuccessReceiver(SqWebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (fragment.webView != null)
			fragment.webView.loadUrl("javascript:try{share_success('" + DataUtils.toStr(intent.getStringExtra("platform")) + "');}catch(ex){}");
	}
}

/** The page said whether it can be shared: the host hears it is ready (or not). */
class SharePossibilityRunnable implements Runnable {
	private final SqWebViewFragment fragment;
	private final boolean supported;

	SharePossibilityRunnable(SqWebViewFragment.IsqJavascriptInterface js, boolean supported) {
		this.fragment = js.fragment();
		this.supported = supported;
	}

	@Override
	public void run() {
		if (fragment.listener == null) return;
		if (supported) fragment.listener.onReady();
		else fragment.listener.onError();
	}
}

/** The page asks whether sharing is on: answers with what it last said. */
class ShareEnableRunnable implements Runnable {
	private final SqWebViewFragment fragment;

	ShareEnableRunnable(SqWebViewFragment.IsqJavascriptInterface js) {
		this.fragment = js.fragment();
	}

	@Override
	public void run() {
		if (fragment.webView != null)
			fragment.webView.loadUrl("javascript:try{setSharePossibility(" + fragment.sharePossible + ");}catch(ex){}");
	}
}

/** The page's share parameters (JSON: url, img, desc, title): opens the share panel. */
class ShareParamsRunnable implements Runnable {
	private final SqWebViewFragment fragment;
	private final String jsonArg;

	ShareParamsRunnable(SqWebViewFragment.IsqJavascriptInterface js, String jsonArg) {
		this.fragment = js.fragment();
		this.jsonArg = jsonArg;
	}

	@Override
	public void run() {
		Map<String, Object> map = DataUtils.jsonToMap(jsonArg);
		if (map != null && fragment.getActivity() != null) fragment.share(map);
	}
}

/** Hands the logged-in user's token and open id to the page, when it is the app's own (WebCookieHelper.isOwnPage). */
class UserTokenRunnable implements Runnable {
	private final SqWebViewFragment fragment;

	UserTokenRunnable(SqWebViewFragment.IsqJavascriptInterface js) {
		this.fragment = js.fragment();
	}

	@Override
	public void run() {
		Map<String, Object> info = UserApp.getInstance().getUserInfoMap();
		if (fragment.webView != null && WebCookieHelper.isOwnPage(fragment.webView.getUrl(), fragment.getArguments().getString("url")))
			fragment.webView.loadUrl("javascript:try{setUserToken('" + DataUtils.toStr(info.get("WISQTOKEN")) + "','"
					+ DataUtils.toStr(info.get("WISQOPENID")) + "');}catch(ex){}");
	}
}

/** "登录" of the not-logged-in dialog: login, then LOGIN_SUCCESS reloads the page. */
class LoginClickListener implements DialogInterface.OnClickListener {
	private final SqWebViewFragment fragment;

	LoginClickListener(SqWebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.loginPending = true;
		try {
			fragment.getActivity().registerReceiver(fragment.loginReceiver, new IntentFilter("LOGIN_SUCCESS"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		UserApp.gotoUrlWithContext(fragment.getActivity(), "app://login/?needBroadcast=1");
	}
}

/** App URLs (app://, cmd://, act://) in the page go to the app; the load's end and errors to the host. */
class SqWebViewClient extends WebViewClient {
	private final SqWebViewFragment fragment;

	SqWebViewClient(SqWebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("app://") || url.startsWith("cmd://") || url.startsWith("act://")) {
			if (fragment.viewUrlEvent == null || !fragment.viewUrlEvent.doExecUrl(fragment.getActivity(), view, url))
				UserApp.gotoUrlWithContext(fragment.getActivity(), url);
			return true;
		}
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (fragment.progressBar != null) fragment.progressBar.setVisibility(View.VISIBLE);
		if (fragment.listener != null) fragment.listener.onWebViewReady(view);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (fragment.progressBar != null) fragment.progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		if (request.isForMainFrame() && fragment.listener != null) fragment.listener.onError();
	}
}

/** The loading progress on the fragment's bar. */
class SqWebChromeClient extends WebChromeClient {
	private final SqWebViewFragment fragment;

	SqWebChromeClient(SqWebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (fragment.progressBar != null) fragment.progressBar.setProgress(newProgress);
	}
}
