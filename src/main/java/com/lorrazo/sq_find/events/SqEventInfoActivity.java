package com.lorrazo.sq_find.events;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.webview.ShowWebView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.share.datatype.ShareDefaults;
import com.lorrazo.share.datatype.ShareExtraContent;
import com.lorrazo.sq_common.activity.SqWebViewFragment;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.utils.SqUrlHelper;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.events.publish.SqModifyEventActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqEventInfoActivity extends CtFragmentActivity implements
SqWebViewFragment.SqWebViewCallback {
	/**
	 * Parsed from the "itemId" string extra in onCreate, then sent with the detail and hit
	 * requests and built into the share values.
	 */
	protected int itemId = 0;
	/**
	 * Guards onResume so the detail request runs only on the first resume; later reloads come from
	 * the refresh command.
	 */
	protected boolean dataLoaded = false;
	/**
	 * Only statusCode starts as "", so the equals checks in handleCommand work before
	 * applyStatusCode has set it; the other three start null.
	 */
	String chatId, title, content, statusCode = "";
	/**
	 * Becomes true when the web fragment reports onReady, and false after onError or after a step
	 * back in history; the share command uses it to choose between page-side sharing and the
	 * native dialog.
	 */
	private boolean webCanGoBack = false;
	ImageView ivSignupIcon;
	private TextView tvFavorite, tvSignup, tvHeader;
	private ImageView ivBackButton;
	ImageView ivMenuAnchor;
	/**
	 * signupUrl is set only when the remark carries an operation URL; then signup opens that URL
	 * and group chat is allowed. typeId comes from an intent extra and is forwarded to the modify
	 * screen.
	 */
	private String signupUrl, typeId;
	/**
	 * Replaced in onCreate by the "jurisdiction" extra and forwarded unchanged to the modify
	 * screen.
	 */
	private String jurisdiction = "";
	private SqEventPopupMenu menuPopup;
	View layoutBottom;
	ShareExtraContent shareContent;
	SqWebViewFragment webFragment;
	SqEventDetailFragment eventFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		String itemIdS = getIntent().getStringExtra("itemId");
		typeId = getIntent().getStringExtra("typeId");
		jurisdiction =getIntent().getStringExtra("jurisdiction");
		itemId = DataUtils.toInt(itemIdS);
		ivSignupIcon = (ImageView) findViewById(R.id.iv_head);
		tvFavorite = (TextView) findViewById(R.id.tv_down);
		tvSignup = (TextView) findViewById(R.id.tv_top);
		tvHeader = (TextView) findViewById(R.id.tv_title);
		ivMenuAnchor = (ImageView) findViewById(R.id.iv_head_right);
		ivBackButton = (ImageView) findViewById(R.id.iv_head_left);
		layoutBottom = findViewById(R.id.layout_bottom);

		// Both fragments go into the same container and are hidden in a separate transaction;
		// applyStatusCode later shows one and hides the other.
		if (webFragment == null) {
			webFragment = new SqWebViewFragment();
			Bundle b = getIntent().getExtras();
			// The web fragment gets the activity's own extras as its arguments.
			webFragment.setArguments(b);
			webFragment.setListener(this);
			String tag = "frg_event_web";
			addFragment(R.id.fl_content, webFragment, tag);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(webFragment);
			ft.commitAllowingStateLoss();
			// URL events from the web page go through the same listener as the activity's tag
			// views.
			webFragment.viewUrlEvent = urlExecEvent;
		}

		if (eventFragment == null) {
			eventFragment = new SqEventDetailFragment();
			eventFragment.setActivity(this);
			// 把intent的Bundle传到SqEventDetailFragment中去
			Bundle b = getIntent().getExtras();
			eventFragment.setArguments(b);
			String tag = "frg_event";
			addFragment(R.id.fl_content, eventFragment,tag);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(eventFragment);
			ft.commitAllowingStateLoss();
			eventFragment.urlExecEvent = this.urlExecEvent;
		}
	}

	/**
	 * Created at construction, so it exists before onCreate hands it to createCtTagUI and to both
	 * fragments.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new SqEventInfoUrlExecListener(this);

	@Override
	public void onBackPressed() {
		// 先让网页自己判断是否可以前进后退
		if (webFragment != null && webFragment.webView.canGoBack()) {
			// Clearing the flag means a share issued right after stepping back uses the native
			// dialog until the page calls onReady again.
			webCanGoBack = false;
			webFragment.webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Returns true for any cmd that starts with one of the handled prefixes, even when the command
	 * then does nothing (no shareContent, no chatId, no itemData), and returns false for any other
	 * string.
	 */
	public final boolean handleCommand(String cmd) {
		if (cmd.startsWith("cmd://return/")) {
			if (webFragment != null && webFragment.webView.canGoBack()) {
				webCanGoBack = false;
				webFragment.webView.goBack();
			} else {
				// pause_video is called inside try/catch so a page without that function raises no
				// script error before the activity finishes.
				webFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
				finish();
			}
			return true;
		} else if (cmd.startsWith("cmd://close/")) {
			webFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
			finish();
			return true;
		} else if (cmd.startsWith("cmd://refresh/")) {
			// For status "13" or "12" the web fragment is on screen, so only its page reloads; any
			// other status requests the detail data again. An open popup menu is closed either
			// way.
			if (statusCode.equals("13") || statusCode.equals("12")) {
				if (webFragment != null)
					webFragment.webView.reload();
			} else {
				loadMessageView();
			}
			if (menuPopup != null && menuPopup.isShowing()) {
				menuPopup.dismiss();
			}
			return true;
		} else if (cmd.startsWith("cmd://showPop/")) {
			if (menuPopup == null) {
				menuPopup = new SqEventPopupMenu(this, urlExecEvent);
			}
			// 弹出menuPopup
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int popupWidth = menuPopup.getWidth();
			// Example: with a 1080-pixel screen and a 400-pixel popup, offset_x is 680, which
			// showAsDropDown applies from the anchor's left edge.
			int offset_x = screenWidth - popupWidth;
			int offset_y = 0;
			menuPopup.showAsDropDown(ivMenuAnchor, offset_x, offset_y);
			return true;
		} else if (cmd.startsWith("cmd://share/")) {
			// Nothing is shared until a bind method has created shareContent, yet the command
			// still counts as handled.
			if (shareContent==null) {
				return true;
			}
			// Once the page has reported ready, sharing is passed to its use_native_share script;
			// otherwise the native dialog opens with content and shareContent.
			if (webFragment != null && webCanGoBack && webFragment.webView!=null)
				webFragment.webView.loadUrl("javascript:try{use_native_share();}catch(ex){}");
			else {
				ShareHelper.showShare(this, "share",
						"分享", content, shareContent);
			}

			if (menuPopup != null && menuPopup.isShowing()) {
				menuPopup.dismiss();
			}
			return true;
		} else if (cmd.startsWith("cmd://wx_hit_fav/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			} else {
				// Favorite posts hit type 2 and unfavorite posts -2 through sendHit; a user who is
				// not logged in is sent to the login command instead.
				sendHit(2, "收藏");
			}
			return true;
		} else if (cmd.startsWith("cmd://wx_hit_unfav/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			} else {
				sendHit(-2, "取消收藏");
			}
			return true;
		} else if (cmd.startsWith("cmd://wx_hit_signup/")) {
			// An operation URL from the remark takes priority and opens in ShowWebView with no
			// login check; otherwise a logged-in user confirms a dialog whose listener handles the
			// signup.
			if (signupUrl != null && signupUrl.length() > 0) {
				Intent intent = new Intent();
				intent.setClass(this, ShowWebView.class);
				intent.putExtra("url", signupUrl);
				intent.putExtra("title", title);
				startActivity(intent);
			} else {
				if (!UserApp.getInstance().isLoggedIn()) {
					UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
				} else {
					UserApp.showDialog(UserApp.createAlertBuilder(
							this)
							.setTitle("提示")
							.setMessage("您确定报名参加此活动！")
							.setPositiveButton("确定",
									new SignupConfirmListener(this))
							.setNegativeButton("取消",
									null).create());
				}
			}
			return true;
		} else if (cmd.startsWith("cmd://wx_hit_unsignup/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			} else {
				UserApp.showDialog(UserApp.createAlertBuilder(
						this)
						.setTitle("提示")
						.setMessage("您确定取消此次报名！")
						.setPositiveButton("确定",
								new UnsignupConfirmListener(this))
						.setNegativeButton("取消",
								null).create());
			}
			return true;
		} else if (cmd.startsWith("cmd://groupChat/")) {
			if (chatId == null || chatId.length() == 0) {
				return true;
			}
			// Chat is allowed when the signup button shows the text set by showCancelSignupButton,
			// when the status is "13", or when an operation URL exists; the login check comes only
			// after this test.
			if (tvSignup.getText().toString().equals("取消报名")
					|| statusCode.equals("13")
					|| (signupUrl != null && signupUrl.length() > 0)) {
				if (!UserApp.getInstance().isLoggedIn()) {
					UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
				} else {
					// The chat title comes from the intent extra, not from the loaded title field,
					// and groupId is sent empty.
					UserApp.gotoUrlWithContext(
							this,
							"act://showChatMsgs/?title="
									+ Uri.encode(getIntent().getStringExtra("title"))
									+ "&chatId="
									+ chatId
									+ "&groupId=");
				}
			} else {
				UserApp.showShortToast("您还未报名，报名后才能聊天！");
			}
			return true;
		} else if (cmd.startsWith("cmd://hd_delete/")) {
			UserApp.showDialog(UserApp.createAlertBuilder(this)
					.setTitle("删除活动")
					.setMessage("是否删除该活动？")
					.setPositiveButton("是",
							new DeleteConfirmListener(this)).setNegativeButton("否", null).create());
			return true;
		} else if (cmd.startsWith("cmd://hd_modify/")) {
			// itemData is turned into JSON and URL-encoded into the dataMap parameter; typeId and
			// jurisdiction are appended as they are.
			if (itemData!=null) {
				UserApp.gotoUrlWithContext(this, "act://" +
						SqModifyEventActivity.class.getName() +
						"/?dataMap=" + Uri.encode(DataUtils.toJson(itemData)) +
						"&typeId=" + typeId +
						"&jurisdiction=" + jurisdiction
						);
			}
			return true;
		}
		return false;
	}

	/**
	 * Posts a hit of the given type for this itemId, with user, device and app values joined by
	 * "::". tk is the current time in milliseconds, so each post carries a new value. The result
	 * goes to HitResultListener with no progress indicator.
	 */
	final void sendHit(final int hitType, final String hitTypeName) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new HitResultListener(this, hitType, hitTypeName));
		loader.custDataUrl  = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		params.put(
				"devInfo",
				UserApp.getInstance().getDeviceModel()
				+ "::"
				+ UserApp.getInstance().getDeviceId2() + "::"
				+ UserApp.getOsVersion());
		params.put(
				"appInfo",
				UserApp.getAppName() + "::"
				+ UserApp.getAppVersion() + "::"
				+ UserApp.getAppVersionCode());
		params.put("itemId", itemId);
		params.put("hitType", hitType);
		params.put("hitTypeName", hitTypeName);
		params.put("tk", Long.toString(System.currentTimeMillis()));
		loader.postParams = params;
		loader.showProgress = false;
		loader.init(this, 1);
		loader.loadData();
	}

	/**
	 * Both signup states use the same background color; only the text and the tag holding the
	 * matching cmd string change.
	 */
	protected final void showSignupButton() {
		tvSignup.setBackgroundColor(getResources().getColor(
				R.color.sq_list_tv_green));
		tvSignup.setText("立即报名");
		tvSignup.setTag("cmd://wx_hit_signup/");
	}

	protected final void showCancelSignupButton() {
		tvSignup.setBackgroundColor(getResources().getColor(
				R.color.sq_list_tv_green));
		tvSignup.setText("取消报名");
		tvSignup.setTag("cmd://wx_hit_unsignup/");
	}
	/**
	 * Bounds are set to the drawable's minimum size because setCompoundDrawables draws nothing
	 * without bounds. Each favorite state stores the opposite command as its tag.
	 */
	public final void showFavoritedIcon() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.sq_find_imgf_detail_collected);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tvFavorite.setCompoundDrawables(null, drawable, null, null);
		tvFavorite.setTag("cmd://wx_hit_unfav/");
	}
	public final void showUnfavoritedIcon() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.sq_find_imgf_detail_unfavorite);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tvFavorite.setCompoundDrawables(null, drawable, null, null);
		tvFavorite.setTag("cmd://wx_hit_fav/");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		// Results are passed to the UserApp dispatcher after the framework has handled them.
		UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, returnedIntent);
	}

	@Override
	protected void onResume() {
		// UserApp is told of the resume before super.onResume, and the first detail load is gated
		// by dataLoaded.
		UserApp.getInstance().onActResume(this);
		super.onResume();
		if (!dataLoaded) {
			loadMessageView();
			dataLoaded = true;
		}
	}

	@Override
	protected void onPause() {
		UserApp.getInstance().onActPause(this);
		super.onPause();
	}

	/**
	 * 加载活动详情数据。
	 * */
	public final void loadMessageView() {
		// Requests msgView for the current user and itemId through the query string, showing
		// progress; MessageViewLoadListener receives the result.
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new MessageViewLoadListener(this));
		loader.custDataUrl = "" + UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=msgView&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + itemId;
		loader.init(this, 1);
		loader.showProgress = true;
		loader.refreshData();
	}

	// 填写分享所需的附加参数
	static void fillShareParams(SqEventInfoActivity activity) {
		// Does nothing until shareContent exists. The image URL uses the first attachment's ID
		// with sizeType 3 and a millisecond cacheKey, or "" when there are no attachments. The
		// click link carries itemId and the encoded title, and the organization ids come from
		// OrgStore.
		if (activity.shareContent != null) {
			List<Map<String, Object>> attachItems = DataUtils.getMapList(activity.itemData, null, "附件信息",
					"附件信息");
			String imgUrl = attachItems.size() != 0
					? "" + UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId="
							+ attachItems.get(0).get("ID") + "&sizeType=3&cacheKey=" + System.currentTimeMillis()
					: "";
			String clickLink = "app://sq_eventinfo/?itemId=" + activity.itemId + "&title=" + Uri.encode(activity.title);
			Map<String, String> params = new HashMap<String, String>();
			params.put("qid", OrgStore.getCurSqPId());
			params.put("sqid", OrgStore.getCurSqId());
			params.put("groupId", OrgStore.getCurGroupId());
			params.put("clicklink", clickLink);
			params.put("imgurl", imgUrl);
			params.put("title", activity.title);
			params.put("content", activity.content);
			params.put("sqtitle", OrgStore.getAnyOrgName(activity));
			activity.shareContent.setExtraParams(params);
		}
	}

	/**
	 * 根据返回数据设置分享内容并加载网页。
	 */
	@SuppressWarnings("unchecked")
	protected final void bindEventData(Map<String, Object> msgViewObj) {
		// The share image uses the first entry of the "附件信息" list at sizeType 1; when that list is
		// empty it falls back to ShareDefaults.DEFAULT_ICON.
		List<Map<String, Object>> attachItems = DataUtils.getMapList(msgViewObj, null, "附件信息",
				"附件信息");
		chatId = DataUtils.toStr(msgViewObj.get("群组会话编号"));
		title = DataUtils.toStr(msgViewObj.get("标题"));
		content = "" + msgViewObj.get("内容");
		shareContent = new ShareExtraContent();
		if (attachItems.size() != 0) {
			shareContent.setTag(""+UserApp.getCurrentBaseUrl()+"ctweixun.nx?action=getPic&picId="+attachItems.get(0).get("ID")+"&sizeType=1");
		} else {
			shareContent.setTag(ShareDefaults.DEFAULT_ICON);
		}
		// The "内容" field is treated as a page URL: it becomes the share title and is loaded into
		// the web fragment below.
		String url = "" + msgViewObj.get("内容");
		shareContent.setTitle(url);
		shareContent.setContent(""+msgViewObj.get("标题"));
		shareContent.removePlatform(ShareExtraContent.Platform.Other);
		shareContent.addPlatform(ShareExtraContent.Platform.LifeCircle);
		shareContent.setUrl(""+itemId);
		String remark = DataUtils.toStr(msgViewObj.get("备注"));
		// "[OPER_URL]" is 10 characters long. For the remark "ab[OPER_URL]xyz", indexOf gives 2,
		// the substring starts at 12, and signupUrl becomes "xyz". Without the marker, signupUrl
		// keeps its earlier value.
		if (remark != null && remark.contains("[OPER_URL]")) {
			signupUrl = remark.substring(
					remark.indexOf("[OPER_URL]") + 10, remark.length());
			showSignupButton();
		}
		
		if (webFragment != null && webFragment.webView != null) {
			// History is cleared so back navigation and onWebViewReady cannot reach pages from
			// earlier loads.
			webFragment.webView.clearHistory();
			SqWebViewFragment fragment = webFragment;
			if (url != null) {
				// URLs that SqUrlHelper recognizes get an appid parameter through NetUtil; all
				// others load unchanged.
				String loadUrl = SqUrlHelper.isSqUrl(url) ? NetUtil.setUrlParam(url, "appid", "isqaz") : url;
				fragment.webView.loadUrl(loadUrl);
			}
		}
	}

	/**
	 * Read by the modify command, which does nothing while this is null, and by fillShareParams.
	 */
	Map<String, Object> itemData;
	/**
	 * Sets chatId, title, content and the share image the same way as bindEventData. The
	 * difference: the share title is a server page URL built from itemId, no signup URL is parsed,
	 * and the map goes to eventFragment instead of loading a page, so this must run after onCreate
	 * has created that fragment.
	 */
	final protected void bindEventDetail(Map<String, Object> msgViewObj) {
		List<Map<String, Object>> attachItems = DataUtils.getMapList(msgViewObj, null, "附件信息",
				"附件信息");
		chatId = DataUtils.toStr(msgViewObj.get("群组会话编号"));
		title = DataUtils.toStr(msgViewObj.get("标题"));
		content = "" + msgViewObj.get("内容");
		shareContent = new ShareExtraContent();
		if (attachItems.size() != 0) {
			shareContent.setTag(""+UserApp.getCurrentBaseUrl()+"ctweixun.nx?action=getPic&picId="+attachItems.get(0).get("ID")+"&sizeType=1");
		} else {
			shareContent.setTag(ShareDefaults.DEFAULT_ICON);
		}
		String url = "" + UserApp.getServerUrl()+"/ct/cv.nx?&m=1&cvId=10581&itemId="+itemId;
		shareContent.setTitle(url);
		shareContent.setContent(""+msgViewObj.get("标题"));
		shareContent.removePlatform(ShareExtraContent.Platform.Other);
		shareContent.setUrl(""+itemId);
		shareContent.addPlatform(ShareExtraContent.Platform.LifeCircle);
		eventFragment.bindData(msgViewObj);
	}

	/**
	 * Queries object info for the current user and the given object id with type 0, with a zero
	 * cache expiry; ObjectInfoListener receives the result.
	 */
	static void loadObjectInfo(SqEventInfoActivity activity, String objectId) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new ObjectInfoListener(activity));
		loader.showProgress = false;
		loader.custDataUrl = "" + UserApp.getCurrentBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID=" + UserApp.getInstance().getUserId()
				+ "&addparam_DXID=" + objectId + "&addparam_DXType=0";
		loader.cacheExpireTm = 0L;
		loader.init(activity, 1);
		loader.loadData();
	}

	/**
	 * loadFavoriteHit and loadHitType6 differ only in hitType (2 or 6) and listener; type 2
	 * matches the favorite hit that sendHit posts.
	 */
	static void loadFavoriteHit(SqEventInfoActivity activity) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new FavoriteHitListener(activity));
		loader.custDataUrl = "" + UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getHit&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + activity.itemId + "&hitType=2";
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.showProgress = false;
		loader.init(activity, 1);
		loader.loadData();
	}

	static void loadHitType6(SqEventInfoActivity activity) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new HitType6Listener(activity));
		loader.custDataUrl = "" + UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getHit&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + activity.itemId + "&hitType=6";
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.showProgress = false;
		loader.init(activity, 1);
		loader.loadData();
	}

	/**
	 * Same request body as sendHit, but the hit type is fixed at 4 and the item id is the passed
	 * targetItemId instead of this activity's itemId.
	 */
	static void postHitType4(SqEventInfoActivity activity, String hitTypeName, int targetItemId) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new HitType4Listener(activity));
		loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		params.put(
				"devInfo",
				UserApp.getInstance().getDeviceModel()
				+ "::"
				+ UserApp.getInstance().getDeviceId2() + "::"
				+ UserApp.getOsVersion());
		params.put(
				"appInfo",
				UserApp.getAppName() + "::"
				+ UserApp.getAppVersion() + "::"
				+ UserApp.getAppVersionCode());
		params.put("itemId", targetItemId);
		params.put("hitType", 4);
		params.put("hitTypeName", hitTypeName);
		params.put("tk", Long.toString(System.currentTimeMillis()));
		loader.postParams = params;
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.showProgress = false;
		loader.init(activity, 1);
		loader.loadData();
	}

	/**
	 * Uses chatId as the group id, so it must run after a bind method has set chatId; before that,
	 * string concatenation puts "null" in the URL.
	 */
	static void loadGroupCv11681(SqEventInfoActivity activity) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new GroupCv11681Listener(activity));
		loader.custDataUrl = "" + UserApp.getCurrentBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=11681&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId()
				+ "&addparam_groupId=" + activity.chatId;
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.showProgress = false;
		loader.init(activity, 1);
		loader.loadData();
	}

	/**
	 * Identical to loadGroupCv11681 except for the cvId and the listener.
	 */
	static void loadGroupCv11682(SqEventInfoActivity activity) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new GroupCv11682Listener(activity));
		loader.custDataUrl = "" + UserApp.getCurrentBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=11682&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId()
				+ "&addparam_groupId=" + activity.chatId;
		loader.cacheExpireTm = 0L;
		loader.needVerifyCode = true;
		loader.showProgress = false;
		loader.init(activity, 1);
		loader.loadData();
	}
	
	@Override
	public final void onReady() {
		// Lets the share command hand sharing to the page once the page is ready.
		webCanGoBack = true;
	}

	@Override
	public final void onError() {
		webCanGoBack = false;
	}


	@Override
	public final void onWebViewReady(WebView view) {
		// The header back button is visible only while the web view has history to go back to.
		if (view.canGoBack()) {
			ivBackButton.setVisibility(View.VISIBLE);
		} else {
			ivBackButton.setVisibility(View.GONE);
		}
	}

	// 根据活动状态切换底栏、标题图标以及显示的页面
	static void applyStatusCode(SqEventInfoActivity activity, String code) {
		// A missing, empty or literal "null" code becomes "11". That takes the other-status path:
		// the bottom bar and signup icon are shown, the menu anchor is hidden, and the detail
		// fragment is shown.
		if (code == null || code.equals("null") || code.length() == 0) {
			code = "11";
		}
		activity.statusCode = code;
		if (code.equals("13")) {
			activity.layoutBottom.setVisibility(View.GONE);
			activity.ivSignupIcon.setVisibility(View.GONE);
			activity.ivMenuAnchor.setVisibility(View.VISIBLE);
		} else {
			activity.layoutBottom.setVisibility(View.VISIBLE);
			activity.ivSignupIcon.setVisibility(View.VISIBLE);
			activity.ivMenuAnchor.setVisibility(View.GONE);
		}
		// "12" and "13" show the web fragment and every other code shows the detail fragment. The
		// findFragment tag checks make sure show and hide touch only fragments already added.
		if (!code.equals("13") && !code.equals("12")) {
			if (activity.webFragment != null && activity.findFragment("frg_event_web") != null) {
				activity.hideFragment(activity.webFragment);
			}
			if (activity.eventFragment != null && activity.findFragment("frg_event") != null) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.show(activity.eventFragment);
				ft.commitAllowingStateLoss();
			}
		} else {
			if (activity.eventFragment != null && activity.findFragment("frg_event") != null) {
				activity.hideFragment(activity.eventFragment);
			}
			if (activity.webFragment != null && activity.findFragment("frg_event_web") != null) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.show(activity.webFragment);
				ft.commitAllowingStateLoss();
			}
		}
	}
}
