/*
 * Hosts a web page in a fragment and bridges it to the app. The page gets JavaScript, an extra
 * user-agent marker and a native object named UseNative, whose methods let it report sharing
 * support, pass share parameters, ask for login and ask for the user token. A share-success
 * receiver lives from onCreate to onDestroy. A login-success receiver is registered only when the
 * page asks for login, and it is dropped on the next onResume or onDestroy. The page URL comes
 * from the fragment arguments under url.
 */
package com.lorrazo.sq_common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.share.datatype.ShareExtraContent;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.WebCookieHelper;

import java.util.HashMap;
import java.util.Map;

public final class SqWebViewFragment extends com.lorrazo.fragment.BaseFragment {
	
	public WebView webView;
	ProgressBar progressBar;
	SqWebViewCallback listener;
	/**
	 * True only after needUserLogin has run; releaseLoginReceiver checks it so unregistering is
	 * attempted only then.
	 */
	boolean loginPending = false;
	boolean sharePossible = false;
	
	BroadcastReceiver loginReceiver = new LoginSuccessReceiver(this);
	
	private BroadcastReceiver shareReceiver = new ShareSuccessReceiver(this);
	
	public CtActEnvHelper.OnCtViewUrlExecEvent viewUrlEvent = null;
	
	public interface SqWebViewCallback {
		public void onWebViewReady(WebView view);
		public void onReady();
		public void onError();
	}
	
	/**
	 * Page script calls these methods on a WebView background thread, so view work is posted to
	 * the UI thread with runOnUiThread.
	 */
	public class IsqJavascriptInterface {

		SqWebViewFragment fragment() {
			return SqWebViewFragment.this;
		}
		
		/**
		 * 判断网站功能界面是否支持分享，传入boolean值表示是否支持分享。
		 * @param isSupported
		 */
		@JavascriptInterface
		public void checkSharePossibility(final boolean isSupported) {
			sharePossible = isSupported;
			getActivity().runOnUiThread(new SharePossibilityRunnable(this, isSupported));
		}
		
		/**
		 * 判断网站功能界面是否支持分享。
		 */
		@JavascriptInterface
		public void checkSharePossibility() {
			getActivity().runOnUiThread(new ShareEnableRunnable(this));
		}
		
		@JavascriptInterface
		public void onVideoStateChange(boolean started) {
			
		}
		
		/**
		 * 传入分享参数，供APP界面进行分享使用。
		 * @param jsonArg
		 */
		@JavascriptInterface
		public void passShareParams(final String jsonArg) {
			getActivity().runOnUiThread(new ShareParamsRunnable(this, jsonArg));
		}
		
		/**
		 * 通知APP需要用户先登录，以便APP跳转到登录界面。
		 */
		@JavascriptInterface
		public void needUserLogin() {
			loginPending = true;
			try {
				getActivity().registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESS"));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			UserApp.gotoUrlWithContext(getActivity(), "app://login/?needBroadcast=1");
		}
		
		@JavascriptInterface
		public void needUserToken() {
			boolean hasToken = false;
			// A token counts only when the user is logged in and WISQTOKEN holds a non-empty
			// string; otherwise a dialog offers to open login.
			if (UserApp.getInstance().isLoggedIn() && UserApp.getInstance().getUserInfoMap().get("WISQTOKEN") != null && UserApp.getInstance().getUserInfoMap().get("WISQTOKEN").toString().length() > 0) {
				hasToken = true;
			}

			if (hasToken) {
				getActivity().runOnUiThread(new UserTokenRunnable(this));
			} else {
				UserApp.showDialog(UserApp.createAlertBuilder((Context)getActivity()).setTitle("尚未登录")
					.setMessage("此功能需要登录后才能使用，请先执行登录操作")
					.setPositiveButton("登录", new LoginClickListener(SqWebViewFragment.this))
					.setNegativeButton("取消", null)
					.create());
			}
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getActivity().registerReceiver(shareReceiver, new IntentFilter("SHARE_SUCCESS"));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sq_webview_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		webView = (WebView)getView().findViewById(R.id.webview);
		progressBar = (ProgressBar)getView().findViewById(R.id.progress_bar);
		
		WebSettings webSettings = webView.getSettings();
		webView.setWebViewClient(new SqWebViewClient(this));
		webView.setWebChromeClient(new SqWebChromeClient(this));
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		// Appends a marker to the default user agent, keeping the default string.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " misqazbrowser");
		webView.addJavascriptInterface(new IsqJavascriptInterface(), "UseNative");
		
		Bundle args = getArguments();
		// Arguments must be set before the view is created; with no url key, nothing is loaded.
		String url = args.getString("url");
		if (url != null) {
			// Only URLs the helper treats as app domains get appid=isqaz added; share strips appid
			// again to build the outgoing link.
			if (WebCookieHelper.isAppDomain(url)) {
				url = NetUtil.setUrlParam(url, "appid", "isqaz");
			}
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(shareReceiver);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		releaseLoginReceiver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//注销一次性的登录成功广播接收者
		releaseLoginReceiver();
	}

	/**
	 * Does nothing unless loginPending is set, and clears the flag after one attempt, whether or
	 * not unregistering threw.
	 */
	private void releaseLoginReceiver() {
		if (loginPending) {
			try {
				getActivity().unregisterReceiver(loginReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			loginPending = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Calls the page's pause_video inside a script try/catch, so a page without that function
		// raises no script error.
		webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
	}

	// Builds the share content from the page's share parameters and opens the share panel
	void share(Map map) {
		// Built by string concatenation, so a missing url becomes the text null, while img, desc
		// and title fall back to empty strings.
		String url = "" + map.get("url");
		String img = map.get("img") == null ? "" : "" + map.get("img");
		String desc = map.get("desc") == null ? "" : "" + map.get("desc");
		String title = map.get("title") == null ? "" : "" + map.get("title");
		// The same value is used as the click link, the content URL and the clicklink extra.
		String clickLink = NetUtil.removeUrlParam(url, "appid");
		Map<String, String> params = new HashMap<String, String>();
		params.put("qid", OrgStore.getCurSqPId());
		params.put("sqid", OrgStore.getCurSqId());
		params.put("groupId", OrgStore.getCurGroupId());
		params.put("clicklink", clickLink);
		params.put("imgurl", img);
		params.put("title", title);
		params.put("content", desc);
		params.put("sqtitle", OrgStore.getAnyOrgName(getActivity()));
		ShareExtraContent content = new ShareExtraContent();
		content.setExtras(params);
		content.setTag(img);
		content.setUrl(clickLink);
		content.setTitle(title);
		// Drops the Other platform and adds LifeCircle to the offered share targets.
		content.removePlatform(ShareExtraContent.Platform.Other);
		content.addPlatform(ShareExtraContent.Platform.LifeCircle);
		ShareHelper.showShare(getActivity(), "share", "分享", desc, content);
	}

	public void setListener(SqWebViewCallback listener) {
		this.listener = listener;
	}

}
