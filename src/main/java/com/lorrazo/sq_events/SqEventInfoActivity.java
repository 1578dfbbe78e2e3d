package com.lorrazo.sq_events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActEnvHelper.OnCtViewUrlExecEvent;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.common.webview.ShowWebView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.SqWebFragment;
import com.lorrazo.sq_common.config.RequestCodeHolder;
import com.lorrazo.sq_common.config.SqAppConfig;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.sq_coupon.BusinessCouponInfoActivity;
import com.lorrazo.sq_coupon.BusinessGroupCouponInfoActivity;
import com.lorrazo.sq_events.publish.SqModifyEventActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqEventInfoActivity extends CtFragmentActivity implements SqWebFragment.PageListener
{
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				TextUtils.equals(payResult.getResultStatus(), "9000");
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Native view of the event, added in bindViews and shown by applyMessageState for every
	 * message type except 12 and 13.
	 */
	private EventFragment eventFragment;
	/**
	 * Web view of the event for types 12 and 13; as PageListener it reports share ability and page
	 * loads back through onSharePossibilityChanged and onPageFinished2.
	 */
	private SqWebFragment webFragment;

	private ShareContent shareContent;
	private String content;
	private String shareDesc;
	private String eventTitle;
	private ImageView shareButton;
	private Button signUpButton;
	private String typeId;
	private ImageView closeButton;
	/**
	 * One listener is given to the layout, both fragments and the popup menu, so tag URLs from any
	 * of them reach handleCommand.
	 */
	OnCtViewUrlExecEvent urlExecListener = new OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity ctxView, View curView, String url) {
			return handleCommand(curView, url);
		}
	};
	private String chatId;
	/**
	 * Parsed from the itemId string extra with DataUtils.toInt; it goes into the load, hit and
	 * status requests and into the share links.
	 */
	protected int itemId = 0;
	/**
	 * Set as soon as the first load request starts, not when it succeeds.
	 */
	protected boolean dataLoaded = false;
	private ImageView moreButton;
	private EventPopupWindow popupMenu;
	private LinearLayout collectLayout;
	private LinearLayout groupChatLayout;
	/**
	 * Set only by bindWebEventData from the text after the [OPER_URL] marker. When non-empty,
	 * sign-up opens it in ShowWebView instead of posting a hit, and group chat no longer requires
	 * sign-up.
	 */
	private String signUpUrl;
	private ImageView collectIcon;
	private TextView collectText;
	private View bottomLayout;
	/**
	 * Empty until the first response. applyMessageState sets "11" when the server gives no type;
	 * "12" and "13" select the web view, and for them refresh reloads the WebView instead of the
	 * data.
	 */
	private String messageType = "";
	/**
	 * True only while the web page says it can share itself; the share command then calls the
	 * page's use_native_share instead of ShareHelper.
	 */
	private boolean nativeShareReady = false;
	/**
	 * Set from the 不显示分享按钮 flag of each response; it governs the header share button and the share
	 * entry in the popup.
	 */
	private boolean showShareButton = true;

	private String jurisdiction = "";
	private LinearLayout groupCouponLayout;

	/**
	 * Last event response. It is null until the first load succeeds, and most commands that read
	 * it do nothing while it is null.
	 */
	private Map<String, Object> dataMap;

	/**
	 * applyMessageState resets it to true; it is cleared when the server hides sign-up or the
	 * event carries coupons. Group chat uses it to decide whether sign-up is still required.
	 */
	private boolean canSignUp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_eventinfo);
		// Runs after setContentView so the inflated views exist when their tags are wired to
		// urlExecListener.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		initIntentData();
	}

	protected void initIntentData() {
		String itemIdStr = getIntent().getStringExtra("itemId");
		typeId = getIntent().getStringExtra("typeId");
		jurisdiction = getIntent().getStringExtra("jurisdiction");
		this.itemId = DataUtils.toInt(itemIdStr);
		// Views and fragments are bound here, after the intent extras are read, because the
		// fragments receive the same extras as arguments.
		bindViews();
	}

	private void bindViews() {
		shareButton = (ImageView) findViewById(R.id.share);
		signUpButton = (Button) findViewById(R.id.signUp);
		collectLayout = (LinearLayout) findViewById(R.id.ll_collect);
		groupChatLayout = (LinearLayout) findViewById(R.id.ll_groupChat);
		groupCouponLayout = (LinearLayout) findViewById(R.id.ll_gcoupon);
		// Guanjia package builds never show the group chat entry.
		if (AppPackageChecker.isGuanjiaPackage()) {
			groupChatLayout.setVisibility(View.GONE);
		}
		else {
			groupChatLayout.setVisibility(View.VISIBLE);
		}
		collectIcon = (ImageView) findViewById(R.id.iv_collect);
		collectText = (TextView) findViewById(R.id.tv_collect);
		moreButton = (ImageView) findViewById(R.id.etc);

		closeButton = (ImageView) findViewById(R.id.close);
		bottomLayout = findViewById(R.id.layout_bottom);
		// Both fragments go into the same container and are hidden at once; applyMessageState
		// shows one of them when the message type is known. The null checks stop a repeat call
		// from adding a second copy.
		if (webFragment == null) {
			webFragment = new SqWebFragment();
			webFragment.setArguments(getIntent().getExtras());
			webFragment.setPageListener(this);
			addFragment(R.id.layout_frg_content, webFragment, "frg_event_web");
			FragmentTransaction ft = this.getSupportFragmentManager()
					.beginTransaction();
			ft.hide(webFragment);
			ft.commitAllowingStateLoss();
			// The listener is set after the commit; the fragment reads it only when a tag URL
			// fires, which is after this method returns.
			webFragment.onUrlExecEvent = urlExecListener;
		}
		if (eventFragment == null) {
			eventFragment = new EventFragment();
			eventFragment.setHostActivity(this);
			eventFragment.setArguments(getIntent().getExtras());
			addFragment(R.id.layout_frg_content, eventFragment, "frg_event");
			FragmentTransaction ft = this.getSupportFragmentManager()
					.beginTransaction();
			ft.hide(eventFragment);
			ft.commitAllowingStateLoss();
			eventFragment.urlExecListener = urlExecListener;
		}
	}

	@Override
	public void onBackPressed() {
		// If the web fragment consumes the back press, the activity stays. Native share readiness
		// is cleared until the page reports again.
		if ((webFragment != null) && webFragment.handleBack()) {
			nativeShareReady = false;// 返回后需要判断是否还能原生分享
			return;
		}
		super.onBackPressed();
	}

	@SuppressWarnings("unchecked")
	public boolean handleCommand(View ctView, String url) {
		if (url.startsWith("cmd://return/")) {
			if (webFragment != null && webFragment.handleBack()) {
				nativeShareReady = false;// 返回后需要判断是否还能原生分享
			}
			else {
				finish();
			}
			return true;
		}
		else if (url.startsWith("cmd://close/")) {
			// The script's try/catch ignores pages without pause_video, so the call is harmless on
			// them; video is paused before the activity finishes.
			webFragment.webView
					.loadUrl("javascript:try{pause_video();}catch(ex){}");
			finish();
			return true;
		}
		else if (url.startsWith("cmd://refresh/")) {
			// Types 12 and 13 show a server page, so reloading the WebView is enough. Other types
			// reload the event data with a progress indicator.
			if (messageType.equals("13") || messageType.equals("12")) {
				if (webFragment != null)
					webFragment.webView.reload();
			}
			else {
				loadEventData(true);
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		}
		else if (url.startsWith("cmd://showPop/")) {
			// The popup is created on first use and reused, so its view tags stay wired to
			// urlExecListener.
			if (popupMenu == null) {
				popupMenu = new EventPopupWindow(this, urlExecListener);
			}
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Right-aligns the popup: on a 1080 px display with a 300 px popup, xpos is 780, the x
			// offset from moreButton's left edge.
			int xpos = wm.getDefaultDisplay().getWidth() - popupMenu.getWidth();
			// The popup's share entry follows the same showShareButton flag as the header share
			// button.
			View shareView = CtActEnvHelper.findViewByTag(
					popupMenu.getContentView(), "cmd://share/");
			if (shareView != null) {
				if (showShareButton) {
					shareView.setVisibility(View.VISIBLE);
				}
				else {
					shareView.setVisibility(View.GONE);
				}
			}
			popupMenu.showAsDropDown(moreButton, xpos, 0);
			return true;
		}
		else if (url.startsWith("cmd://share/")) {
			// shareContent is created only by the bind methods, so share does nothing before the
			// first load succeeds.
			if (shareContent == null) {
				return true;
			}
			if ((webFragment != null) && nativeShareReady
					&& (webFragment.webView != null)) {
				webFragment.webView
						.loadUrl("javascript:try{use_native_share();}catch(ex){}");
			}
			else {
				ShareHelper.share(this, "share", "分享", shareDesc, shareContent);
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		}
		else if (url.startsWith("cmd://wx_hit_fav/")) {
			// Collecting requires login; otherwise the login check URL runs instead. The popup is
			// closed in both branches.
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}
			else {
				sendHit(2, "收藏");
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		}
		else if (url.startsWith("cmd://wx_hit_unfav/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}
			else {
				sendHit(-2, "取消收藏");
			}
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
			}
			return true;
		}
		else if (url.startsWith("cmd://wx_hit_signup/")) {
			// A server-supplied sign-up page wins over the built-in flow. Otherwise the user must
			// be logged in and have a phone number bound before the confirm dialog appears.
			if ((signUpUrl != null) && (signUpUrl.length() > 0)) {
				Intent it = new Intent();
				it.setClass(this, ShowWebView.class);
				it.putExtra("url", signUpUrl);
				it.putExtra("title", eventTitle);
				startActivity(it);
			}
			else {
				if (!UserApp.getInstance().isLoggedIn()) {
					// 查看是否有userId
					UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
				}
				else if ((UserApp.getInstance().getPhoneNum() == null)
						|| (UserApp.getInstance().getPhoneNum().length() == 0)) {
					UserApp.gotoUrlWithContext(this,
							"cmd://sww/?checkBindPhone=1&alertBindPhoneMsg=报名需要手机号码作为联系方式，请先绑定手机号码");
				}
				else {
					// The hit is sent only from the positive button; the negative button just
					// closes the dialog.
					Builder b = UserApp.createAlertBuilder(this);
					b.setTitle("提示")
							.setMessage("您好，是否报名此活动？")
							.setPositiveButton("是，立即报名",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendHit(6, "报名");
										}
									}).setNegativeButton("否，我再想想", null);
					UserApp.showDialog(b.create());
				}
			}
			return true;
		}
		else if (url.startsWith("cmd://wx_hit_unsignup/")) {
			if (!UserApp.getInstance().isLoggedIn()) {
				// 查看是否有userId
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}
			else {
				Builder b = UserApp.createAlertBuilder(this);
				b.setTitle("提示").setMessage("您好，确定取消报名活动？")
						.setPositiveButton("是，立即取消", new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendHit(-6, "取消报名");
							}
						}).setNegativeButton("否，我点错了", null);
				UserApp.showDialog(b.create());
			}
			return true;
		}
		else if (url.startsWith("cmd://groupChat/")) {
			// Nothing happens before the event data is loaded.
			if (dataMap == null)
				return true;
			List<Map<String, Object>> conponList = DataUtils.getMapList(dataMap,
					null, "优惠券", "优惠券");
			List<Map<String, Object>> conponGroupList = DataUtils.getMapList(
					dataMap, null, "团购券", "团购券");
			// Events with coupons or group coupons open a private chat between the current user
			// and the author through openGroupChat, not the event's group chat.
			if ((conponList != null && conponList.size() > 0)
					|| (conponGroupList != null && conponGroupList.size() > 0)) {
				// 优惠券或者团购券打开群组对话 打开的是创建人和当前用户的私聊
				openGroupChat("" + UserApp.getInstance().getUserId(),
						DataUtils.toStr(dataMap.get("作者编号")),
						DataUtils.toStr(dataMap.get("作者名称")));
			}
			else if (!(chatId == null) && !(chatId.length() == 0)) {
				// 普通群组打开对话 报名后才能群组聊天
				if (!signUpButton.getText().toString().equals("取消报名")
						&& !messageType.equals("13")
						&& !(signUpUrl != null && signUpUrl.length() > 0)
						&& canSignUp) {
					UserApp.showShortToast("您还未报名，报名后才能聊天！");
				}
				else if (!UserApp.getInstance().isLoggedIn()) {
					// 查看是否有userId
					UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
				}
				else {
					// The chat title comes from the launching intent's title extra, not from the
					// loaded data, and groupId is sent empty.
					String title = getIntent().getStringExtra("title");
					UserApp.gotoUrlWithContext(this, "act://showChatMsgs/?title=" + Uri.encode(title)
							+ "&chatId=" + chatId + "&groupId=");
				}
				if (popupMenu != null && popupMenu.isShowing()) {
					popupMenu.dismiss();
				}
			}

			return true;
		}
		else if (url.startsWith("cmd://hd_delete/")) {
			Builder builder = UserApp.createAlertBuilder(this);
			builder.setTitle("删除活动").setMessage("是否删除该活动？")
					.setPositiveButton("是", new OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The id is read from dataMap when the user confirms, not when the
							// dialog opens.
							String id = DataUtils.toStr(dataMap.get("ID"));
							deleteEvent(id);
						}
					}).setNegativeButton("否", null);
			UserApp.showDialog(builder.create());

			return true;
		}
		else if (url.startsWith("cmd://hd_modify/")) {
			if (dataMap != null) {
				Intent intent = new Intent(this, SqModifyEventActivity.class);
				Bundle dataBundle = new Bundle();
				dataBundle.putString("jurisdiction", jurisdiction);
				dataBundle.putString("typeId", typeId);
				// Copied into a HashMap so it can go into the Bundle as Serializable. The editor
				// also gets this activity's jurisdiction and typeId.
				dataBundle.putSerializable("dataMap", new HashMap(dataMap));
				intent.putExtras(dataBundle);
				startActivity(intent);
			}
			return true;
		}
		else if (url.startsWith("cmd://check_coupon/")) {
			if (dataMap != null) {
				// Here 优惠券 is read as one map, while groupChat reads the same key as a list.
				Map<String, Object> conpon = DataUtils.toMap(dataMap
						.get("优惠券"));
				if (conpon != null) {
					UserApp.gotoUrlWithContext(
							this,
							"act://"
									+ BusinessCouponInfoActivity.class
											.getName()
									+ "/?itemId="
									+ DataUtils.toStr(conpon
											.get("ID"))
									+ "&STATUS="
									+ DataUtils.toStr(conpon
											.get("是否过期")));
				}
			}
			return true;
		}
		else if (url.startsWith("cmd://wx_bug/")) {
			if (dataMap != null) {
				List<Map<String, Object>> conponGroupList = DataUtils.getMapList(
						dataMap, null, "团购券", "团购券");
				// Passes the first group coupon as JSON, the event title and the first attachment
				// ID (or an empty string) to the payment page.
				if (conponGroupList != null && conponGroupList.size() > 0) {
					List<Map<String, Object>> joinFiles = DataUtils.getMapList(
							dataMap, null, "附件信息", "附件信息");
					UserApp.gotoUrlWithContext(this, "act://pay_detail/?orderInfo="
							+ Uri.encode(DataUtils.toJson(conponGroupList.get(0)))
							+ "&activityName="
							+ Uri.encode(DataUtils.toStr(dataMap.get("标题")))
							+ "&picId="
							+ (joinFiles.size() > 0 ? DataUtils.toStr(joinFiles.get(0)
									.get("ID")) : ""));
				}
			}
			return true;
		}
		else if (url.startsWith("cmd://wx_groupdetail/")) {
			if (dataMap != null) {
				List<Map<String, Object>> conponGroupList = DataUtils.getMapList(
						dataMap, null, "团购券", "团购券");
				// Only the first group coupon is used; its ID and 是否过期 value go to the detail
				// screen.
				if (conponGroupList != null && conponGroupList.size() > 0) {

					UserApp.gotoUrlWithContext(
							this,
							"act://"
									+ BusinessGroupCouponInfoActivity.class
											.getName()
									+ "/?itemId="
									+ DataUtils
											.toStr(conponGroupList
													.get(0).get("ID"))
									+ "&STATUS="
									+ DataUtils.toStr(conponGroupList
											.get(0).get("是否过期")));
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Posts a user action to the hit endpoint with a progress indicator. On success, hitType 2 and
	 * -2 flip the collect control, 6 records the sign-up in the chat group and shows the cancel
	 * button, and -6 reverses that; other values change nothing. Errors show a dialog titled with
	 * hitTypeName.
	 */
	private void sendHit(final int hitType, final String hitTypeName) {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				if (hitType == 2) {
					UserApp.showShortToast("收藏成功");
					showCollected();
				}
				else if (hitType == -2) {
					UserApp.showShortToast("取消成功");
					showUncollected();
				}
				else if (hitType == 6) {
					recordSignUp();
					showCancelSignUpButton();
					UserApp.showDialogMessage(SqEventInfoActivity.this, "报名成功",
							"参加完活动可获得1积分");
				}
				else if (hitType == -6) {
					UserApp.showShortToast("取消成功");
					recordCancelSignUp();
					showSignUpButton();
				}
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showDialogMessage(SqEventInfoActivity.this, hitTypeName,
						errorMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(hitTypeName + "操作中止");
			}
			@Override
			public void afterFetchData() {}

		});
		ld.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> postData = new HashMap<String, Object>();
		postData.put("userId",
				DataUtils.toStr(UserApp.getInstance().getUserId()));
		postData.put("devInfo", UserApp.getInstance().getDeviceModel() + "::"
				+ UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getOsVersion());
		postData.put("appInfo", UserApp.getAppName()
				+ "::" + UserApp.getAppVersion() + "::"
				+ UserApp.getChannel());
		postData.put("itemId", this.itemId);
		postData.put("hitType", hitType);
		postData.put("hitTypeName", hitTypeName);
		// The current time in milliseconds makes each post's parameters differ from the last.
		postData.put("tk", Long.toString(System.currentTimeMillis()));

		ld.postParams = postData;
		ld.showProgress = true;
		ld.init(this, 1);
		ld.loadData();
	}

	/**
	 * Only text and command tag change. Visibility stays with applyMessageState and the coupon and
	 * author checks, so the async sign-up check cannot reveal a hidden button.
	 */
	protected void showSignUpButton() {
		signUpButton.setText("立即报名");
		signUpButton.setTag("cmd://wx_hit_signup/");
	}

	protected void showCancelSignUpButton() {
		signUpButton.setText("取消报名");
		signUpButton.setTag("cmd://wx_hit_unsignup/");
	}

	/**
	 * The tag switches to the unfav command, so the next tap on the collect area removes the
	 * favorite.
	 */
	public void showCollected() {
		collectLayout.setTag("cmd://wx_hit_unfav/");
		collectIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.event_collected));
		collectText.setText("已收藏");
	}

	public void showUncollected() {
		collectLayout.setTag("cmd://wx_hit_fav/");
		collectIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.event_uncollect));
		collectText.setText("收藏");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to UserApp, which can act on results of screens opened through
		// gotoUrlWithContext.
		UserApp.getInstance().onActivityResultDispatch(this, requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		PageTrackHelper.onPageResume(this);
		super.onResume();
		// Page tracking runs before super.onResume, then the first load starts.
		loadOnceIfNeeded();
	}

	private void loadOnceIfNeeded() {
		if (!dataLoaded) {
			loadEventData(true);
			dataLoaded = true;
		}
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}

	/**
	 * p turns on the progress indicator and picks refreshData over loadData. The request carries
	 * the current user id and itemId.
	 */
	public void loadEventData(boolean p) {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("操作中止");
			}

			@Override
			public void onDataError(String errorMsg) {
				// A load error shows a dialog, and the final true is passed so the dialog finishes
				// this activity.
				UserApp.showDialogMessageWithFinish(SqEventInfoActivity.this, "", "\n"
						+ errorMsg, true);
			}

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				dataMap = ctDataLoader.dataMap;
				messageType = DataUtils.toStr(ctDataLoader.dataMap.get("消息类别"));
				
				// "1" hides sharing and "0" shows it; any other value keeps the previous setting.
				String shareFlag = DataUtils.toStr(ctDataLoader.dataMap.get("不显示分享按钮"));
				if("1".equals(shareFlag))
				{
					showShareButton = false;
				}
				else if("0".equals(shareFlag))
				{
					showShareButton = true;
				}
				
				// Both status checks run in the background and only set text and tags on the
				// collect and sign-up controls.
				checkCollectedState();
				checkSignUpState();

				// The view hit uses the ID from the response, not the itemId field.
				postHitSilently(4, "看过", DataUtils.toInt(ctDataLoader.dataMap.get("ID")));

				
				// This test uses the raw type, so an empty type binds the native view, just as
				// "11" does.
				if (messageType.equals("12") || messageType.equals("13")) {
					bindWebEventData(ctDataLoader.dataMap);
				}
				else {
					bindEventData(ctDataLoader.dataMap);
				}
				// Runs after binding, because binding replaces shareContent and prepareShare then
				// adds its parameters.
				prepareShare();
				// applyMessageState rewrites messageType, so checks after this line see "11" where
				// the server gave no type.
				applyMessageState(DataUtils.toStr(ctDataLoader.dataMap.get("消息类别")),DataUtils.toStr(ctDataLoader.dataMap.get("不显示报名按钮")));

				// With that rewrite, an event with no type also goes through the coupon handling.
				if (messageType.equals("11")) {
					List<Map<String, Object>> conponList = DataUtils.getMapList(
							dataMap, null, "优惠券", "优惠券");
					List<Map<String, Object>> conponGroupList = DataUtils
							.getMapList(dataMap, null, "团购券", "团购券");
					if ((conponList != null && conponList.size() > 0)
							|| (conponGroupList != null && conponGroupList
									.size() > 0)) {
						// A coupon event never shows the sign-up button, and canSignUp false lets
						// group chat skip the sign-up check.
						signUpButton.setVisibility(View.GONE);
						canSignUp = false;
						if (conponGroupList != null
								&& conponGroupList.size() > 0) {
							// 团购券显示购买或查看团购详情
							groupCouponLayout.setVisibility(View.VISIBLE);

							TextView tvMoney = (TextView) findViewById(R.id.tv_money);
							// The author sees the group coupon detail command; anyone else sees
							// the buy command with the first coupon's 购买金额.
							if (UserApp.getInstance().getUserId() == DataUtils
									.toInt(dataMap.get("作者编号"))) {
								groupCouponLayout
										.setTag("cmd://wx_groupdetail/");
								tvMoney.setText("查看团购详情");
							}
							else {
								groupCouponLayout.setTag("cmd://wx_bug/");
								String value = DataUtils
										.toStr(conponGroupList.get(0)
												.get("购买金额"));
								tvMoney.setText("立即购买￥" + value);
							}
						}
					}
				}
				// Runs last, so the author never sees the sign-up button whatever the type or
				// flags say.
				if (UserApp.getInstance().getUserId() == DataUtils
						.toInt(dataMap.get("作者编号"))) {
					signUpButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterFetchData() {}
		});
		ld.custDataUrl = UserApp.getServerUrl()
				+ "ctweixun.nx?action=msgView&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + itemId;
		ld.init(this, 1);
		ld.showProgress = p;
		if (p) {
			ld.refreshData();
		} else {
			ld.loadData();
		}
	}

	/**
	 * type is the message type and hideSignUp the hide-sign-up flag. Null, "null" or empty is
	 * treated as type 11, and messageType is overwritten with the result.
	 */
	private void applyMessageState(String type, String hideSignUp) {
		// Reset on each call, so only the current response's flags can disable sign-up.
		canSignUp = true;
		if (type == null || type.equals("null") || type.length() == 0) {
			type = "11";
		}
		messageType = type;
		// Type 13 drops the bottom bar and header share button for the more button, whose popup
		// holds share and the other commands.
		if (type.equals("13")) {
			bottomLayout.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.VISIBLE);
		}
		else {
			bottomLayout.setVisibility(View.VISIBLE);
			if (showShareButton) {
				shareButton.setVisibility(View.VISIBLE);
			}
			else {
				shareButton.setVisibility(View.GONE);
			}
			moreButton.setVisibility(View.GONE);
		}

		// For native types, hideSignUp "0" shows the sign-up button and "1" hides it and sets
		// canSignUp false. Any other value leaves the sign-up button's visibility as it was, for
		// example "11" with an empty flag.
		if (!type.equals("12") && !type.equals("13")) {
			if ("0".equals(hideSignUp)) {
				bottomLayout.setVisibility(View.VISIBLE);
				signUpButton.setVisibility(View.VISIBLE);
				if (showShareButton) {
					shareButton.setVisibility(View.VISIBLE);
				}
				else {
					shareButton.setVisibility(View.GONE);
				}
				moreButton.setVisibility(View.GONE);
			}
			else if ("1".equals(hideSignUp)) {
				canSignUp = false;
				bottomLayout.setVisibility(View.VISIBLE);
				signUpButton.setVisibility(View.GONE);
				shareButton.setVisibility(showShareButton ? View.VISIBLE : View.GONE);
				moreButton.setVisibility(View.GONE);
			}
		}
		// 12、13 显示网页，其余显示原生页面
		if (type.equals("13") || type.equals("12")) {
			// findFragment confirms the fragment was added under its tag before it is hidden or
			// shown.
			if( eventFragment != null && findFragment("frg_event") != null){
				hideFragment(eventFragment);
			}
			if (webFragment != null && findFragment("frg_event_web") != null) {
				FragmentTransaction ft = this.getSupportFragmentManager()
						.beginTransaction();
				ft.show(webFragment);
				ft.commitAllowingStateLoss();
			}
		}
		else {
			if( webFragment != null && findFragment("frg_event_web") != null){
				hideFragment(webFragment);
			}
			if (eventFragment != null && findFragment("frg_event") != null) {
				FragmentTransaction ft = this.getSupportFragmentManager()
						.beginTransaction();
				ft.show(eventFragment);
				ft.commitAllowingStateLoss();
			}
			
		}
		// The container is made visible after one fragment has been chosen.
		findViewById(R.id.layout_frg_content).setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing before a bind method has created shareContent.
	 */
	private void prepareShare() {
		if (shareContent == null)
			return;
		List<Map<String, Object>> joinFiles = DataUtils.getMapList(dataMap, null,
				"附件信息", "附件信息");

		String imgUrl = "";
		// Uses the first attachment at size type 3. The cacheKey timestamp gives a new image URL
		// each time.
		if (joinFiles.size() != 0) {
			imgUrl = UserApp.getServerUrl()
					+ "ctweixun.nx?action=getPic&picId=" + joinFiles.get(0).get("ID")
					+ "&sizeType=3&cacheKey="+System.currentTimeMillis();
		}
		String clickLink = "app://sq_eventinfo/?itemId=" + this.itemId
				+ "&title=" + Uri.encode(this.eventTitle);
		Map<String, String> shareParams = new HashMap<String, String>();
		shareParams.put("qid", OrgStore.getCurSqPId());
		shareParams.put("sqid", OrgStore.getCurSqId());
		shareParams.put("groupId", OrgStore.getCurGroupId());
		shareParams.put("clicklink", clickLink);
		shareParams.put("imgurl", imgUrl);
		shareParams.put("title", eventTitle);
		shareParams.put("content", content);
		shareParams.put("sqtitle", OrgStore.getAnyOrgName(this));
		shareContent.setShareParams(shareParams);
	}

	/**
	 * Used for types 12 and 13. The 内容 field holds the page address, which is opened in the web
	 * fragment and shared.
	 */
	protected void bindWebEventData(Map<String, Object> data) {
		List<Map<String, Object>> joinFiles = DataUtils.getMapList(data, null,
				"附件信息", "附件信息");
		chatId = DataUtils.toStr(data.get("群组会话编号"));
		eventTitle = DataUtils.toStr(data.get("标题"));
		content = DataUtils.toStr(data.get("内容"));

		shareDesc = DataUtils.toStr(data.get("分享描述"));
		// An empty 分享描述 falls back to the content, which for web types is the page address.
		if (shareDesc.length() == 0) {
			shareDesc = content;
		}
		shareContent = new ShareContent();
		if (joinFiles.size() != 0) {
			shareContent.setImage(UserApp.getServerUrl()
					+ "ctweixun.nx?action=getPic&picId=" + joinFiles.get(0).get("ID")
					+ "&sizeType=1");
		} else {
			shareContent.setImage(BitmapFactory.decodeResource(
					getResources(), R.drawable.logo_square_corner));
		}
		// Concatenation turns a missing 内容 into the text "null" rather than failing.
		String shareurl = data.get("内容") + "";
		shareContent.setContent(shareurl);
		shareContent.setTitle(data.get("标题") + "");
		shareContent.setRequestCode(RequestCodeHolder.getRequestCode());
		shareContent.setConfigValue(SqAppConfig.getConfigValue());
		shareContent.setItemId(this.itemId + "");

		String operateUrl = DataUtils.toStr(data.get("备注"));
		// The 10 added to indexOf skips the ten characters of "[OPER_URL]", so "abc[OPER_URL]xyz"
		// gives signUpUrl "xyz". Without the marker, signUpUrl keeps its previous value.
		if (operateUrl != null && operateUrl.contains("[OPER_URL]")) {
			signUpUrl = operateUrl.substring(
					operateUrl.indexOf("[OPER_URL]") + 10, operateUrl.length());
			showSignUpButton();
		}
		if ((webFragment != null) && (webFragment.webView != null)) {
			// Clearing history before opening the new page leaves no pages from an earlier load in
			// the WebView's back list.
			webFragment.webView.clearHistory();
			webFragment.openUrl(shareurl);
			webFragment.setShareDesc(shareDesc);
		}

	}

	/**
	 * Used for every type except 12 and 13. It fills the same share fields as bindWebEventData but
	 * shares a server view link built from itemId and hands the data to the native fragment.
	 */
	protected void bindEventData(Map<String, Object> data) {
		List<Map<String, Object>> joinFiles = DataUtils.getMapList(data, null,
				"附件信息", "附件信息");
		chatId = DataUtils.toStr(data.get("群组会话编号"));
		eventTitle = DataUtils.toStr(data.get("标题"));
		content = DataUtils.toStr(data.get("内容"));

		shareDesc = DataUtils.toStr(data.get("分享描述"));
		if (shareDesc.length() == 0) {
			shareDesc = content;
		}
		shareContent = new ShareContent();
		if (joinFiles.size() != 0) {
			shareContent.setImage(UserApp.getServerUrl()
					+ "ctweixun.nx?action=getPic&picId=" + joinFiles.get(0).get("ID")
					+ "&sizeType=1");
		} else {
			shareContent.setImage(BitmapFactory.decodeResource(
					getResources(), R.drawable.logo_square_corner));
		}

		String shareurl = UserApp.getInstance().getCurrentHostUrl()
				+ "/ct/cv.nx?&m=1&cvId=10581&itemId=" + itemId; // 可点击的链接地址
		shareContent.setContent(shareurl);
		shareContent.setTitle(data.get("标题") + "");
		shareContent.setItemId(this.itemId + "");
		shareContent.setRequestCode(RequestCodeHolder.getRequestCode());
		shareContent.setConfigValue(SqAppConfig.getConfigValue());

		// eventFragment must be set by bindViews before this runs.
		eventFragment.bindData(data);

	}

	/**
	 * On success, bumps the user's update counter and drops REFRESH_CUR_ORG from UserParams before
	 * closing the screen. Failure and cancel keep the screen open.
	 */
	private void deleteEvent(String id) {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				UserApp.showShortToast("活动删除成功");
				UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_"
						+ UserApp.getInstance().getUserId());
				UserParams.removeParams("REFRESH_CUR_ORG");
				finish();
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showDialogMessage(SqEventInfoActivity.this, "活动删除失败",
						errorMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("活动删除失败");
			}

			@Override
			public void afterFetchData() {
			}
		});
		ld.showProgress = false;
		ld.custDataUrl = UserApp.getServerUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=12004&addparam_USRID="
				+ UserApp.getInstance().getUserId() + "&addparam_DXID=" + id
				+ "&addparam_DXType=0";
		// cacheExpireTm 0 is set here and in the other one-off requests so they are sent with no
		// cache expiry time.
		ld.cacheExpireTm = 0;
		ld.init(this, 1);
		ld.loadData();
	}

	/**
	 * Asks the server for the user's hit count of type 2 on this item and sets the collect control
	 * from it. Errors and cancels leave the control unchanged.
	 */
	private void checkCollectedState() {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				// The value is compared with the String "1", so any other value or type counts as
				// not collected.
				if ("1".equals(ctDataLoader.dataMap.get("hitCount"))) {
					showCollected();
				}
				else {
					showUncollected();
				}
			}

			@Override
			public void onDataError(String errorMsg) {}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {}
		});
		ld.custDataUrl = UserApp.getServerUrl()
				+ "ctweixun.nx?action=getHit&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + itemId
				+ "&hitType=2";
		ld.cacheExpireTm = 0;
		ld.needVerifyCode = true;
		ld.showProgress = false;
		ld.init(this, 1);
		ld.loadData();
	}

	/**
	 * Same query with hit type 6. A count of "1" shows the cancel button; anything else shows the
	 * sign-up button.
	 */
	private void checkSignUpState() {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				if ("1".equals(ctDataLoader.dataMap.get("hitCount"))) {
					showCancelSignUpButton();
				}
				else {
					showSignUpButton();
				}
			}

			@Override
			public void onDataError(String errorMsg) {}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {}
		});
		ld.custDataUrl = UserApp.getServerUrl()
				+ "ctweixun.nx?action=getHit&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + itemId
				+ "&hitType=6";
		ld.cacheExpireTm = 0;
		ld.needVerifyCode = true;
		ld.showProgress = false;
		ld.init(this, 1);
		ld.loadData();
	}

	/**
	 * The itemId parameter hides the field of the same name, so the id passed in by the caller is
	 * posted. All callbacks ignore the outcome and no progress is shown.
	 */
	private void postHitSilently(final int hitType, final String hitTypeName, final int itemId) {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) { }

			@Override
			public void onDataError(String errorMsg) { }

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {}

		});
		ld.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";
		Map<String, Object> postData = new HashMap<String, Object>();
		postData.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		postData.put("devInfo", UserApp.getInstance().getDeviceModel() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getOsVersion());
		postData.put("appInfo", UserApp.getAppName() + "::" + UserApp.getAppVersion() + "::" + UserApp.getChannel());
		postData.put("itemId", itemId);
		postData.put("hitType", hitType);
		postData.put("hitTypeName", hitTypeName);
		postData.put("tk", Long.toString(System.currentTimeMillis()));

		ld.postParams = postData;
		ld.cacheExpireTm = 0;
		ld.needVerifyCode = true;
		ld.showProgress = false;
		ld.init(this, 1);
		ld.loadData();
	}

	/**
	 * Sends the current user and chatId as group id to the server view. It is called after a
	 * successful type 6 hit, and its result is ignored.
	 */
	public void recordSignUp() {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
			}

			@Override
			public void onDataError(String errorMsg) {}

			@Override
			public void afterFetchData() {}

			@Override
			public void onDataCanceled() {}
		});
		ld.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=11681&itemId=1&addparam_usrId=" + UserApp.getInstance().getUserId() + "&addparam_groupId=" + chatId;
		ld.cacheExpireTm = 0;
		ld.needVerifyCode = true;
		ld.showProgress = false;
		ld.init(this, 1);
		ld.loadData();
	}
	
	/**
	 * Reverse of recordSignUp with its own cvId, called after a successful type -6 hit.
	 */
	private void recordCancelSignUp() {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
			}

			@Override
			public void onDataError(String errorMsg) {}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {
			}
		});
		ld.custDataUrl = UserApp.getServerUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=11682&itemId=1&addparam_usrId="
				+ UserApp.getInstance().getUserId() + "&addparam_groupId=" + chatId;
		ld.cacheExpireTm = 0;
		ld.needVerifyCode = true;
		ld.showProgress = false;
		ld.init(this, 1);
		ld.loadData();
	}

	@Override
	public void onSharePossibilityChanged(boolean hasShare) {
		// Each notification sets native share readiness from hasShare; back navigation also
		// clears it.
		this.nativeShareReady = hasShare;
	}

	@Override
	public void onPageFinished2(WebView webView, String url2) {
		// The close button is visible only while the WebView has pages to go back to.
		if (webView.canGoBack()) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the server for a chat between userId and resId, then opens it with groupId 0 and the
	 * given title.
	 */
	public void openGroupChat(final String userId, final String resId,
			final String title) {
		CtUrlDataLoader ld = new CtUrlDataLoader();
		ld.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				String resultCode = DataUtils
						.toStr(ctDataLoader.resultCode);
				// Only resultCode "0" opens the chat; other codes, errors and cancels do nothing.
				if ("0".equals(resultCode)) {
					String chatId = DataUtils.toStr(ctDataLoader.dataMap
							.get("chatId"));
					UserApp.gotoUrlWithContext(SqEventInfoActivity.this,
							"act://showChatMsgs/?chatId=" + chatId
									+ "&groupId=0" + "&title=" + Uri.encode(title));
				}
			}

			@Override
			public void onDataError(String errorMsg) {}

			@Override
			public void afterFetchData() {
			}

			@Override
			public void onDataCanceled() {}
		});
		ld.custDataUrl = UserApp.getServerUrl()
				+ "ctweixun.nx?action=newChat&userId=" + userId + "&resId="
				+ resId;
		ld.cacheExpireTm = 0;
		ld.needVerifyCode = true;
		ld.showProgress = false;
		ld.init(this, 1);
		ld.loadData();
	}
}
