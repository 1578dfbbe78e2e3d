package com.lorrazo.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.share.model.CustomSharePlatform;
import com.lorrazo.share.model.ShareConstants;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.widget.SharePanel;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_daren.DarenUserPageActivity;
import com.lorrazo.sq_daren.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DarenArticleDetailActivity extends CtFragmentActivity{
	private Button deleteButton,modifyButton,attentButton;
	private View headerView;
	private ListView contentListView;
	private AttachmentAdapter adapter;

	/**
	 * Backs AttachmentAdapter. bindArticle clears and refills this same list object, so the
	 * adapter created once keeps seeing it and only needs notifyDataSetChanged.
	 */
	private List<Map<String, Object>> relatedList= new ArrayList<Map<String,Object>>();
	/**
	 * When true, delete and modify stay hidden. It is parsed with Boolean.valueOf, so any "noshow"
	 * value other than "true" (ignoring case) gives false.
	 */
	private boolean noShow = false;
	private String articleId;
	/**
	 * Null until the first successful detail load; the share, follow and author-page paths all
	 * read it.
	 */
	private Map<String,Object> articleData ;
	private ShareContent shareInfo;
	private ImageView hitImage,voteImage;
	private TextView voteText;
	/**
	 * Read in bindArticle against "unknown", "province", "city" and "area". A missing extra leaves
	 * null here, which equals none of those strings.
	 */
	private String jurisdiction = "";
	/**
	 * Item id for like, collect and vote requests, taken from "WXID"; when it is empty, the hit
	 * and vote images are hidden.
	 */
	private String wxId;
	/**
	 * Starts empty. The key built in refresh always begins with "UID=", so the first refresh
	 * always loads.
	 */
	private String lastRequestKey = "";
	/**
	 * Seeded from "票数" on each bind and raised locally after a successful vote, without a reload.
	 */
	private int voteCount = 0;
	private String category;
	private WebView contentWebView;
	private View htmlContentLayout;
	/**
	 * Passed to both createCtTagUI and createCtTagUIEx, so commands from the activity layout and
	 * from the header both reach handleUrlCommand; the boolean reports whether the command was
	 * handled.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View view, String url) {
			return handleUrlCommand(view, url);
		}
	};
	/**
	 * Snapshot of the follow counter taken when the activity is constructed; refresh reloads the
	 * follow state only once this counter moves.
	 */
	String lastAttentionState = "" + UserApp.getInstance().getDataUpdateCounter("ATTENTION_"+UserApp.getInstance().getUserId());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_daren_article_detial);
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "文章详情");
		Bundle bundle = this.getIntent().getExtras();
		// The extras bundle and its "Id" are required; articleId feeds the detail and delete
		// requests.
		articleId = bundle.getString("Id");
		String data = "false";
		if(getIntent().hasExtra("noshow")){
			data = getIntent().getStringExtra("noshow");
		}

		if(getIntent().hasExtra("Category")){
			category = getIntent().getStringExtra("Category");
		}

		jurisdiction = getIntent().getStringExtra("jurisdiction");
		noShow = Boolean.valueOf(data);
		headerView = LayoutInflater.from(this).inflate(R.layout.act_article_detail_header, null);
		contentListView = (ListView) findViewById(R.id.contentlist);
		attentButton = (Button) headerView.findViewById(R.id.btn_attent);

		// The header is added here, before bindArticle sets the adapter; ListView on older Android
		// versions accepts headers only before setAdapter.
		contentListView.addHeaderView(headerView);
		hitImage = (ImageView) headerView.findViewById(R.id.iv_hit);

		voteImage = (ImageView) headerView.findViewById(R.id.iv_vote);
		voteText = (TextView) headerView.findViewById(R.id.tv_vote);

		htmlContentLayout = headerView.findViewById(R.id.layout_html_content);
		contentWebView = (WebView)headerView.findViewById(R.id.html_content);
		final WebSettings webSettings = contentWebView.getSettings();
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
		// a browser.
		contentWebView.setWebViewClient(new WebViewClient());

		// These named built-in JavaScript bridges are removed before JavaScript is enabled, so
		// HTML loaded into the view cannot reach them.
		contentWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		contentWebView.removeJavascriptInterface("accessibility");
		contentWebView.removeJavascriptInterface("accessibilityTraversal");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
	}
	@SuppressLint("NewApi")
	public boolean handleUrlCommand(View view, String urlCmd){
		if (urlCmd.startsWith("cmd://hd_delete/")) {//删除
			UserApp.showDialog(UserApp.createAlertBuilder(this)
					.setTitle("删除提醒")
					.setMessage("是否删除该篇文章？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									deleteArticle(articleId);
								}
							}).setNegativeButton("否", null).create());
			return true;
		}else if(urlCmd.startsWith("cmd://wx_hit_fav/")){	//点赞
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}else {
				if(this.wxId != null && !"".equals(this.wxId)){
					// The guard skips the request when no item id was loaded; hitType 1 marks a
					// like and -1 an unlike.
					sendHitAction(1,"点赞",Integer.parseInt(this.wxId));
				}
			}
			return true;
		}else if(urlCmd.startsWith("cmd://wx_hit_unfav/")){	//取消点赞
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}else {
				if(this.wxId != null && !"".equals(this.wxId)){
					sendHitAction(-1,"取消赞",Integer.parseInt(this.wxId));
				}
			}
			return true;
		}else if(urlCmd.startsWith("cmd://hd_modify/")){//修改
			Map<String,Object> curData = articleData;
			return true;
		}else if(urlCmd.startsWith("cmd://wx_hit_attent/")){	//关注
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}else{
				changeAttention(1);
			}
			return true;
		}else if(urlCmd.startsWith("cmd://wx_hit_unattent/")){	//取消关注
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}else {
				changeAttention(2);
			}
			return true;
		}else if(urlCmd.startsWith("cmd://vote/")){
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}else {
				vote(Integer.parseInt(this.wxId));
			}
			return true;
		} else if(urlCmd.startsWith("cmd://wx_hit_collect")){	//收藏
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}else {
				sendHitAction(2,"收藏",Integer.parseInt(this.wxId));
			}
			return true;
		}else if(urlCmd.startsWith("cmd://wx_hit_uncollect/")){	//取消收藏
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlWithContext(this, "cmd://sww/?checkLogin=4");
			}else {
				sendHitAction(-2,"取消收藏",Integer.parseInt(this.wxId));
			}
			return true;
		}else if(urlCmd.startsWith("cmd://daren_pager/")){
			// Opens the author's page, passing the "创建人" value of the loaded article as darenId.
			UserApp.gotoUrlWithContext(this, "act://"+DarenUserPageActivity.class.getName()+"/?darenId="+articleData.get("创建人"));
			return true;
		}else if(urlCmd.startsWith("cmd://share/")){	//分享
			// shareInfo exists only after setupShare has run from bindArticle. Until then a share
			// tap does nothing but still counts as handled.
			if(shareInfo == null)
				return true;
			ShareHelper.share(this, "share", "分享", DataUtils.toStr(articleData.get("内容简介")), shareInfo);
			return true;
		}
		return false;
	}

	/**
	 * Posts device info, app info, the item id, a timestamp and the user id with verify code and
	 * no cache. When "RES" is "OK", the local count rises, for example from 12 to the label "13票",
	 * and the "ZANCOUNT" counter is bumped.
	 */
	private void vote(int wxId){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader data) {
				if ("OK".equals(data.dataMap.get("RES"))) {
					voteCount = voteCount + 1;
					voteText.setText(voteCount + "票");
					UserApp.showShortToast("投票成功！");
					UserApp.getInstance().incDataUpdateCounter("ZANCOUNT");
				}
			}

			@Override
			public void onDataError(String err) {
				UserApp.showDialogMessage(DarenArticleDetailActivity.this, "提示", err);
			}

			@Override
			public void onDataCanceled() {

			}
		});
		dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=711172&itemId=1";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("addparam_devInfo",UserApp.getInstance().getDeviceId2()+"::"+UserApp.getInstance().getDeviceModel()+"::"+UserApp.getInstance().getOsVersion());
		map.put("addparam_appInfo",UserApp.getAppName()+"::"+UserApp.getAppVersion()+"::"+UserApp.getAppVersionCode());
		map.put("addparam_wxId", ""+wxId);
		// The current millisecond timestamp makes each request's parameters different.
		map.put("tk", Long.toString(System.currentTimeMillis()));
		map.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));

		dataLoader.postParams = map;
		dataLoader.cacheExpireTm = 0;
		dataLoader.needVerifyCode = true;
		dataLoader.showProgress = true;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	//删除
	private void deleteArticle(String articleId){
		// Reaching onDataLoaded counts as success. It bumps "ARTICLELIST_<userId>" so screens that
		// watch that counter can reload, then closes this screen.
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				UserApp.showShortToast("删除成功");
				UserApp.getInstance().incDataUpdateCounter("ARTICLELIST_"+UserApp.getInstance().getUserId());
				finish();
			}

			@Override
			public void onDataError(String err) {
				UserApp.showDialogMessage(DarenArticleDetailActivity.this, "删除失败", err);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("删除失败");
			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.showProgress = false;
		// All parameters go in the query string: user id, article id and a fixed LType of 2.
		dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=12001&addparam_USRID="+UserApp.getInstance().getUserId()+"&addparam_LID="+articleId+"&addparam_LType=2";
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	@Override
	protected void onPause() {
		// Page tracking is paused before the superclass and resumed before it in onResume.
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		PageTrackHelper.onPageResume(this);
		super.onResume();

		// Runs on every resume, so coming back from another screen reloads whatever its counters
		// show has changed.
		refresh();
	}
	
	/**
	 * Example: user 5 with counter 3 gives "UID=5&DTID=3". A later resume with the same key skips
	 * the load, while a new user or a bumped "PLAZAWXBBS_5" counter changes the key and reloads.
	 * The follow state uses the same check on "ATTENTION_<userId>".
	 */
	public void refresh(){
		String curRequestKey = "UID=" + UserApp.getInstance().getUserId() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
		if (!lastRequestKey.equals(curRequestKey)) {
			lastRequestKey = curRequestKey;
			loadArticleDetail();
		}
		String curAttentionState = "" + UserApp.getInstance().getDataUpdateCounter("ATTENTION_"+UserApp.getInstance().getUserId());
		if (!lastAttentionState.equals(curAttentionState)) {
			lastAttentionState = curAttentionState;
			loadAttentionState();
		}
	}
	
	//获取详情
	private void loadArticleDetail(){
		// Fetches the article by articleId with caching off and hands the reply to bindArticle;
		// errors open a dialog and a cancel shows a toast.
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				bindArticle(data);
			}

			@Override
			public void onDataError(String err) {
				UserApp.showDialogMessage(DarenArticleDetailActivity.this, "错误", err);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=711151&itemId="+articleId;
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	private void bindArticle(CtDataLoader data){
		// A reply with no map is ignored, leaving the previous article and views as they were.
		if (data.dataMap == null) return;
		articleData = data.dataMap;
		// Binds header views to values of the data map and routes their commands into
		// urlExecListener.
		CtActEnvHelper.createCtTagUIEx(this, headerView, data.dataMap, urlExecListener);

		deleteButton = (Button) headerView.findViewById(R.id.btn_delete);
		modifyButton = (Button) headerView.findViewById(R.id.btn_modify);
		ImageView imgView = (ImageView) headerView.findViewById(R.id.lessonphoto);
		// The cacheKey timestamp, together with removeImageCache, makes the cover image fetch
		// fresh on every bind.
		String url = UserApp.getServerUrl()+"ct/utf8cv.nx?cvId=710516&sizeType=3&addparam_P_IMGDN=1&itemId="+articleData.get("封面ID")+"&cacheKey="+System.currentTimeMillis();
		CtWebImageLoader.writeDebugLog = true;
		CtWebImageLoader.removeImageCache(url);
		CtWebImageLoader.loadImageUrlToView(this, imgView, url);
		// whether the admin's region level covers this article's jurisdiction
		boolean jurFlag = false;
		// The first role branch that applies decides, and each branch excludes the levels at and
		// above the admin's own. A province admin is covered for "city" but not for "province" or
		// "unknown"; a district admin only for values other than all four.
		if (AdminRoleManager.getInstance().isNationAdmin() && !"unknown".equals(jurisdiction)) {
			jurFlag = true;
		} else if (AdminRoleManager.getInstance().isProvinceAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction)) {
			jurFlag = true;
		} else if (AdminRoleManager.getInstance().isCityAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction)) {
			jurFlag = true;
		} else if (AdminRoleManager.getInstance().isDistrictAdmin() && !"province".equals(jurisdiction) && !"unknown".equals(jurisdiction) && !"city".equals(jurisdiction) && !"area".equals(jurisdiction)) {
			jurFlag = true;
		}

		String roleType = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));

		// The view-only package hides both buttons whatever the user's rights.
		if (AppPackageChecker.isViewPackage()) {
			deleteButton.setVisibility(View.GONE);
			modifyButton.setVisibility(View.GONE);
		} else if ((DataUtils.toInt(data.dataMap.get("CREATOR")) == UserApp.getInstance().getUserId() || jurFlag || ("150".equals(roleType))) && !noShow && !"3".equals(data.dataMap.get("课程类型"))) {
			deleteButton.setVisibility(View.VISIBLE);
			modifyButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
			modifyButton.setVisibility(View.GONE);
		}

		// Must be set before loadHitState below, which puts wxId into its URL.
		wxId = DataUtils.toStr(data.dataMap.get("WXID"));
		voteCount = DataUtils.toInt(data.dataMap.get("票数"),0);

		if (wxId == null || "".equals(wxId)) {
			hitImage.setVisibility(View.GONE);
			voteImage.setVisibility(View.GONE);
		} else {
			hitImage.setVisibility(View.VISIBLE);
			voteImage.setVisibility(View.VISIBLE);
		}

		TextView courseNameView = (TextView) headerView.findViewById(R.id.tv_title);
		courseNameView.setText(DataUtils.toStr(data.dataMap.get("课程名")));
		loadHitState();
		htmlContentLayout.setVisibility(View.GONE);

		relatedList.clear();
		// Attachments come from "REL_ATT" and are shown through the adapter below.
		List< Map<String, Object>> l = DataUtils.toMapList(data.dataMap.get("REL_ATT"));
		relatedList.addAll(l);

		// For type "3" the HTML body goes in the WebView and the attachment list is emptied. The
		// ""+ turns a non-string type value into text before comparing.
		if(data.dataMap.get("课程类型")!=null && "3".equals( ""+data.dataMap.get("课程类型"))){
				htmlContentLayout.setVisibility(View.VISIBLE);

				ViewGroup.LayoutParams params = contentListView.getLayoutParams();
				params.height = ListView.LayoutParams.WRAP_CONTENT;
				StringBuffer contentBuffer = new StringBuffer();
				// Scales images and videos down to the WebView width while keeping their aspect
				// ratio.
				contentBuffer.append("<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}</style>");
				contentBuffer.append(""+data.dataMap.get("课程内容"));

				// The body is loaded as UTF-8 HTML with no base URL.
				contentWebView.loadDataWithBaseURL(null, contentBuffer.toString(), "text/html", "UTF-8", null);

				relatedList.clear();
		}

		// The adapter is created on the first bind only; later binds just notify, because
		// relatedList is the same object.
		if (adapter == null){
			adapter = new AttachmentAdapter(this, relatedList);
			contentListView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		// Both calls below read articleData, which was set at the top of this method.
		setupShare();
		loadAttentionState();
	}

	/**
	 * hitType comes from handleUrlCommand: 1 like, -1 unlike, 2 collect, -2 uncollect. Success
	 * bumps "ZANCOUNT_<userId>", and only ±2 changes the collect image. hitTypeName titles the
	 * error dialog and prefixes the cancel toast.
	 */
	private void sendHitAction(final int hitType,String hitTypeName ,int itemId){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				UserApp.getInstance().incDataUpdateCounter("ZANCOUNT_"+UserApp.getInstance().getUserId());
				if(hitType == 2){
					showCollected();
				}else if(hitType == -2){
					showUncollected();
				}
			}

			@Override
			public void onDataError(String err) {
				UserApp.showDialogMessage(DarenArticleDetailActivity.this, hitTypeName, err);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(hitTypeName+"操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		dataLoader.custDataUrl = UserApp.getServerUrl()+"ctweixun.nx?action=hit";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		map.put("devInfo", UserApp.getInstance().getDeviceId2()+"::"+UserApp.getInstance().getDeviceModel()+"::"+UserApp.getInstance().getOsVersion());
		map.put("appInfo", UserApp.getAppName()+"::"+UserApp.getAppVersion()+"::"+UserApp.getAppVersionCode());
		map.put("itemId", itemId);
		map.put("hitType", hitType);
		map.put("hitTypeName", hitTypeName);
		map.put("tk", Long.toString(System.currentTimeMillis()));
		dataLoader.postParams = map;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}
	//收藏情况
	private void loadHitState(){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader data) {
				if("1".equals(data.dataMap.get("hitCount"))){
					showCollected();
				}else{
					showUncollected();
				}
			}

			@Override
			public void onDataError(String err) {
			}

			@Override
			public void onDataCanceled() {
			}
		});
		dataLoader.custDataUrl = UserApp.getServerUrl()+"ctweixun.nx?action=getHit&userId="+UserApp.getInstance().getUserId()+"&itemId="+wxId+"&hitType=2";
		dataLoader.cacheExpireTm = 0;
		dataLoader.needVerifyCode = true;
		dataLoader.showProgress = false;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}
	/**
	 * Pairs the collected icon with the uncollect command as the view's tag, so the image always
	 * carries the command that reverses what it shows.
	 */
	public void showCollected(){
		hitImage.setImageResource(R.drawable.wisq_collect);
		hitImage.setTag("cmd://wx_hit_uncollect/");
	}
	public void showUncollected(){
		hitImage.setImageResource(R.drawable.wisq_uncollect);
		hitImage.setTag("cmd://wx_hit_collect/");
	}

	/**
	 * state 1 follows and 2 unfollows the author named by "创建人", so a detail load must already
	 * have set articleData. On success the button's text and tag are swapped to match.
	 */
	private void changeAttention(final int state){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				if (state == 1) {
					UserApp.showShortToast("关注成功");
					showAttended();
				} else if (state == 2) {
					UserApp.showShortToast("取消关注");
					showNotAttended();
				}
			}

			@Override
			public void onDataError(String err) {
				UserApp.showDialogMessage(DarenArticleDetailActivity.this, "提示", err);

			}

			@Override
			public void onDataCanceled() {

			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=711168&itemId=1&addparam_darenid="+articleData.get("创建人")+"&addparam_state="+state;
		dataLoader.init(this, 1);
		dataLoader.cacheExpireTm = 0;
		dataLoader.showProgress = true;
		dataLoader.loadData();
	}

	/**
	 * "RES" equal to "1" means the author is followed; any other value shows the follow button.
	 * Errors are ignored.
	 */
	private void loadAttentionState(){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader data) {
				if ("1".equals(data.dataMap.get("RES"))) {
					showAttended();
				} else {
					showNotAttended();
				}
			}

			@Override
			public void onDataError(String err) {

			}

			@Override
			public void onDataCanceled() {

			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&cvId=711169&itemId=1&addparam_darenid="+articleData.get("创建人");
		dataLoader.init(this, 1);
		dataLoader.cacheExpireTm = 0;
		dataLoader.showProgress = true;
		dataLoader.loadData();
	}

	private void showNotAttended() {
		// The tag holds the command that the next tap should send, the opposite of the shown
		// state.
		attentButton.setTag("cmd://wx_hit_attent/");
		attentButton.setText("+关注");
	}

	private void showAttended() {
		attentButton.setTag("cmd://wx_hit_unattent/");
		attentButton.setText("已关注");
	}

	/**
	 * Builds ShareContent from articleData and returns early while none is loaded. The result is
	 * used by the share command and offers an extra copy-link platform.
	 */
	public void setupShare() {
		if(articleData == null)
			return ;
		shareInfo = new ShareContent();
		String shareImgUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?cvId=11337&sizeType=2&addparam_P_IMGDN=1&itemId="+DataUtils.toStr(articleData.get("封面ID"));
		if(!"".equals(shareImgUrl)){
			shareInfo.setImage((Object) shareImgUrl);
		}else{
			shareInfo.setImageBitmap(BitmapFactory.decodeResource(getResources(), com.lorrazo.sq_events.R.drawable.logo_square_corner));
		}
		// The share link uses the current host and the article's "ID", and also serves as the URL,
		// the "clicklink" and the copied text.
		final String shareUrl = UserApp.getInstance().getCurrentHostUrl()+"/aManImageAndText.nx?"+"videoId="+ DataUtils.toStr(articleData.get("ID"));
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("clicklink", shareUrl);
		map.put("imgurl", shareImgUrl);
		map.put("title",""+articleData.get("课程名"));
		map.put("content",""+articleData.get("内容简介"));
		shareInfo.setExtraParams(map);
		shareInfo.setShareType(1);
		shareInfo.setShareEnabled(true);
		shareInfo.setUrl(shareUrl);
		shareInfo.setItemId(wxId);
		shareInfo.setTitle(""+articleData.get("课程名"));
		shareInfo.setItemId(DataUtils.toStr(articleData.get("ID")));
		shareInfo.setPlatforms(ShareConstants.DEFAULT_PLATFORMS);
		// The extra "复制链接" platform puts shareUrl on the clipboard as plain text labelled "链接" and
		// confirms with a toast.
		shareInfo.addCustomPlatform(new CustomSharePlatform("复制链接", "复制链接", R.drawable.share_link) {
			@Override
			public void onShare(final Activity activity, ShareContent content, SharePanel sharePanel) {
				if(!TextUtils.isEmpty(shareUrl)) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("链接", shareUrl);
					clipboard.setPrimaryClip(clip);
					UserApp.showShortToast("复制链接成功");
				}
			}
		});
	}

}
