package com.lorrazo.sq_find.culture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.UserParams;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.pinlun.LessonInfoWxBbsActivity;
import com.lorrazo.sq_find.culture.publish.SqModifyCulturalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqCulturalInfoActivity extends CtFragmentActivity
{
	private View headerView;
	private ListView listView;
	private View htmlContentLayout;
	private WebView htmlView;

	/**
	 * The adapter holds this same list, so it is cleared and refilled in place and never replaced.
	 */
	private List<Map<String, Object>> relatedList=new ArrayList<Map<String, Object>>();
	/**
	 * Parsed with Boolean.valueOf, so only a case-insensitive "true" in the noshow extra hides the
	 * delete and modify buttons.
	 */
	private boolean noShow=false;
	/**
	 * Overwritten from the extra in onCreate, so it is null when the caller gives none; it is also
	 * forwarded to the modify screen.
	 */
	private String jurisdiction="";

	private String lessonId;
	private String category;
	/**
	 * Set by showDetail from the WXID field and null until the first load; it gates the favorite
	 * button and is the item id for the comment page and for hit requests.
	 */
	private String wxId;
	/**
	 * Starts empty, and every built key begins with "UID=", so the first onResume always loads the
	 * detail.
	 */
	private String lastQueryKey="";

	private CulturalRelatedAdapter relatedAdapter;
	private Button favButton;
	private Button deleteButton;
	private Button modifyButton;
	/**
	 * The last loaded record; the hd_modify command does nothing until it is set.
	 */
	private Map<String, Object> dataMap;

	/**
	 * Registered for both the activity and the header, so cmd URLs from either one end in
	 * handleUrlCmd.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View srcView, String url) {
			return handleUrlCmd(srcView, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_culturalinfo);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);

		if (getIntent().hasExtra("Id"))
			lessonId = getIntent().getStringExtra("Id");

		String noshow = "false";
		if (getIntent().hasExtra("noshow"))
			noshow = getIntent().getStringExtra("noshow");

		if (getIntent().hasExtra("Category"))
			category = getIntent().getStringExtra("Category");

		jurisdiction = getIntent().getStringExtra("jurisdiction");

		noShow=Boolean.valueOf(noshow);

		// The header is added before showDetail sets the adapter, so the lesson detail scrolls
		// together with the related list under it.
		headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_culturalinfo_head, null);

		listView = (ListView) findViewById(R.id.contentlist);

		listView.addHeaderView(headerView);

		favButton=(Button) headerView.findViewById(R.id.iv_hit);

		htmlContentLayout = (View) headerView.findViewById(R.id.layout_html_content);
		htmlView = (WebView) headerView.findViewById(R.id.html_content);


		final WebSettings settings = htmlView.getSettings();
		// A plain WebViewClient makes links in the lesson HTML load inside this WebView rather
		// than in a browser.
		htmlView.setWebViewClient(new WebViewClient());
		// 移除系统默认注入的 JavaScript 接口
		htmlView.removeJavascriptInterface("searchBoxJavaBridge_");
		htmlView.removeJavascriptInterface("accessibility");
		htmlView.removeJavascriptInterface("accessibilityTraversal");
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
	}

	/**
	 * Matches by prefix and returns true for each of the five recognised commands, even when it
	 * only redirects to login or does nothing because wxId or dataMap is missing; it returns false
	 * for any other URL.
	 */
	@SuppressLint("NewApi")
	public boolean handleUrlCmd(View srcView, String url)
	{
		if (url.startsWith("cmd://wx_lessonreply"))
		{
			// A logged-out user is sent to the login URL instead, and the comment page is not
			// opened.
			if(!UserApp.getInstance().isLoggedIn())
			{
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			}else{
				Intent intent=new Intent(this, LessonInfoWxBbsActivity.class);
				intent.putExtra("WXID", wxId);
				startActivity(intent);
			}


			return true;
		}
		else if (url.startsWith("cmd://hd_delete/"))
		{
			String msg = "是否删除该记录？";

			// Only the positive button deletes; the negative button has no listener and just
			// closes the dialog.
			AlertDialog dlg = UserApp.createAlertBuilder(this).setTitle("删除活动").setMessage(msg).setPositiveButton("是", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteLesson(lessonId);
				}
			}).setNegativeButton("否", null).create();
			UserApp.showDialog(dlg);
			return true;
		}
		else if(url.startsWith("cmd://wx_hit_fav/"))
		{
			if(!UserApp.getInstance().isLoggedIn())
			{
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			}else{
				if(wxId!=null && !"".equals(wxId)){
					// hitType 2 adds the favorite and -2 removes it; on success postHit switches
					// the button to the opposite state.
					postHit(2, "收藏", Integer.parseInt(wxId));
				}
			}
			return true;
		}
		else if(url.startsWith("cmd://wx_hit_unfav/")){
			if(!UserApp.getInstance().isLoggedIn())
			{
				UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
			}else{
				if(wxId!=null && !"".equals(wxId)){
					postHit(-2, "取消收藏", Integer.parseInt(wxId));
				}
			}
			return true;
		}
		else if(url.startsWith("cmd://hd_modify/"))
		{
			if(dataMap!=null){
				Intent i=new Intent(this,SqModifyCulturalActivity.class);
				Bundle bundle=new Bundle();

				bundle.putString("jurisdiction", jurisdiction);
				bundle.putString("Category",category);
				// Copying into a HashMap gives putSerializable a Serializable object, whatever Map
				// class the loader produced.
				bundle.putSerializable("dataMap",new HashMap<String,Object>(dataMap));
				i.putExtras(bundle);
				startActivity(i);
			}
			return true;
		}
		return false;
	}

	/**
	 * On success it bumps the same PLAZAWXBBS_ counter that reloadHitIfChanged reads, clears
	 * REFRESH_MYLESSON and closes the page; an error or a cancel leaves the page open.
	 */
	private void deleteLesson(String Id) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.showShortToast("删除成功");
				UserApp.getInstance().incDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
				UserParams.removeParams("REFRESH_MYLESSON");
				finish();
			}
			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(SqCulturalInfoActivity.this, "删除失败", msg);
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
		// Category "Cultural" sends LType=2, and any other or missing category sends LType=1;
		// nothing else in the URL differs.
		if ("Cultural".equals(category)){
			dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=12001" + "&addparam_USRID=" + UserApp.getInstance().getUserId() + "&addparam_LID="+Id+"&addparam_LType=2";
		}else {
			dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/utf8cv.nx?dataType=json&cvId=12001" + "&addparam_USRID=" + UserApp.getInstance().getUserId() + "&addparam_LID="+Id+"&addparam_LType=1";
		}
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);
		super.onPause();
	}
	@Override
	protected void onResume() {
		PageTrackHelper.onPageResume(this);
		super.onResume();
		// Runs on every resume, including the first, but only reloads when reloadHitIfChanged
		// finds a new key.
		reloadHitIfChanged();
	}

	/**
	 * The key joins the user id key and the update counter, so a counter going from 3 to 4 after a
	 * delete, or a different user logging in, changes the key and triggers loadDetail; an
	 * unchanged key skips the request.
	 */
	public void reloadHitIfChanged(){
		String qkey = "UID=" + UserApp.getInstance().getUserIdKey()
				+ "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		if (lastQueryKey.equals(qkey))
			return;
		lastQueryKey = qkey;
		loadDetail();
	}

	/**
	 * Fetches the record for lessonId and passes the loader to showDetail; an error shows a dialog
	 * and a cancel shows a toast.
	 */
	private void loadDetail(){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showDetail(loader);
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(SqCulturalInfoActivity.this, "错误", msg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11339&itemId="+lessonId;
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * When the response has no dataMap, nothing changes and the previous header and list stay on
	 * screen.
	 */
	private void showDetail(CtDataLoader loader){
		if (loader.dataMap!=null){

			dataMap = loader.dataMap;
			CtActEnvHelper.createCtTagUIEx(this, headerView, loader.dataMap, urlExecListener);

			deleteButton = (Button) headerView.findViewById(R.id.btn_delete);
			modifyButton =(Button) headerView.findViewById(R.id.btn_modify);
			ImageView photo=(ImageView) headerView.findViewById(R.id.lessonphoto);
			// A timestamp cacheKey together with removeImageCache makes the cover load again each
			// time, so a replaced cover is not served from the image cache.
			String photoUrl=UserApp.getCurrentBaseUrl()+"ct/utf8cv.nx?cvId=710516&sizeType=3&addparam_P_IMGDN=1&itemId="+dataMap.get("封面ID")+"&cacheKey="+System.currentTimeMillis();
			CtWebImageLoader.writeDebugLog = true;
			CtWebImageLoader.removeImageCache(photoUrl);
			CtWebImageLoader.loadImageUrlToView(this, photo, photoUrl);

			// flag becomes true when the admin level is strictly above the jurisdiction. A nation
			// admin qualifies for anything but "unknown", a province admin for city, area and org,
			// a city admin for area and org, and a district admin only for org.
			boolean flag=false;

			// 根据管理员级别和发布范围判断是否有管理权限
			if(AdminRoleManager.getInstance().isNationAdmin() && !"unknown".equals(jurisdiction)){
				flag=true;
			}
			if(AdminRoleManager.getInstance().isProvinceAdmin() && !("province".equals(jurisdiction) || "unknown".equals(jurisdiction))){
				flag=true;
			}
			if(AdminRoleManager.getInstance().isCityAdmin() && !("province".equals(jurisdiction) || "unknown".equals(jurisdiction) || "city".equals(jurisdiction))){
				flag=true;
			}
			if(AdminRoleManager.getInstance().isDistrictAdmin() && !("province".equals(jurisdiction) || "unknown".equals(jurisdiction) || "city".equals(jurisdiction) || "area".equals(jurisdiction)))
			{
				flag=true;
			}
			String roleType=DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));

			//专门给管家去做的 ，管家不具备删除的功能
			if(AppPackageChecker.isGuanjiaPackage()){
				deleteButton.setVisibility(View.GONE);
				modifyButton.setVisibility(View.GONE);

			} else {
				// Because && binds before ||, the buttons hide when the user is not the CREATOR,
				// not flagged and not ROLETYPE "150", or when noShow is set, or when 课程类型 is "3";
				// so even the creator cannot edit a type 3 lesson.
				if(DataUtils.toLong(loader.dataMap.get("CREATOR")) !=UserApp.getInstance().getUserId() && !flag  && !"150".equals(roleType) || noShow == true || "3".equals(loader.dataMap.get("课程类型"))){
					deleteButton.setVisibility(View.GONE);
					modifyButton.setVisibility(View.GONE);
				}else{
					deleteButton.setVisibility(View.VISIBLE);
					modifyButton.setVisibility(View.VISIBLE);
				}
			}
			//是否存在WXID 是否存在
			wxId=DataUtils.toStr(loader.dataMap.get("WXID"));
			if(wxId==null || "".equals(wxId)) {
				favButton.setVisibility(View.GONE);
			}else{
				favButton.setVisibility(View.VISIBLE);
			}
			CtActEnvHelper.setViewValue(this, "lesson_name", "" + loader.dataMap.get("课程名"));

			// Called after wxId is assigned because the status request puts wxId in its URL.
			checkHitStatus();

			// Each load hides the HTML pane and refills the list from REL_ATT. A type 3 lesson
			// instead shows 课程内容 in the WebView and empties the list, leaving only the header.
			htmlContentLayout.setVisibility(View.GONE);
			relatedList.clear();
			relatedList.addAll(DataUtils.toMapList(loader.dataMap.get("REL_ATT")));
			if (loader.dataMap.get("课程类型") != null
					&& "3".equals("" + loader.dataMap.get("课程类型"))) {
				htmlContentLayout.setVisibility(View.VISIBLE);
				listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				StringBuffer html = new StringBuffer();
				// Scales images and videos down to the WebView width while keeping their aspect
				// ratio.
				html.append("<style>img{max-width:100%;height:auto}video{max-width:100%;height:auto}")
						.append("</style>");
				String content = "" + loader.dataMap.get("课程内容");
				html.append(content);
				// With a null base URL the page loads as about:blank, so relative paths in the
				// content do not resolve against the server.
				htmlView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
				relatedList.clear();
			}

			// The adapter is built on the first load only; later loads just notify it, because it
			// already holds relatedList.
			if(relatedAdapter==null){
				relatedAdapter=new CulturalRelatedAdapter(this, relatedList);
				listView.setAdapter(relatedAdapter);
			}else{
				relatedAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posts a hit for itemId with user, device and app details. Success only switches the button,
	 * to showFavorited for 2 or showUnfavorited for -2, without reading the reply.
	 */
	private void postHit(final int hitType,final String hitTypeName,int itemId){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if(hitType==2) showFavorited();
				else if(hitType==-2) showUnfavorited();
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(SqCulturalInfoActivity.this, hitTypeName, msg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast(hitTypeName + "操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=hit";

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("userId", DataUtils.toStr(UserApp.getInstance().getUserId()));
		params.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModel());
		params.put("appInfo", UserApp.getAppType() + "::" + UserApp.getAppPackage() + "::" + UserApp.getAppVersion());
		params.put("itemId", itemId);
		params.put("hitType", hitType);
		params.put("hitTypeName", hitTypeName);
		// tk carries the send time in milliseconds.
		String tk=Long.toString(System.currentTimeMillis());
		params.put("tk", tk);
		dataLoader.postParams = params;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}
	/**
	 * Asks whether this user has a hitType 2 record for wxId. A hitCount of exactly the string "1"
	 * shows the favorited state, and anything else, including a missing field, shows the
	 * unfavorited one. Errors and cancels leave the button unchanged, and no progress is shown.
	 */
	private void checkHitStatus(){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if ("1".equals(loader.dataMap.get("hitCount"))) {
					showFavorited();
				} else {
					showUnfavorited();
				}
			}

			@Override
			public void onDataError(String msg) {
			}

			@Override
			public void onDataCanceled() {

			}

			@Override
			public void afterFetchData() {

			}
		});
		dataLoader.custDataUrl = (UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getHit&userId=" + UserApp.getInstance().getUserId()
				+ "&itemId=" + wxId + "&hitType=2");
		dataLoader.cacheExpireTm = 0;
		dataLoader.needVerifyCode = true;
		dataLoader.showProgress = false;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * Gives the button its favorited look, and showUnfavorited below is its mirror.
	 */
	public void showFavorited() {
		Drawable drawableTop = getResources().getDrawable(R.drawable.collectioned_yellow);

		// setCompoundDrawables needs explicit bounds, so they are set to the drawable's minimum
		// size; the icon goes in the left slot.
		drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());

		favButton.setCompoundDrawables(drawableTop, null, null, null);

		favButton.setTextColor(getResources().getColor(R.color.lr_yellow));
		// The tag now holds the opposite command, matching the wx_hit_unfav branch of
		// handleUrlCmd, so the next tap undoes the favorite.
		favButton.setTag("cmd://wx_hit_unfav/");
	}
	public void showUnfavorited() {
		Drawable drawableTop = getResources().getDrawable(R.drawable.uncollect_white);

		drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());

		favButton.setCompoundDrawables(drawableTop, null, null, null);

		favButton.setTextColor(getResources().getColor(R.color.white));
		favButton.setTag("cmd://wx_hit_fav/");
	}
}
