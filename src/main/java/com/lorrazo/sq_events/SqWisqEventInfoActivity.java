package com.lorrazo.sq_events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.webview.ShowWebView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_common.activity.SqWebFragment;
import com.lorrazo.sq_common.config.RequestCodeHolder;
import com.lorrazo.sq_common.config.SqAppConfig;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_coupon.BusinessCouponInfoActivity;
import com.lorrazo.sq_coupon.BusinessGroupCouponInfoActivity;
import com.lorrazo.sq_events.publish.SqModifyEventActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PageListener so the web fragment can report share readiness and finished page loads
 * back to this activity.
 */
public class SqWisqEventInfoActivity extends CtFragmentActivity implements SqWebFragment.PageListener {
	/**
	 * Server id of the shown item, parsed in readIntent and sent with the detail request, every
	 * hit post and the collect and sign-up state queries.
	 */
	protected int itemId = 0;
	private SqWebFragment webFragment;
	private EventDetailFragment eventFragment;
	private LinearLayout collectLayout, shareLayout, browseLayout, praiseLayout;
	private ImageView collectImage, praiseImage, closeButton, moreButton, chatImage;
	/**
	 * Guards loadIfNeeded so the detail request starts only on the first onResume; later resumes
	 * keep the data already shown.
	 */
	protected boolean loaded = false;
	private String typeId;
	private String jurisdiction = "";
	private ShareContent shareData;
	private String title, content, shareDesc, groupChatId, operUrl;
	private EventPopupWindow popupMenu;
	private TextView collectText, praiseText,browseText;
	/**
	 * Record from the last successful detail load; it stays null until then, and the handlers that
	 * read it either return early on null or check it first.
	 */
	private Map<String, Object> dataMap;
	/**
	 * Category from the record's "消息类别": "12" and "13" use the web fragment, any other value uses
	 * the native fragment. It is empty before the first load, so an early refresh command takes
	 * the loadDetail path.
	 */
	private String msgType = "";
	/**
	 * Set by onSharePossibilityChanged. While true, the share command asks the page's script to
	 * share. It is cleared after a back step inside the web view, because the newly shown page has
	 * not reported yet.
	 */
	private boolean webShareReady = false;
	/**
	 * Follows the record's "不显示分享按钮" field: "1" hides the share entries, "0" shows them, and any
	 * other value keeps the previous setting.
	 */
	private boolean showShare = true;
	private View bottomLayout;
	/**
	 * When false, the group chat command lets a logged-in user open the chat without the signed-up
	 * check. applyMsgType resets it to true, and the load callback may clear it again afterwards.
	 */
	private boolean chatEnabled = true;
	/**
	 * Prefix for every server request in this class, chosen once in readIntent.
	 */
	private String baseUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_wisq_eventinfo);
		// Passes urlExecEvent, the listener that forwards to handleUrlCommand, to the tag UI setup
		// for this layout. The field initializer has already run, so the listener is non-null
		// here.
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// Must come after setContentView, because initViews looks up views and adds fragments into
		// layout_frg_content.
		readIntent();
	}

	protected void readIntent() {
		String sId = getIntent().getStringExtra("itemId");
		this.typeId = getIntent().getStringExtra("typeId");
		this.jurisdiction = getIntent().getStringExtra("jurisdiction");

		// An "hdapptype" extra of "sqgj" selects a fixed alternate server. Any other value,
		// including a missing one, uses the app's current base URL.
		if ("sqgj".equals(getIntent().getStringExtra("hdapptype"))) {
			baseUrl = "http://app.community.example:81/ba_sqgj/";
		} else
			baseUrl = UserApp.getCurrentBaseUrl();

		// The id arrives as a string extra and is converted once here. Every later URL and post
		// uses this int.
		this.itemId = DataUtils.toInt(sId);
		initViews();
	}

	private void initViews() {
		bottomLayout = (View) findViewById(R.id.layout_bottom);
		collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
		praiseLayout = (LinearLayout) findViewById(R.id.ll_praise);
		browseLayout = (LinearLayout) findViewById(R.id.ll_browse);
		shareLayout = (LinearLayout) findViewById(R.id.ll_share);

		collectImage = (ImageView) findViewById(R.id.iv_collect);
		collectText = (TextView) findViewById(R.id.tv_collect);
		praiseImage = (ImageView) findViewById(R.id.iv_praise);
		praiseText = (TextView) findViewById(R.id.tv_praise);
		browseText = (TextView) findViewById(R.id.tv_browse);
		moreButton = (ImageView) findViewById(R.id.etc);
		closeButton = (ImageView) findViewById(R.id.close);
		chatImage = (ImageView) findViewById(R.id.iv_chat);

		// Both fragments go into the same container and are hidden right after being added;
		// applyMsgType later shows one of them. The null checks keep a single instance of each per
		// activity object, and both receive the full intent extras as arguments.
		if (webFragment == null) {
			webFragment = new SqWebFragment();
			webFragment.setArguments(getIntent().getExtras());
			webFragment.setPageListener(this);
			// The add and the hide are two separate transactions, each committed with state loss
			// allowed, so a commit after state saving does not throw.
			addFragment(R.id.layout_frg_content, webFragment, "frg_event_web");
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.hide(webFragment);
			transaction.commitAllowingStateLoss();
			webFragment.onUrlExecEvent = urlExecEvent;
		}
		if (eventFragment == null) {
			eventFragment = new EventDetailFragment();
			// The detail fragment gets the host reference and the same command listener, which it
			// uses for its own buttons such as signUpButton.
			eventFragment.setHostActivity(this);
			eventFragment.setArguments(getIntent().getExtras());
			addFragment(R.id.layout_frg_content, eventFragment, "frg_event");
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.hide(eventFragment);
			transaction.commitAllowingStateLoss();
			eventFragment.urlExecListener = urlExecEvent;
		}

	}

	@Override
	public void onBackPressed() {
		// Back first steps back through the web fragment's history. Only when handleBack returns
		// false does the activity close.
		if (webFragment != null && webFragment.handleBack()) {
			webShareReady = false;
		} else {
			super.onBackPressed();
		}
	}

	public boolean handleUrlCommand(View btn, String urlPage) {
		if (urlPage.startsWith("cmd://return/")) {
			if (webFragment != null && webFragment.handleBack()) {
				webShareReady = false;
			} else {
				finish();
			}
			return true;

		} else if (urlPage.startsWith("cmd://close/")) {
			// Calls the page's pause_video inside a script try/catch, so pages without that
			// function just ignore the call before the activity finishes.
			webFragment.webView.loadUrl("javascript:try{pause_video();}catch(ex){}");
			finish();
			return true;
		} else if (urlPage.startsWith("cmd://refresh/")) {
			// Web categories reload the page as it stands. Every other category, including the
			// empty msgType before the first load, refetches the record with a progress indicator.
			if (msgType.equals("13") || msgType.equals("12")) {
				if (webFragment != null)
					webFragment.webView.reload();
			} else {
				loadDetail(true);
			}

			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}

			return true;

		} else if (urlPage.startsWith("cmd://showPop/")) {
			if (popupMenu == null) {
				popupMenu = new EventPopupWindow(this, urlExecEvent);
			}
			// The x offset is the screen width minus the popup width. For example, a 1080-pixel
			// screen and a 400-pixel popup give 680, which is passed as the drop-down offset from
			// moreButton.
			WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			int xPopWindow = display.getWidth() - popupMenu.getWidth();
			// 判断是否含有分享(若没有则分享按钮不显示在弹出列表中)
			View shareView = CtActEnvHelper.findViewByTag(
					popupMenu.getContentView(), "cmd://share/");
			if (shareView != null) {
				if (showShare)
					shareView.setVisibility(View.VISIBLE);
				else
					shareView.setVisibility(View.GONE);
			}

			popupMenu.showAsDropDown(moreButton, xPopWindow, 0);
			return true;

		} else if (urlPage.startsWith("cmd://share/")) {
			// shareData is only built by bindWebData or bindNativeData, so a share request before
			// the first load is consumed and does nothing.
			if (shareData == null)
				return true;

			// When the page has declared it can share, sharing is handed to its use_native_share
			// script. Otherwise ShareHelper shares natively with shareDesc.
			if (webFragment != null && webShareReady
					&& webFragment.webView != null) {
				webFragment.webView.loadUrl("javascript:try{use_native_share();}catch(ex){}");
			} else {
				ShareHelper.share(this, "share", "分享",shareDesc,shareData);
			}

			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		} else if (urlPage.startsWith("cmd://wx_hit_fav/")) {
			// Every hit command that needs a user redirects a logged-out user to the login check
			// instead of posting.
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			} else {
				this.postHit(2, "收藏");
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		} else if (urlPage.startsWith("cmd://wx_hit_unfav/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			} else {
				this.postHit(-2, "取消收藏");
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;

		} else if (urlPage.startsWith("cmd://wx_hit_signup/")) {

			// When the record's remark carried an "[OPER_URL]" marker, sign-up opens that URL in
			// ShowWebView, with no login or phone check.
			if (operUrl != null && operUrl.length() > 0) {
				Intent intent = new Intent();
				intent.setClass(SqWisqEventInfoActivity.this, ShowWebView.class);
				intent.putExtra("url", operUrl);
				intent.putExtra("title", title);
				startActivity(intent);
			} else {
				if (!UserApp.getInstance().isLoggedIn()) {
					UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
				} else if (UserApp.getInstance().getPhoneNum() == null
						|| UserApp.getInstance().getPhoneNum().length() == 0) {
					UserApp.gotoUrlFromContext(this,
							"cmd://sww/?checkBindPhone=1&alertBindPhoneMsg=报名需要手机号码作为联系方式，请先绑定手机号码");
				} else {
					// The sign-up hit (type 6) is posted only from the positive button. The
					// negative button has a null listener and just closes the dialog.
					AlertDialog alertDialog = UserApp
							.createAlertBuilder(SqWisqEventInfoActivity.this)
							.setTitle("提示")
							.setMessage("您好，是否报名此活动？")
							.setPositiveButton("是，立即报名",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											postHit(6, "报名");
										}
									}).setNegativeButton("否，我再想想", null).create();
					UserApp.showDialog(alertDialog);
				}
			}
			return true;
		} else if (urlPage.startsWith("cmd://wx_hit_unsignup/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			} else {
				AlertDialog alertDialog = UserApp
						.createAlertBuilder(SqWisqEventInfoActivity.this)
						.setTitle("提示")
						.setMessage("您好，确定取消报名活动？")
						.setPositiveButton("是，立即取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										postHit(-6, "取消报名");
									}
								}).setNegativeButton("否，我点错了", null)
						.create();
				UserApp.showDialog(alertDialog);
			}
			return true;

		} else if (urlPage.startsWith("cmd://groupChat/")) {
			// If the record lists any "优惠券" or "团购券" entries, the user gets a direct chat with the
			// author through startChat. Otherwise the group chat id is needed, and a missing or
			// empty id consumes the command silently.
			if (dataMap == null)
				return true;
			List<Map<String, Object>> coupons = DataUtils.getMapList(dataMap,
					null, "优惠券", "优惠券");
			List<Map<String, Object>> groupCoupons = DataUtils.getMapList(dataMap,
					null, "团购券", "团购券");

			if ((coupons != null && coupons.size() > 0)
					|| (groupCoupons != null && groupCoupons.size() > 0)) {
				startChat("" + UserApp.getInstance().getUserId(),// userId
						DataUtils.toStr(dataMap.get("作者编号")),// resId
						DataUtils.toStr(dataMap.get("作者名称")));// title
				return true;
			} else {
				if (groupChatId == null || groupChatId.length() == 0) {
					return true;
				}
				// The sign-up button's text serves as the signed-up state here; it reads "取消报名"
				// only after setCancelSignUpButton. Category "13", an operUrl or a false
				// chatEnabled also let the user in.
				if (eventFragment.signUpButton.getText().toString()
						.equals("取消报名")
						|| msgType.equals("13") || (operUrl != null && operUrl.length() > 0) || !chatEnabled) {
					if (!UserApp.getInstance().isLoggedIn()) {
						UserApp.gotoUrlFromContext(this,
								"cmd://sww/?checkLogin=4");
					} else {
						UserApp.gotoUrlWithContext(SqWisqEventInfoActivity.this,
								"act://showChatMsgs/?title="
										+ Uri.encode(getIntent().getStringExtra("title"))
										+ "&chatId=" + groupChatId + "&groupId=");
					}
				} else {
					UserApp.showShortToast("您还未报名，报名后才能聊天！");
				}
				if (popupMenu != null && popupMenu.isShowing()) {
					popupMenu.dismiss();
				}
				return true;
			}

		} else if (urlPage.startsWith("cmd://hd_delete/")) {
			// Deletion runs only after confirmation and uses the record's "ID".
			AlertDialog alertDialog = UserApp
					.createAlertBuilder(SqWisqEventInfoActivity.this)
					.setTitle("删除活动")
					.setMessage("是否删除该活动？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteEvent(DataUtils.toStr(dataMap.get("ID")));
								}
							}).setNegativeButton("否", null).create();
			UserApp.showDialog(alertDialog);
			return true;

		} else if (urlPage.startsWith("cmd://hd_modify/")) {
			if (dataMap != null) {
				Intent intent = new Intent(this, SqModifyEventActivity.class);
				Bundle b = new Bundle();
				b.putString("jurisdiction", jurisdiction);
				b.putString("typeId", typeId);
				// Copies dataMap into a new HashMap so the extra is stored as a Serializable
				// object, together with the jurisdiction and typeId from the intent.
				b.putSerializable("dataMap", new HashMap<String, Object>(
						dataMap));
				intent.putExtras(b);
				startActivity(intent);
			}
			return true;

		} else if (urlPage.startsWith("cmd://check_coupon/")) {
			if (dataMap != null) {
				// Opens the single "优惠券" map, passing its "ID" and its "是否过期" value as STATUS. A
				// null map does nothing.
				Map<String, Object> couponMap = DataUtils.toMap(dataMap
						.get("优惠券"));
				if (couponMap != null)
					UserApp.gotoUrlWithContext(
							SqWisqEventInfoActivity.this,
							"act://"
									+ BusinessCouponInfoActivity.class
											.getName()
									+ "/?itemId="
									+ DataUtils.toStr(couponMap
											.get("ID"))
									+ "&STATUS="
									+ DataUtils.toStr(couponMap
											.get("是否过期")));
			}
			return true;
		} else if (urlPage.startsWith("cmd://wx_bug/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			} else {
				if (dataMap != null) {
					// Buying works on the first "团购券" entry. Its JSON, the encoded "标题", the first
					// attachment's "ID" (or an empty string when there is none), the record "ID"
					// and couponType 0 form the pay_detail URL.
					List<Map<String, Object>> couponInfo = DataUtils.getMapList(
							dataMap, null, "团购券", "团购券");
					if (couponInfo != null && couponInfo.size() > 0) {
						List<Map<String, Object>> attachs = DataUtils.getMapList(
								dataMap, null, "附件信息", "附件信息");
						UserApp.gotoUrlWithContext(
								SqWisqEventInfoActivity.this,
								"act://pay_detail/?orderInfo="
										+ Uri.encode(DataUtils.toJson(couponInfo.get(0)))
										+ "&activityName="
										+ Uri.encode(DataUtils.toStr(dataMap.get("标题")))
										+ "&picId="
										+ (attachs.size() > 0 ? DataUtils.toStr(attachs.get(0).get(
												"ID")) : "")
										+ "&activityId="
										+ DataUtils.toStr(dataMap.get("ID"))
										+ "&couponType=" + 0);
					}
				}
			}
			return true;
		} else if (urlPage.startsWith("cmd://wx_groupdetail/")) {
			if (dataMap != null) {
				// Opens the first group coupon's detail page with its "ID" and "是否过期" values.
				// Records without group coupons leave the command consumed and do nothing.
				List<Map<String, Object>> couponInfo = DataUtils.getMapList(dataMap,
						null, "团购券", "团购券");
				if (couponInfo != null && couponInfo.size() > 0) {
					UserApp.gotoUrlWithContext(SqWisqEventInfoActivity.this,
							"act://"
									+ BusinessGroupCouponInfoActivity.class
											.getName()
									+ "/?itemId="
									+ DataUtils.toStr(couponInfo.get(0)
											.get("ID"))
									+ "&STATUS="
									+ DataUtils.toStr(couponInfo.get(0).get(
											"是否过期")));
				}
			}
			return true;
		} else if (urlPage.contains("cmd://wx_praise")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			} else {
				this.postHit(1, "赞");
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		} else if (urlPage.contains("cmd://wx_unpraise")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			} else {
				this.postHit(-1, "赞");
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		}

		return false;
	}

	/**
	 * Created in a field initializer, so it exists before onCreate hands it to the tag UI and to
	 * both fragments.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

		@Override
		public boolean doExecUrl(Activity sender, View view, String urlPage) {
			return handleUrlCommand(view, urlPage);
		}
	};

	/**
	 * Posts one hit to action=hit with the user id, device and app strings, the item id, the hit
	 * type and its name. The success callback switches on hitType: 2 and -2 collect and uncollect,
	 * 6 and -6 sign up and cancel, 1 and -1 praise and unpraise. Errors show a dialog titled with
	 * hitTypeName.
	 */
	private void postHit(int hitType, final String hitTypeName) {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (hitType == 2) {// 收藏
					UserApp.showShortToast("收藏成功");
					setCollected();
				} else if (hitType == -2) {
					UserApp.showShortToast("取消成功");
					setUncollected();
				} else if (hitType == 6) {// 报名
					// A successful sign-up also reports joining the group chat (using groupChatId)
					// and switches the button to its cancel form.
					recordGroupVisit();// 统计报名信息
					setCancelSignUpButton();
					UserApp.showDialogMessage(SqWisqEventInfoActivity.this,
							"报名成功", "恭喜您获得1积分");
				} else if (hitType == -6) {// 取消报名
					UserApp.showShortToast("取消成功");
					// A successful cancellation reports leaving the group and restores the sign-up
					// button.
					recordGroupLeave();// 统计离开群信息
					setSignUpButton();
				} else if (hitType == 1) {// 赞
					setPraised();
				} else if (hitType == -1) {
					setUnpraised();
				}
			}

			@Override
			public void onDataError(String message) {
				UserApp.showDialogMessage(SqWisqEventInfoActivity.this,
						hitTypeName, message);
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(hitTypeName + "操作中止");
			}
		});
		ldr.custDataUrl = baseUrl + "ctweixun.nx?action=hit";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		map.put(
				"devInfo",
				UserApp.getInstance().getPlatformName()
						+ "::"
						+ UserApp.getInstance().getDeviceId2()
						+ "::"
						+ UserApp.getInstance().getDeviceModel());
		map.put("appInfo", UserApp.getAppType() + "::"
				+ UserApp.getAppPackage() + "::"
				+ UserApp.getAppVersion());
		map.put("itemId", itemId);
		map.put("hitType", hitType);
		map.put("hitTypeName", hitTypeName);
		// The current time in milliseconds as a string, so every post carries a different value.
		map.put("tk", Long.toString(System.currentTimeMillis()));

		ldr.postParams = map;
		// User-triggered hits show progress, unlike the silent recordHit, which posts the same
		// parameters.
		ldr.showProgress = true;
		ldr.init(this, 1);
		ldr.loadData();
	}

	/**
	 * The text and the tag change together. The tag decides which command the next click sends,
	 * and the text is what the group chat check reads.
	 */
	protected void setSignUpButton() {
		if (eventFragment != null) {
			eventFragment.signUpButton.setText("立即报名");
			eventFragment.signUpButton
					.setTag("cmd://wx_hit_signup/");
		}
	}

	protected void setCancelSignUpButton() {
		if (eventFragment != null) {
			eventFragment.signUpButton.setText("取消报名");
			eventFragment.signUpButton
					.setTag("cmd://wx_hit_unsignup/");
		}
	}

	/**
	 * The tag now sends the uncollect command (type -2) on the next click. setUncollected is the
	 * exact reverse.
	 */
	public void setCollected() {
		collectLayout.setTag("cmd://wx_hit_unfav/");
		collectImage.setImageDrawable(getResources().getDrawable(
				R.drawable.wisq_collect));
		collectText.setText("已收藏");
	}

	/**
	 * Only the tag and the icon change; the praise count text keeps the number from the last load.
	 */
	public void setPraised() {
		praiseLayout.setTag("cmd://wx_unpraise");
		praiseImage.setImageDrawable(getResources().getDrawable(R.drawable.wisq_praise));
	}

	public void setUnpraised() {
		praiseLayout.setTag("cmd://wx_praise");
		praiseImage.setImageDrawable(getResources().getDrawable(R.drawable.wisq_unpraise));
	}

	public void setUncollected() {
		collectLayout.setTag("cmd://wx_hit_fav/");
		collectImage.setImageDrawable(getResources().getDrawable(
				R.drawable.wisq_uncollect));
		collectText.setText("收藏");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the superclass call, results also go to the app-level dispatcher with this
		// activity and the same request and result codes.
		UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);

	}

	@Override
	protected void onResume() {
		// Page tracking runs before the superclass call, and the load check after it.
		PageTrackHelper.onPageResume(this);
		super.onResume();
		loadIfNeeded();
	}

	private void loadIfNeeded() {
		if (!loaded) {
			loadDetail(true);
			loaded = true;
		}
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}

	/**
	 * The callback's order matters. bindWebData or bindNativeData creates shareData and sets title
	 * and content before setShareData reads them. applyMsgType resets chatEnabled to true, so the
	 * coupon and author checks that may clear it must come after it.
	 */
	public void loadDetail(boolean showProgress) {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Stored before anything else, because checkCollectState, the counter texts and
				// the later checks read the field rather than loader.dataMap.
				SqWisqEventInfoActivity.this.dataMap = loader.dataMap;
				msgType = DataUtils
						.toStr(loader.dataMap.get("消息类别"));
				// “不显示分享按钮”字段值
				String notShowShareButton = DataUtils
						.toStr(loader.dataMap
								.get("不显示分享按钮"));
				if ("1".equals(notShowShareButton))
					showShare = false;
				else if ("0".equals(notShowShareButton))
					showShare = true;
				checkCollectState();
				browseText.setText(DataUtils.toStr(dataMap.get("看过次数")));
				praiseText.setText(DataUtils.toStr(dataMap.get("被赞次数")));
				// Records a view (hit type 4, "看过") using the record's own "ID" rather than the
				// itemId field.
				recordHit(4, "看过", DataUtils.toInt(loader.dataMap.get("ID")));// 浏览数据
				// 用于统计
				if (msgType.equals("12") || msgType.equals("13")) {
					bindWebData(loader.dataMap);
				} else {
					bindNativeData(loader.dataMap);
				}
				setShareData();
				applyMsgType(
						DataUtils.toStr(loader.dataMap
								.get("消息类别")),
						DataUtils.toStr(loader.dataMap
								.get("不显示报名按钮")));

				// Only category "11" checks for coupons, group coupons or vouchers. If any list is
				// non-empty, chat skips the signed-up check and the chat icon is swapped.
				if (msgType.equals("11")) {
					// 优惠券
					List<Map<String, Object>> coupons = DataUtils.getMapList(
							SqWisqEventInfoActivity.this.dataMap, null,
							"优惠券", "优惠券");
					// 团购券
					List<Map<String, Object>> groupCoupons = DataUtils.getMapList(
							SqWisqEventInfoActivity.this.dataMap, null,
							"团购券", "团购券");
					// 代金券
					List<Map<String, Object>> vouchers = DataUtils.getMapList(
							SqWisqEventInfoActivity.this.dataMap, null,
							"代金券", "代金券");

					if ((coupons != null && coupons.size() > 0)
							|| (groupCoupons != null && groupCoupons.size() > 0)
							|| (vouchers != null && vouchers.size() > 0)) {
						chatEnabled = false;
						chatImage.setImageDrawable(getResources().getDrawable(R.drawable.wisq_chat));
					}
				}
				// When the logged-in user is the record's author, chat is opened without the
				// signed-up check.
				if (UserApp.getInstance().getUserId() == DataUtils
						.toInt(dataMap.get("作者编号"))) {
					chatEnabled = false;
				}
			}

			@Override
			public void onDataError(String message) {
				// A failed load shows the server message, prefixed with a newline, through
				// showDialogMessageWithFinish.
				UserApp.showDialogMessageWithFinish(
						SqWisqEventInfoActivity.this, "", "\n" + message, true);
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("操作中止");
			}
		});

		ldr.custDataUrl = baseUrl + "ctweixun.nx?action=msgView&userId=" + UserApp.getInstance().getUserId()
				+ "&itemId=" + itemId;
		ldr.init(this, 1);
		ldr.showProgress = showProgress;
		// showProgress true uses refreshData and false uses loadData; every call in this class
		// passes true.
		if (showProgress)
			ldr.refreshData();
		else
			ldr.loadData();
	}

	// 应用消息类别
	private void applyMsgType(String s, String notShowRegistrationButton) {
		// Example results: "13" hides the bottom bar and the chat icon, shows moreButton and the
		// web fragment. "12" keeps the bottom bar and the chat icon, and shows the web fragment.
		// "10" shows praise and hides browse and the chat icon, with the native fragment. Any
		// other value shows chat and browse, hides praise and uses the native fragment.
		chatEnabled = true;
		// Null, the literal text "null" and the empty string all fall back to "11". The result is
		// written back to msgType, so later commands see "11".
		if (s == null || s.equals("null") || s.length() == 0) {
			s = "11";
		}
		msgType = s;
		if (s.equals("13")) {
			bottomLayout.setVisibility(View.GONE);
			moreButton.setVisibility(View.VISIBLE);
			chatImage.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
			if (showShare)
				shareLayout.setVisibility(View.VISIBLE);
			else
				shareLayout.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
			chatImage.setVisibility(View.VISIBLE);
		}
		if (s.equals("13") || s.equals("12")) {
			// findFragment confirms each fragment is attached under its tag before hiding or
			// showing it.
			if (eventFragment != null && findFragment("frg_event") != null)
				hideFragment(eventFragment);
			if (webFragment != null && findFragment("frg_event_web") != null) {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.show(webFragment);
				transaction.commitAllowingStateLoss();
			}
		} else {// 包括s为null或空的情况
			bottomLayout.setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.GONE);
			if (s.equals("10")) {
				chatImage.setVisibility(View.GONE);
				praiseLayout.setVisibility(View.VISIBLE);
				browseLayout.setVisibility(View.GONE);
			} else {
				chatImage.setVisibility(View.VISIBLE);
				praiseLayout.setVisibility(View.GONE);
				browseLayout.setVisibility(View.VISIBLE);
			}
			if (showShare)
				shareLayout.setVisibility(View.VISIBLE);
			else
				shareLayout.setVisibility(View.GONE);

			// A "不显示报名按钮" value of "1" turns off the signed-up check for chat.
			if ("1".equals(notShowRegistrationButton))
				chatEnabled = false;
			if (webFragment != null && findFragment("frg_event_web") != null)
				hideFragment(webFragment);
			if (eventFragment != null && findFragment("frg_event") != null) {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.show(eventFragment);
				transaction.commitAllowingStateLoss();
			}
		}
		// The shared fragment container is made visible last, after the right fragment has been
		// chosen.
		findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
	}

	/**
	 * Fills in the share parameters once a bind method has created shareData. The image URL uses
	 * the first attachment with sizeType=3 and a timestamp cacheKey, or stays empty when there are
	 * no attachments. The click link reopens this page by item id and encoded title.
	 */
	private void setShareData() {
		if (shareData == null)
			return;

		List<Map<String, Object>> attachList = DataUtils.getMapList(dataMap, null,
				"附件信息", "附件信息");
		String aPicUrl = "";

		if (attachList.size() != 0)
			aPicUrl = baseUrl + "ctweixun.nx?action=getPic&picId=" + attachList.get(0).get("ID")
					+ "&sizeType=3&cacheKey=" + System.currentTimeMillis();

		String shareUrl = "app://sq_eventinfo/?" + "itemId=" + itemId
				+ "&title=" + Uri.encode(title);
		Map<String, String> shareMap = new HashMap<String, String>();
		shareMap.put("qid", OrgStore.getCurSqPId());
		shareMap.put("sqid", OrgStore.getCurSqId());
		shareMap.put("groupId", OrgStore.getCurGroupId());
		shareMap.put("clicklink", shareUrl);
		shareMap.put("imgurl", aPicUrl);
		shareMap.put("title", title);
		shareMap.put("content", content);
		shareMap.put("sqtitle", OrgStore.getAnyOrgName(this));

		shareData.setShareParams(shareMap);
	}

	protected void bindWebData(Map<String, Object> map) {
		List<Map<String, Object>> attachList = DataUtils.getMapList(map, null,
				"附件信息", "附件信息");
		// Missing values pass through DataUtils.toStr before use. An empty "分享描述" falls back to
		// the content text, so the share description is never empty when content is present.
		groupChatId = DataUtils.toStr(map.get("群组会话编号"));
		title = DataUtils.toStr(map.get("标题"));
		content = DataUtils.toStr(map.get("内容"));
		shareDesc = DataUtils.toStr(map.get("分享描述"));
		if (shareDesc.length() == 0) {
			shareDesc = content;
		}
		shareData = new ShareContent();
		// The share image is the first attachment's URL at sizeType=1. With no attachments, the
		// bundled square logo bitmap is used instead.
		if (attachList.size() != 0)
			shareData
					.setImage((Object) (baseUrl + "ctweixun.nx?action=getPic&picId="
							+ attachList.get(0).get("ID") + "&sizeType=1"));
		else {
			shareData.setImage(BitmapFactory.decodeResource(getResources(),
					R.drawable.logo_square_corner));
		}
		// In web categories, "内容" is the page to open. It is passed unchanged to both the share
		// content and webFragment.openUrl.
		String contentStr = "" + map.get("内容");
		shareData.setContent(contentStr);
		shareData.setTitle("" + map.get("标题"));
		shareData.setRequestCode(RequestCodeHolder.getRequestCode());
		shareData.setConfigValue(SqAppConfig.getConfigValue());

		shareData.setItemId("" + itemId);

		// The text after the first "[OPER_URL]" marker becomes operUrl. For example, a remark of
		// "note[OPER_URL]abc" has the marker at index 4, so the substring starts at 14 and gives
		// "abc".
		String contentTmp = DataUtils.toStr(map.get("备注"));
		String url = "[OPER_URL]";
		if (contentTmp != null && contentTmp.contains(url)) {
			operUrl = contentTmp.substring(
					contentTmp.indexOf(url) + url.length(),
					contentTmp.length());
			setSignUpButton();
		}
		if (webFragment != null && webFragment.webView != null) {
			// Clears the web view's history before the new page opens, so back does not step into
			// pages from an earlier load.
			webFragment.webView.clearHistory();
			webFragment.openUrl(contentStr);

			webFragment.setShareDesc(shareDesc);
		}
	}

	// 当活动的消息类型为公用的“11”或者活动内置代码块时，数据显示
	protected void bindNativeData(Map<String, Object> map) {

		// "附件信息"
		List<Map<String, Object>> attachList = DataUtils.getMapList(map, null,
				"附件信息", "附件信息");
		// Extracts the same fields and share image as bindWebData. The share content here is a
		// server view URL built from the trimmed base URL and the item id, and the record is then
		// handed to eventFragment.bindData.
		groupChatId = DataUtils.toStr(map.get("群组会话编号"));
		title = DataUtils.toStr(map.get("标题"));
		content = DataUtils.toStr(map.get("内容"));
		shareDesc = DataUtils.toStr(map.get("分享描述"));
		if (shareDesc.length() == 0) {
			shareDesc = content;
		}
		// 设置分享数据
		shareData = new ShareContent();
		if (attachList.size() != 0)
			shareData
					.setImage((Object) (baseUrl + "ctweixun.nx?action=getPic&picId="
							+ attachList.get(0).get("ID") + "&sizeType=1"));
		else {
			shareData.setImage(BitmapFactory.decodeResource(getResources(),
					R.drawable.logo_square_corner));
		}
		String contentStr = UserApp.getInstance().getBaseUrlTrimmed() + "/ct/cv.nx?&m=1" + "&cvId=10581&itemId="
				+ itemId;// 内容
		shareData.setContent(contentStr);
		shareData.setTitle("" + map.get("标题"));
		shareData.setItemId("" + itemId);
		shareData.setRequestCode(RequestCodeHolder.getRequestCode());
		// eventFragment is used here without a null check; initViews has always created it by the
		// time a load callback runs.
		shareData.setConfigValue(SqAppConfig.getConfigValue());

		// 将获取的数据传入EventDetailFragment
		eventFragment.bindData(map);

	}

	/**
	 * On success it shows a toast, bumps the user's data update counter, removes the
	 * "REFRESH_CUR_ORG" user parameter and closes the activity. Failure and cancellation only show
	 * a message, so the page stays open.
	 */
	private void deleteEvent(String eventId) {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.showShortToast("活动删除成功");
				UserApp.getInstance().incDataUpdateCounter(
						"PLAZAWXBBS_"
								+ UserApp.getInstance().getUserId());
				UserParams.removeParams("REFRESH_CUR_ORG");
				finish();
			}

			@Override
			public void onDataError(String message) {
				UserApp.showDialogMessage(SqWisqEventInfoActivity.this,
						"活动删除失败", message);
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("活动删除失败");
			}
		});
		ldr.showProgress = false;
		ldr.custDataUrl = baseUrl + "ct/utf8cv.nx?dataType=json&cvId=12004"
				+ "&addparam_USRID=" + UserApp.getInstance().getUserId()
				+ "&addparam_DXID=" + eventId + "&addparam_DXType=0";
		ldr.cacheExpireTm = 0;
		ldr.init(this, 1);
		ldr.loadData();
	}
	
	/**
	 * Asks the server for the user's collect hit (hitType=2). Only a "hitCount" value equal to the
	 * string "1" marks the item as collected; any other value sets the uncollected state, and
	 * errors are ignored.
	 */
	private void checkCollectState() {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if ("1".equals(loader.dataMap.get("hitCount"))) {// 已有收藏
					setCollected();
				} else {
					setUncollected();
				}
			}

			@Override
			public void onDataError(String message) {
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
			}
		});
		ldr.custDataUrl = baseUrl + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId()
				+ "&itemId=" + itemId + "&hitType=2";
		ldr.cacheExpireTm = 0;
		ldr.needVerifyCode = true;
		ldr.showProgress = false;
		ldr.init(this, 1);
		ldr.loadData();
	}
	
	/**
	 * Same query as checkCollectState but for hitType=6. It sets the sign-up button to its cancel
	 * form or back to sign-up; errors leave the button unchanged.
	 */
	public void checkSignUpState() {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if ("1".equals(loader.dataMap.get("hitCount")))// 已有报名
					setCancelSignUpButton();
				 else 
					setSignUpButton();
			}

			@Override
			public void onDataError(String message) {
			}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
			}
		});
		ldr.custDataUrl = baseUrl + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId()
				+ "&itemId=" + itemId + "&hitType=6";// 报名
		ldr.cacheExpireTm = 0;
		ldr.needVerifyCode = true;
		ldr.showProgress = false;
		ldr.init(this, 1);
		ldr.loadData();
	}

	/**
	 * Posts the same parameters as postHit, but without progress or callbacks, so failures go
	 * unnoticed. The itemId parameter shadows the field, and the caller passes the record's "ID".
	 */
	private void recordHit(int cvType, String hitTypeName, int itemId) {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {

			}

			@Override
			public void onDataError(String message) {

			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}
		});

		ldr.custDataUrl = baseUrl + "ctweixun.nx?action=hit";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		map.put(
				"devInfo",
				UserApp.getInstance().getPlatformName()
						+ "::"
						+ UserApp.getInstance().getDeviceId2()
						+ "::"
						+ UserApp.getInstance().getDeviceModel());
		map.put("appInfo", UserApp.getAppType() + "::"
				+ UserApp.getAppPackage() + "::"
				+ UserApp.getAppVersion());
		map.put("itemId", itemId);
		map.put("hitType", cvType);
		map.put("hitTypeName", hitTypeName);
		map.put("tk", Long.toString(System.currentTimeMillis()));

		ldr.postParams = map;
		ldr.cacheExpireTm = 0;
		ldr.needVerifyCode = true;
		ldr.showProgress = false;
		ldr.init(this, 1);
		ldr.loadData();
	}
	
	/**
	 * Reports joining groupChatId after a successful sign-up. If groupChatId has not been loaded,
	 * the URL carries whatever value it holds.
	 */
	public void recordGroupVisit() {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
			}

			@Override
			public void onDataError(String message) {

			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}
		});
		ldr.custDataUrl = baseUrl + "ct/utf8cv.nx?dataType=json&cvId=11681"
				+ "&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId()
				+ "&addparam_groupId=" + groupChatId;// 进入群
		ldr.cacheExpireTm = 0;
		ldr.needVerifyCode = true;
		ldr.showProgress = false;
		ldr.init(this, 1);
		ldr.loadData();
	}
	
	/**
	 * Mirror of recordGroupVisit for leaving, called after a sign-up is cancelled.
	 */
	private void recordGroupLeave() {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
			}

			@Override
			public void onDataError(String message) {

			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}
		});
		ldr.custDataUrl = baseUrl + "ct/utf8cv.nx?dataType=json&cvId=11682"
				+ "&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId()
				+ "&addparam_groupId=" + groupChatId;// 离开群
		ldr.cacheExpireTm = 0;
		ldr.needVerifyCode = true;
		ldr.showProgress = false;
		ldr.init(this, 1);
		ldr.loadData();
	}

	@Override
	public void onSharePossibilityChanged(boolean enable) {
		// Stored so the next share command knows whether to hand sharing to the page script.
		webShareReady = enable;
	}

	@Override
	public void onPageFinished2(WebView view, String page) {
		// The close button appears only while the web view has history to go back through;
		// otherwise only the return command is left.
		if(view.canGoBack()) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks the server to open a direct chat between userId and resId. Only a resultCode of "0"
	 * opens the chat screen, using the returned "chatId", groupId 0 and the encoded title; any
	 * other code shows a failure toast.
	 */
	public void startChat(String userId, String resId, final String title) {
		CtUrlDataLoader ldr = new CtUrlDataLoader();
		ldr.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				String errCode = DataUtils.toStr(loader.resultCode);
				if ("0".equals(errCode)) {
					String resultValue = DataUtils.toStr(loader.dataMap
							.get("chatId"));
					UserApp.gotoUrlWithContext(SqWisqEventInfoActivity.this,
							"act://showChatMsgs/?chatId=" + resultValue
									+ "&groupId=" + 0 + "&title=" + Uri.encode(title));
				} else {
					UserApp.showShortToast("发起聊天失败");
				}
			}

			@Override
			public void onDataError(String message) {
				UserApp.showDialogMessage(SqWisqEventInfoActivity.this,
						"聊天", message);
			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}
		});
		ldr.custDataUrl = baseUrl + "ctweixun.nx?action=newChat&userId="
				+ userId + "&resId=" + resId;
		ldr.cacheExpireTm = 0;
		ldr.needVerifyCode = true;
		ldr.showProgress = false;
		ldr.init(this, 1);
		ldr.loadData();
	}
}
