/*
 * Hosts a web page inside a fragment and bridges it to the native app. A URL comes from the
 * arguments or from openUrl. For the app's own domain it gains an app id, plus the user's token
 * and open id when it is the first page and asks for login; it is then made absolute and loaded.
 * The page calls back through the JsBridge registered as "UseNative" to share, log in or fetch a
 * token, and native results return by running JavaScript callbacks such as native_login_callback
 * and native_share_callback. ChromeClient handles fullscreen video and file pickers, whose results
 * arrive in onActivityResult. Long-pressed images are saved by a background task, and WebView
 * downloads go to DownloadManager, whose completion receiver opens the finished file.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.fragment.NettedFragment;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.config.RequestCodeHolder;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.WebCookieHelper;
import com.lorrazo.share.model.ShareContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SqWebFragment extends NettedFragment {
	/**
	 * Callbacks for the hosting screen. onPageFinished2 comes from the WebViewClient and
	 * onSharePossibilityChanged is posted with runOnUiThread, so both reach the listener on the UI
	 * thread.
	 */
	public static interface PageListener {
		void onPageFinished2(WebView view, String url);
		void onSharePossibilityChanged(boolean enabled);
	}
	public WebView webView;
	/**
	 * Pending picker callbacks. Each is stored just before its picker starts, with request code 1
	 * for the single form and 2 for the array form, and is cleared in onActivityResult once a
	 * value has been delivered.
	 */
	public ValueCallback<Uri> fileCallback;
	public ValueCallback<Uri[]> fileCallbacks;
	private ProgressBar progressBar;
	private String shareDesc;

	private FrameLayout videoContainer;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private ChromeClient chromeClient;
	private PageListener pageListener;
	/**
	 * Set to true when loginReceiver is registered, either from the dialog's login button or from
	 * needUserLogin. onResume unregisters the receiver and resets the flag, so the receiver only
	 * listens while the login screen is in front.
	 */
	private boolean loginReceiverRegistered = false;
	/**
	 * Holds the last value the page passed to checkSharePossibility(boolean); shareReceiver
	 * ignores share results while it is false.
	 */
	private boolean sharePossible = false;
	private DownloadCompleteReceiver downloadCompleteReceiver;
	AlertDialog loginDialog;
	/**
	 * On LOGIN_SUCCESS, and only while the current page is on the app domain, hands the token and
	 * open id to the page and then re-syncs cookies for that URL. Because the values are built
	 * with "" + get(...), a missing map entry becomes the text "null".
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"LOGIN_SUCCESS".equals(intent.getAction()))
				return;
			if (webView == null)
				return;
			String pageUrl = webView.getUrl();
			if (pageUrl == null || !WebCookieHelper.isAppDomain(pageUrl))
				return;
			JSONObject jRet = new JSONObject();
			try {
				jRet.put("access_token", "" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
				jRet.put("open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			webView.loadUrl("javascript:try{native_login_callback(" + jRet.toString() + ");}catch(ex){}");
			//再次同步cookie
			WebCookieHelper.syncCookies(UserApp.getInstance(), webView.getUrl());
		}
	};
	/**
	 * Forwards a finished share to the page as a numeric platform code. The call goes through
	 * runOnUiThread because WebView must be driven from the UI thread.
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"SHARE_SUCCESS".equals(intent.getAction()))
				return;
			if (webView == null || !sharePossible)
				return;
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:try{native_share_callback(" + DataUtils.toInt(intent.getStringExtra("platform"), 0) + ");}catch(ex){}");
				}
			});
		}
	};
	public CtActEnvHelper.OnCtViewUrlExecEvent onUrlExecEvent = null;

	/**
	 * Builds a share from the page-supplied url, img, desc and title, plus the current
	 * organisation ids and name, and hands it to ShareHelper with a request code from
	 * RequestCodeHolder. An empty desc falls back to the value given to setShareDesc.
	 */
	private void shareWithParams(Map<String, Object> param) {
		if (getActivity() == null)
			return;
		String target_urll = DataUtils.toStr(param.get("url"));
		String img_urll = DataUtils.toStr(param.get("img"));
		String desc = DataUtils.toStr(param.get("desc"));
		String title = DataUtils.toStr(param.get("title"));
		// These are the same three parameters openUrl and setupWebView add to app-domain pages, so
		// the shared link no longer carries the user's login values.
		target_urll = NetUtil.removeUrlParam(target_urll, "appid");
		target_urll = NetUtil.removeUrlParam(target_urll, "access_token");
		target_urll = NetUtil.removeUrlParam(target_urll, "open_id");
		if (desc == null || desc.length() == 0)
			desc = shareDesc;

		Map<String, String> shareParams = new HashMap<>();
		shareParams.put("qid", OrgStore.getCurSqPId());
		shareParams.put("sqid", OrgStore.getCurSqId());
		shareParams.put("groupId", OrgStore.getCurGroupId());
		shareParams.put("clicklink", target_urll);
		shareParams.put("imgurl", img_urll);
		shareParams.put("title", title);
		shareParams.put("content", desc);
		shareParams.put("sqtitle", OrgStore.getAnyOrgName(getActivity()));

		ShareContent shareContent = new ShareContent();
		shareContent.setShareParams(shareParams);
		shareContent.setImage(img_urll);
		shareContent.setUrl(target_urll);
		shareContent.setTitle(title);
		shareContent.setRequestCode(RequestCodeHolder.getRequestCode());
		ShareHelper.share(getActivity(), "share", "分享", desc, shareContent);
	}

	public void setShareDesc(String shareDesc) {
		this.shareDesc = shareDesc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getActivity().registerReceiver(shareReceiver, new IntentFilter("SHARE_SUCCESS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		downloadCompleteReceiver = new DownloadCompleteReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		getActivity().registerReceiver(downloadCompleteReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.frg_sq_webview, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupWebView needs getView(), which only returns the inflated layout once onCreateView
		// has returned, so it cannot run from onCreate.
		setupWebView();
	}

	private void initViews() {
		webView = getView().findViewById(R.id.webview);
		videoContainer = getView().findViewById(R.id.video_fullView);
		progressBar = (ProgressBar) getView().findViewById(R.id.progressbar);
	}

	/**
	 * First expands special values through CtActEnvHelper, using the activity or else the
	 * application as context, then makes relative URLs absolute. For example "/a/b" becomes the
	 * current host URL plus "/a/b", and "page.html" with no "://" becomes the current base URL
	 * plus "page.html". A URL with a scheme passes through, and null or empty input is returned
	 * unchanged.
	 */
	public String resolveUrl(String url) {
		if (url == null || url.length() == 0)
			return url;
		ContextWrapper ctact = getActivity();
		if (ctact == null)
			ctact = UserApp.getInstance();
		String runUrl = CtActEnvHelper.checkSpecValueEx(ctact, url, null, null, true);
		if (runUrl.startsWith("/"))
			runUrl = UserApp.getCurrentHostUrl() + runUrl;
		else if (!runUrl.contains("://"))
			runUrl = UserApp.getCurrentBaseUrl() + runUrl;
		return runUrl;
	}

	public void openUrl(String url) {
		if (url == null) {
			UserApp.logDebug("sqweb nav to: null");
			return;
		}
		if(url.startsWith("app://") || url.startsWith("cmd://") || url.startsWith("act://")){
			if (getActivity() != null)
				UserApp.gotoUrlFromContext(getActivity(), url);
			return;
		}
		if(url.toLowerCase().startsWith("aishequ://wisq/") || url.toLowerCase().startsWith("sqguanjia://wisq/")){
			String clickUrl = NetUtil.getUrlParam(url, "_APP_CLICK_URL");
			if(clickUrl != null && (clickUrl.startsWith("app://") || clickUrl.startsWith("cmd://") || clickUrl.startsWith("act://"))){
				if (getActivity() != null)
					UserApp.gotoUrlFromContext(getActivity(), clickUrl);
			}
			return;
		}
		if (WebCookieHelper.isAppDomain(url)) {
			url = NetUtil.setUrlParam(url, "appid", "YOUR_APP_ID");
			// Login values are added only when all three hold: the WebView has no back history,
			// the URL asks for them with needSqUserLogin=1, and the user is logged in.
			if (!webView.canGoBack() && url.contains("needSqUserLogin=1") && UserApp.getInstance().isLoggedIn()) {
				url = NetUtil.setUrlParam(url, "access_token", "" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
				url = NetUtil.setUrlParam(url, "open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
			}
		}
		url = resolveUrl(url);
		// 日志中不输出登录令牌
		UserApp.logDebug("sqweb nav to: " + NetUtil.removeUrlParam(url, "access_token"));
		webView.loadUrl(url);
	}

	protected void setupWebView() {
		initViews();
		WebSettings webSettings = webView.getSettings();
		webView.setOnLongClickListener(longClickListener);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//判断Url是否是http或者https协议。
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
				} else {
					//其他协议的URL不做处理
					return true;
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (pageListener != null)
                    pageListener.onPageFinished2(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error aborts the load rather than proceeding to the page.
				handler.cancel();
			}
		});
		chromeClient = new ChromeClient();
		webView.setWebChromeClient(chromeClient);
		//设置WebView属性，能够执行Javascript脚本
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
										long contentLength) {
				downloadFile(url, contentDisposition, mimetype);
			}
		});

		// Removes three interfaces that some older platform WebViews expose to page scripts,
		// leaving UseNative as the one added below.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		webSettings.setSavePassword(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		// The appended marker lets pages detect from the user agent that they run inside this app.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " misqazbrowser");
		webView.addJavascriptInterface(new JsBridge(), "UseNative");

		// The initial page is read from the "url" argument, falling back to "webUrl". With no
		// arguments the WebView stays blank.
		Bundle args = getArguments();
		if (args == null)
			return;
		String url = args.getString("url");
		if (url == null || url.length() == 0)
			url = args.getString("webUrl");
		if (url == null || url.length() == 0) {
			UserApp.logDebug("sqweb nav to: null");
			return;
		}
		if (WebCookieHelper.isAppDomain(url)) {
			url = NetUtil.setUrlParam(url, "appid", "YOUR_APP_ID");
		}
		// Same rule as in openUrl. canGoBack is false here because nothing has been loaded yet, so
		// only needSqUserLogin=1 and the login state decide.
		if (WebCookieHelper.isAppDomain(url) && !webView.canGoBack() && url.contains("needSqUserLogin=1") && UserApp.getInstance().isLoggedIn()) {
			url = NetUtil.setUrlParam(url, "appid", "YOUR_APP_ID");
			url = NetUtil.setUrlParam(url, "access_token", "" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
			url = NetUtil.setUrlParam(url, "open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
		}
		url = resolveUrl(url);
		// 日志中不输出登录令牌
		UserApp.logDebug("sqweb nav to: " + NetUtil.removeUrlParam(url, "access_token"));
		webView.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(downloadCompleteReceiver);
			getActivity().unregisterReceiver(shareReceiver);
			if (loginReceiverRegistered)
				getActivity().unregisterReceiver(loginReceiver);
			webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
			webView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from the login screen means loginReceiver has done its work, so it is
		// removed here, whether or not a login happened.
		if (loginReceiverRegistered) {
			try {
				getActivity().unregisterReceiver(loginReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loginReceiverRegistered = false;
		}
		webView.onResume();
		webView.resumeTimers();
		// Forces portrait on every resume unless the activity is already landscape, which is the
		// fullscreen-video orientation.
		if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Returns true when back was consumed, by leaving fullscreen video first and otherwise
	 * stepping back in page history. False lets the host handle back itself.
	 */
	public boolean handleBack() {
		if (webView != null) {
			if (isCustomViewShown()) {
				exitFullscreen();
				return true;
			} else if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The try/catch inside the script keeps pages that define no pause_video function free of
		// script errors.
		webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
	}

	private void showLoginDialog() {
		// Only one login dialog is shown at a time; a second request while it is visible is
		// ignored.
		if (loginDialog != null && loginDialog.isShowing())
			return;
		if (getActivity() == null)
			return;
		loginDialog = UserApp.createAlertBuilder((Context) getActivity())
				.setTitle("尚未登录")
				.setMessage("此功能需要登录后才能使用，请先执行登录操作")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The receiver must be registered before the login screen opens, so a
						// LOGIN_SUCCESS broadcast sent from that screen is caught.
						loginReceiverRegistered = true;
						try {
							getActivity().registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESS"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						UserApp.gotoUrlWithContext(getActivity(), "app://login/?needBroadcast=1");
					}
				})
				.setNegativeButton("取消", null)
				.create();
		UserApp.showDialog(loginDialog);
	}

	public void setPageListener(PageListener l) {
		pageListener = l;
	}

	/**
	 * Shares a fixed invite link with the app logo. The invitation code is the user id plus a
	 * fixed offset, so user id 100 gives 13341.
	 */
	public void shareInvite() {
		ShareContent sc = new ShareContent();
		sc.setImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.logo_square_corner));
		sc.setUrl("http://app.sqhome.example:82/ba_life/ct/utf8cv.nx?cvId=710945&itemId=1");
		sc.setTitle("分享" + UserApp.getAppName() + "APP");
		String content = "Hi，一起加入" + UserApp.getAppName() + "大家庭，邀请码：" + (UserApp.getInstance().getUserId() + 13241);
		ShareHelper.share(getActivity(), "share", "分享", content, sc);
	}

	private String resolveAcceptType(String[] types) {
		try {
			if (types == null || types.length == 0)
				return "*/*";
			if (types.length == 1) {
				if (!types[0].contains(","))
					return types[0].contains("/") ? types[0] : "*/*";
				types = types[0].split(",");
			}
			// Group 1 captures the text before the first slash of the first match, which is the
			// MIME top-level type.
			Pattern pattern = Pattern.compile("([^/]*)/[^/]*");
			Matcher matcher;
			Set<String> sbGroup = new HashSet<>();
			List<String> slGroup = new ArrayList<>();
			for (int i=0;i<types.length;i++) {
				matcher = pattern.matcher(types[i]);
				if (matcher.find()) {
					sbGroup.add(matcher.group(1));
					slGroup.add(matcher.group(1));
				}
			}
			if (sbGroup.size() == 1 && sbGroup.contains(slGroup.get(0)))
				return slGroup.get(0) + "/*";
			if (sbGroup.size() > 1)
				return "*/*";
		} catch (Exception ex) {
			return "*/*";
		}
		return "*/*";
	}

	/**
	 * Request code 1 ties the result back to fileCallback in onActivityResult.
	 */
	private void startFileChooser(ValueCallback<Uri> callback, String acceptType) {
		fileCallback = callback;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(acceptType);
		startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
	}

	/**
	 * Request code 2 ties the result back to fileCallbacks. At most one picked URI is returned, as
	 * a one-element array.
	 */
	private void startMultiFileChooser(ValueCallback<Uri[]> callback, String acceptType) {
		fileCallbacks = callback;
		Intent ii = new Intent(Intent.ACTION_GET_CONTENT);
		ii.addCategory(Intent.CATEGORY_OPENABLE);
		ii.setType(acceptType);
		Intent i = new Intent(Intent.ACTION_CHOOSER);
		i.putExtra(Intent.EXTRA_INTENT, ii);
		i.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		startActivityForResult(i, 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1) {
			if (null == fileCallback) return;
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			fileCallback.onReceiveValue(result);
			fileCallback = null;
		} else if (requestCode == 2) {
			if (null == fileCallbacks) return;
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
			if (result != null) {
				fileCallbacks.onReceiveValue(new Uri[]{result});
			} else {
				fileCallbacks.onReceiveValue(new Uri[]{});
			}
			fileCallbacks = null;
		}
	}

	public boolean isCustomViewShown() {
		return customView != null;
	}

	/**
	 * 退出全屏显示
	 */
	public void exitFullscreen() {
		chromeClient.onHideCustomView();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Queues the file with DownloadManager into the public Downloads folder, with a completion
	 * notification and Wi-Fi as the only allowed network. The name is guessed from the URL,
	 * Content-Disposition and MIME type, so a URL ending in /report.pdf saves as report.pdf.
	 */
	private void downloadFile(String url, String contentDisposition, String mimetype) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setAllowedOverMetered(false);
		request.setVisibleInDownloadsUi(false);
		request.setAllowedOverRoaming(true);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(request);
	}

	public class ChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			webView.setVisibility(View.INVISIBLE);
			// 已有全屏视图时，直接结束新的请求
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// Storing the view and its callback here is what makes isCustomViewShown true and lets
			// onHideCustomView undo the swap.
			videoContainer.addView(view);
			customView = view;
			customViewCallback = callback;
			videoContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			// Returns early when nothing is shown, so exitFullscreen and WebView's own hide
			// request can both call this without effect.
			if (customView == null) {
				return;
			}
			// Hide的时候也要切换回来
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			customView.setVisibility(View.GONE);
			videoContainer.removeView(customView);
			customView = null;
			videoContainer.setVisibility(View.GONE);
			// Telling WebView the custom view is gone lets the video return to the inline page
			// before the WebView is shown again.
			customViewCallback.onCustomViewHidden();
			webView.setVisibility(View.VISIBLE);
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback) {
			startFileChooser(valueCallback, "*/*");
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
			if (acceptType.contains(",")) {
				String[] types = acceptType.split(",");
				acceptType = resolveAcceptType(types);
			} else if (!acceptType.contains("/")) {
				acceptType = "*/*";
			}
			startFileChooser(valueCallback, acceptType);
		}

		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
			if (acceptType.contains(",")) {
				String[] types = acceptType.split(",");
				acceptType = resolveAcceptType(types);
			} else if (!acceptType.contains("/")) {
				acceptType = "*/*";
			}
			startFileChooser(uploadFile, acceptType);
		}

		@Override
		public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
			if (Build.VERSION.SDK_INT >= 21) {
				String[] acceptTypes = fileChooserParams.getAcceptTypes();
				String acceptType = resolveAcceptType(acceptTypes);
				startMultiFileChooser(callback, acceptType);
            }
			// Returning true tells WebView the request is taken and the callback will be answered
			// later in onActivityResult.
			return true;
		}
	}

	/**
	 * Methods exposed to page script as UseNative. WebView calls them on a background thread,
	 * which is why each one that touches views, dialogs or the WebView posts its work with
	 * runOnUiThread.
	 */
	public class JsBridge {
		@JavascriptInterface
		public void checkSharePossibility() {
			// 无参数，默认可分享
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pageListener != null)
						pageListener.onSharePossibilityChanged(true);
				}
			});
		}
		@JavascriptInterface
		public void checkSharePossibility(boolean sharePossible) {
			// 有参数，根据一定条件传入
			SqWebFragment.this.sharePossible = sharePossible;
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pageListener != null)
						pageListener.onSharePossibilityChanged(sharePossible);
				}
			});
		}
		@JavascriptInterface
		public void passShareParams(String params) {
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Map<String, Object> param = DataUtils.jsonToMap(params);
					shareWithParams(param);
				}
			});
		}
		@JavascriptInterface
		public void needUserLogin() {
			loginReceiverRegistered = true;
			try {
				getActivity().registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (getActivity() != null)
				UserApp.gotoUrlWithContext(getActivity(), "app://login/?needBroadcast=1");
		}
		@JavascriptInterface
		public void needUserToken() {
			if (!UserApp.getInstance().isLoggedIn() || UserApp.getInstance().getUserInfoMap().get("WISQTOKEN") == null ||
					UserApp.getInstance().getUserInfoMap().get("WISQTOKEN").toString().length() == 0) {
				showLoginDialog();
				return;
			}
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String pageUrl = webView.getUrl();
					// The token goes only to pages whose current URL is on the app domain.
					if (pageUrl == null || !WebCookieHelper.isAppDomain(pageUrl))
						return;
					JSONObject jRet = new JSONObject();
					try {
						jRet.put("access_token", "" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
						jRet.put("open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
						jRet.put("open_id", "" + UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					webView.loadUrl("javascript:try{native_login_callback(" + jRet.toString() + ");}catch(ex){}");
					//再次同步cookie
					WebCookieHelper.syncCookies(UserApp.getInstance(), webView.getUrl());
				}
			});
		}
		@JavascriptInterface
		public void shareApp() {
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareInvite();
                }
            });
		}
		@JavascriptInterface
		public void onVideoStateChange(boolean isPlaying) {
		}
	}

	/**
	 * Only plain image hits, where getExtra is the image URL, get the save menu. Returning false
	 * lets WebView's default long-press handling go on.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final WebView.HitTestResult result = webView.getHitTestResult();//获取所点击的内容
			if (result == null)
				return false;
			if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
				List<Map<String, Object>> menuList = new ArrayList<>();
				Map<String, Object> saveItem = new HashMap<>();
				saveItem.put("NAME", "保存图片");
				saveItem.put("ID", "1");
				menuList.add(saveItem);
				BottomMenuDialog menuDialog = new BottomMenuDialog(getActivity(), menuList);
				menuDialog.setOnItemSelectedListener(new BottomMenuDialog.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int position) {
						final String img = result.getExtra();
						if (img != null) {
							// The download runs on a background thread because network access is
							// not allowed on the main thread.
							new SaveImageTask().execute(new String[]{img});
						}
					}
				});
				UserApp.showDialog(menuDialog);
				return true;
			}
			return false;
		}
	};

	/**
	 * Takes the image URL as its only parameter and returns the message text that is then shown as
	 * a toast.
	 */
	private class SaveImageTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return saveImage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			String result = (String) o;
			showResult(result);
		}

		/**
		 * Names the file after the current time in milliseconds with a .jpg ending, whatever the
		 * real format. Only an HTTP 200 response is copied, in 4 KB chunks, and the gallery is
		 * then told to scan the file. Any exception turns into a failure message carrying the
		 * exception's text.
		 */
		protected String saveImage(String... params) {
			String resut = "";
			String img = params[0];
			Log.i("doInBackground: ", img);
			try {
				File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				if (!file.exists()) {
					file.mkdirs();
				}
				long time = new Date().getTime();

				String savePath = file + "/" + time + ".jpg";
				File mFile = new File(savePath);
				// A file with the same name is removed first so the new download replaces it.
				if (mFile.exists()) {
					mFile.delete();
				}
				HttpURLConnection mHttpURLConnection = (HttpURLConnection) new URL(img).openConnection();
				mHttpURLConnection.setRequestMethod("GET");
				mHttpURLConnection.setConnectTimeout(20000);
				InputStream inputStream = null;
				// Any other status leaves inputStream null, which returns the failure message
				// below.
				if (mHttpURLConnection.getResponseCode() == 200) {
					inputStream = mHttpURLConnection.getInputStream();
				}
				if (inputStream == null) {
					mHttpURLConnection.disconnect();
					return "保存失败！";
				}

				byte[] buffer = new byte[1024 * 4];
				int len;
				FileOutputStream outputStream = new FileOutputStream(mFile);
				try {
					while ((len = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, len);
					}
				} finally {
					outputStream.close();
					mHttpURLConnection.disconnect();
				}
				resut = "图片已保存";
				// From KitKat on, only the new file is scanned; older versions announce the whole
				// external storage as remounted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(mFile);
					intent.setData(uri);
					getActivity().sendBroadcast(intent);// 这个广播的目的就是更新图库
				} else {
					getActivity().sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
									+ Environment.getExternalStorageDirectory())));
				}
			} catch (Exception e) {
				resut = "保存失败！" + e.getLocalizedMessage();
			}
			return resut;
		}

		protected void showResult(String resut) {
			UserApp.showShortToast(resut);
		}
	}

	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				String type = manager.getMimeTypeForDownloadedFile(downloadApkId);
				type = !TextUtils.isEmpty(type) ? type : "*/*";
				Uri uri = manager.getUriForDownloadedFile(downloadApkId);
				if (uri != null) {
					Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
					handlerIntent.setDataAndType(uri, type);
					context.startActivity(handlerIntent);
				}
			}
		}
	}
}
