/*
 * Rotating notice bar inside an activity layout. bindViews finds the bar's message, image and
 * video views. setupView tags the bar with this instance, starts the handler loop and loads the ad
 * list through a CvtDataLoader, from its one-minute cache or the network; applyLoadedData then
 * copies the result into adList. Each handler tick calls showNextAd, which shows an ad's image or
 * video only once the file is cached; otherwise it starts a download and reports not ready. The
 * static downloadingUrl is shared by all bars and by AdVideoDownloadTask.
 */
package com.lorrazo.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebFileLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.common.R;
import com.lorrazo.common.webview.ShowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotifyBar {
	Activity activity; 
	protected View barView; 
	protected Map<String, String> currentAd; 
	private TextView messageView;
	private View adImageView;
	VideoView adVideoView;
	
	//外部可调整的参数
	public static boolean debugMode = false; //是否调试模式
	/**
	 * Url of the pending download; a new download starts only while this is null. It is cleared
	 * when the file is found in cache, by AdVideoDownloadTask, or by stopRotation after 30
	 * minutes.
	 */
	protected static String downloadingUrl = null;
	protected static long downloadStartTime = 0; //用来控制下载超时后自动退出
	public static int defaultCvtId = 16953;
	protected boolean loaded = false;
	/**
	 * Below zero, loadData returns at once; applyLoadedData copies data, and handleClick adds the
	 * more button, only when it is above zero.
	 */
	public int cvtId = defaultCvtId;
	public CvtDataLoader dataLoader;
	public String noticeType = "";
	public String layoutName = "layout_notifybar";
	public boolean showDetailButton = true;
	
	/**
	 * Called after the click is tracked; returning true skips the built-in navigation.
	 */
	public static interface ClickInterceptor {
		boolean intercept(View view, Map<?, ?> adData);
	}
	public ClickInterceptor clickInterceptor;
	
	public int rotateIntervalMs = 4000;
	public String clickEventName = "Click_Notice";
	public List<Map<String, String>> adList = new ArrayList<Map<String, String>>();
	/**
	 * Set on each loadData call; showNextAd reloads once it is over 70 seconds old.
	 */
	private long lastLoadTime = 0; //来管理重载
	public String extraParams = "";
	public View parentView = null; //从act的这个导航上查找
	private Animation pushInAnimation;
	/**
	 * Index of the next ad; the handler advances it and wraps to 0 past the end of the list.
	 */
	int adIndex = 0;
	Handler handler = new NotifyBarHandler(this);

	
	public NotifyBar(Activity act) {
		activity = act; 
	}
	
	/**
	 * Returns the instance held in the tag of the bar view found by the default layout name,
	 * re-running setupView on it, or else binds a new one; returns null when the activity or that
	 * view is missing.
	 */
	public static NotifyBar getOrCreate(Activity act) {
		if (act == null)
			return null;
		View barView = CtActEnvHelper.findViewOfCtName(act, "layout_notifybar");
		if (barView == null)
			return null;
		Object result = barView.getTag();
		if (result != null && result instanceof NotifyBar) {
			NotifyBar nb = (NotifyBar)result;
			nb.setupView();
			return nb;
		} else {
			NotifyBar nb = new NotifyBar(act);
			nb.bindViews();
			return nb;
		}
	}
	
	public void bindViews() {
		if (parentView != null) 
			barView = CtActEnvHelper.findActSubviewOfCtName(activity, parentView, layoutName);
		else 	
			barView = CtActEnvHelper.findViewOfCtName(activity, layoutName);
		if (barView != null) {
			messageView = (TextView)CtActEnvHelper.findSubviewOfCtName(barView, "message_tx");
			adImageView = CtActEnvHelper.findSubviewOfCtName(barView, "ad_image");
			adVideoView = (VideoView)CtActEnvHelper.findSubviewOfCtName(barView, "ad_video");
			if (adVideoView != null) {
				adVideoView.setOnCompletionListener(new AdVideoCompletionListener(this));
				adVideoView.setOnErrorListener(new AdVideoErrorListener(this));
			}
			setupView();
		}
	}
	
	/**
	 * Tracks the click, lets clickInterceptor take over, then routes by TYPE: 1 opens CLICKURL
	 * through AppUrlManager, 2 opens it in ShowWebView, 3 opens it in ShowWebView after the base
	 * url with a timestamp, and anything else opens it in ShowWebView after making a relative url
	 * absolute.
	 */
	public void handleClick(View view) {
		Map<String, String> curAd = currentAd;
		if (curAd != null) {
			PageTrackHelper.trackEvent(activity, clickEventName, curAd.get("NAME"), 1);
			if (clickInterceptor != null && clickInterceptor.intercept(view, curAd))
				return;
			// Channel list page offered as the more button for types 2 and 3; the
			// ${GPARAM[DEMO_MODE]} placeholder is passed on unexpanded.
			String moreUrl = "act://cvt/?cv_finish_parent=1&cvtId="+cvtId+"&layout=act_comm_notice_list&extraParams="
					+ "[["
					+ "addparam=P_CITYCODE:"+UserApp.getInstance().getCityCode() + "&"
					+ "addparam=P_APPTYPE:"+UserApp.getAppType() + "&"
					+ "addparam=P_TYPE:"+noticeType + "&"
					+ "addparam=P_DEMOMODE:${GPARAM[DEMO_MODE]}&"
					+ extraParams+"&NO_CACHE_LOG=1]]&cacheExpireTm=MINUTE";
			
			String adtype = curAd.get("TYPE");
			String clickUrl = curAd.get("CLICKURL");
			if (clickUrl == null || clickUrl.length() == 0)
				return;
			if ("1".equals(adtype)) {
				//1：点击是APP内部URL
				AppUrlManager.gotoURL(activity, null, clickUrl);
			} else if ("2".equals(adtype)) {
				//2：点击是外部URL链接
				Bundle b = new Bundle();
				b.putString("url", clickUrl);
				b.putString("title", curAd.get("HINT"));
				b.putString("zoom", "0");
				if (showDetailButton && cvtId > 0) {
					b.putString("btn_cap", "更多");
					b.putString("btn_url", moreUrl);
				}
				UserApp.gotoActivity(activity, ShowWebView.class, false, b);
			} else if ("3".equals(adtype)) {
				//3：点击是APP内部URL链接，不含地址前缀的url
				Bundle b = new Bundle();
				// tk holds the current millisecond time, so each click builds a different url.
				b.putString("url", UserApp.getBaseUrl()+clickUrl+"&tk="+Long.toString(System.currentTimeMillis()));
				b.putString("title", curAd.get("HINT"));
				b.putString("zoom", "0");
				if (showDetailButton && cvtId > 0) {
					b.putString("btn_cap", "更多");
					b.putString("btn_url", moreUrl);
				}
				UserApp.gotoActivity(activity, ShowWebView.class, false, b);
			} else {
				//其它:点击是URL链接
				Bundle b = new Bundle();
				// A relative url is joined to the base url with one leading slash dropped, e.g.
				// "/a/b.html" becomes base + "a/b.html".
				if (!clickUrl.contains("://")) {
					if (clickUrl.startsWith("/"))
						clickUrl = clickUrl.substring(1);
					clickUrl = UserApp.getBaseUrl() + clickUrl;
				}
				b.putString("url", clickUrl);
				b.putString("title", curAd.get("HINT"));
				b.putString("zoom", "0");
				UserApp.gotoActivity(activity, ShowWebView.class, false, b);
			}
		}
	}
	
	/**
	 * Stamped before the early return, so even with a negative cvtId showNextAd waits 70 seconds
	 * before calling again.
	 */
	public void loadData(boolean forceReload) {
		lastLoadTime = System.currentTimeMillis();
		if (cvtId < 0)
			return;
		if (dataLoader == null) {
			dataLoader = new CvtDataLoader();
			dataLoader.init(activity, cvtId);
			dataLoader.showProgress = false;
		}
		dataLoader.extraParams = ""
				+ "addparam=P_CITYCODE:"+UserApp.getInstance().getCityCode() + "&"
				+ "addparam=P_APPTYPE:"+UserApp.getAppType() + "&"
				+ "addparam=P_TYPE:"+noticeType + "&"
				+ "addparam=P_DEMOMODE:${GPARAM[DEMO_MODE]}&"
				+ extraParams+"&NO_CACHE_LOG=1";
		dataLoader.cacheExpireTm = 60000; //1分钟缓存
		dataLoader.needVerifyCode = true; //使用特征码
		// A cache hit applies the data at once; otherwise the listener applies it when the load
		// finishes, with "..." shown meanwhile.
		if (!forceReload && dataLoader.tryLoadFromCache()) 
			applyLoadedData();
		else {
			dataLoader.setCtDataEvt(new NotifyDataListener(this));
			if (messageView != null) messageView.setText("...");
			dataLoader.loadData();
		}
	}
	
	/**
	 * must run in main thread 
	 */
	final void applyLoadedData() {
		if (messageView != null) messageView.setText(""); //先清空，再启动动画
		stopRotation();
		synchronized (adList) {
			// An empty result keeps the previous list.
			if (cvtId > 0 && dataLoader != null && dataLoader.getCurrentDataList().size() > 0) {
				adList.clear(); 
				adList.addAll(dataLoader.getCurrentDataListSS());
			}
		}
		startRotation();
	}
	
	/**
	 * Also re-run by getOrCreate on a bound bar: the tag is set only when empty, the click
	 * listener is replaced, and cached data is reused when fresh.
	 */
	public void setupView() {
		if (activity == null) 
			return;
		if (barView == null)
			return;
		if (barView.getTag() == null)
			barView.setTag(this);
		barView.setOnClickListener(new NotifyBarClickListener(this));
		startRotation();
		loadData(false);
	}
	
	/**
	 * Loads the text animation once, then queues an immediate tick only when none is already
	 * queued.
	 */
	public void startRotation() {
		if (pushInAnimation == null) {
			pushInAnimation = AnimationUtils.loadAnimation(activity, R.anim.comm_push_in_senter);
			pushInAnimation.setStartOffset(1000);
			pushInAnimation.setDuration(1000);
		}
		if (!handler.hasMessages(8001))
			handler.sendMessage(Message.obtain(handler, 8001));
	}
	
	/**
	 * Also frees a download slot held for over 30 minutes (1,800,000 ms), so a stuck download
	 * stops blocking new ones.
	 */
	public void stopRotation() {
		if (handler != null)
			handler.removeMessages(8001);
		if (adVideoView != null) {
			if (adVideoView.isPlaying())
				adVideoView.stopPlayback();
		}
		long currTm = System.currentTimeMillis();
		if (currTm - downloadStartTime > 1800000)  //超过30分钟的下载任务，取消
			downloadingUrl = null;
	}

	/**
	 * 
	 * @return 是否具备正常显示一个广告的条件（数据已加载完毕，下载成功）
	 */
	final boolean showNextAd() {
		// Returns true when the handler should stop trying further ads this tick (nothing to show,
		// bar hidden, or an ad shown), and false when this ad cannot be shown yet.
		if (barView == null || adList == null)
			return true;
		if (barView.getVisibility() != View.VISIBLE)
			return true;
		
		//70秒自更新频道数据
		long currTm = System.currentTimeMillis();
		if (currTm - lastLoadTime > 70000) 
			loadData(false);
			
		//处理显示下一个广告
		Map<String, String> nextAd = null;
		synchronized (adList) {
			if (adList == null || adList.size() == 0) 
				return true; 
			if (adIndex > adList.size()-1)
				adIndex = 0;
			nextAd = adList.get(adIndex);
		}
		if (nextAd == null)
			return false;
		if(debugMode) UserApp.logDebug("switching to next ad: " + nextAd.get("NAME"));
		String imgUrl = nextAd.get("AD_IMAGE_URL");
		String adCtType = nextAd.get("CTYPE");
		if (imgUrl != null && imgUrl.length() > 0) {
			if (!imgUrl.contains("://")) {
				if (imgUrl.startsWith("/"))
					imgUrl = imgUrl.substring(1);
				imgUrl = UserApp.getBaseUrl() + imgUrl;
			}
			// An empty or missing CTYPE, or "2", means image; "3" with a video view means video;
			// in other cases only the text changes.
			if (adImageView != null && (adCtType==null || adCtType.length() == 0 || adCtType.equals("2"))) {
				//type: 为空 或 2:图片
				
				Drawable imgObj = null; 
				imgObj = CtWebImageLoader.loadImageOfUrlFromCache(imgUrl, "ct_image_cache");
				if (imgObj == null) {
					// While another url is pending, this ad just reports not ready.
					if(downloadingUrl == null) {
						//启动异步下载
						downloadingUrl = imgUrl; //downloadingUrl只在imgUrl和videoUrl模式下改变及使用，所以这里不用动态替换checkSpecValue的结果
						downloadStartTime = System.currentTimeMillis();
						CtWebImageLoader loader = new CtWebImageLoader(); loader.loadingMessage=null;
						loader.init(activity, null, imgUrl);
						CtWebFileLoader.updateLastDownloadTime(); //更新下载时间
						if (debugMode) UserApp.logDebug("load ad_image failed: just start download - " + nextAd.get("NAME")); 
					} else {
						if (debugMode) UserApp.logDebug("load ad_image failed: not ready - " + nextAd.get("NAME")); 
					}
					return false; //没有成功下载，返回失败
				}
				if (downloadingUrl != null && downloadingUrl.equals(imgUrl))
					downloadingUrl = null;
				if (debugMode) UserApp.logDebug("playing ad_image: " + nextAd.get("NAME")); 
				adImageView.setBackgroundDrawable((Drawable)imgObj);
				if (adImageView != null) adImageView.setVisibility(View.VISIBLE);
				if (adVideoView != null) adVideoView.setVisibility(View.GONE);
			} else if (adVideoView != null && (adCtType!=null && adCtType.equals("3"))) { //type: 3:视频
				// Unlike the image branch, the video url goes through checkSpecValue before the
				// cache lookup and download.
				String videoUrl = CtActEnvHelper.checkSpecValue(activity, imgUrl, null, null);
				String videoFile = CtWebFileLoader.loadFileOfUrlFromCache(videoUrl, "ct_webfile_cache");
				if (videoFile == null || videoFile.length() <= 0) {
					if (downloadingUrl == null) {
						CtWebFileLoader.updateLastDownloadTime(); //更新下载时间
						downloadingUrl = videoUrl;
						downloadStartTime = System.currentTimeMillis();
						AdVideoDownloadTask task = new AdVideoDownloadTask(this);
						// Videos download on their own thread; the image loader is started
						// directly.
						new Thread(task).start();
						if (debugMode) UserApp.logDebug("load ad_video failed: just start download - " + nextAd.get("NAME")); 
					} else {
						if (debugMode) UserApp.logDebug("load ad_video failed: not ready - " + nextAd.get("NAME")); 
					}
					return false; //没有成功下载，返回失败
				}
				if (downloadingUrl != null && downloadingUrl.equals(videoUrl))
					downloadingUrl = null;
				if (debugMode) UserApp.logDebug("playing ad_video: " + nextAd.get("NAME") + " " + videoFile);
				Uri videoUri = videoFile.contains("://") ? Uri.parse(videoFile) : Uri.fromFile(new File(videoFile));
				adVideoView.setVideoURI(videoUri);
				if (adVideoView != null) adVideoView.setVisibility(View.VISIBLE);
				if (adImageView != null) adImageView.setVisibility(View.GONE);
				adVideoView.start();
			}
		}
		// Also reached when there is no image url or no branch matches, so the hint still shows
		// and clicks use this ad.
		currentAd = nextAd;
		
		if (messageView != null) {
			messageView.setText(currentAd.get("HINT")); 
			if (adList.size() > 1) {
				messageView.startAnimation(pushInAnimation);
				messageView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			}
		}
		return true;
	}
	
	public static class NotifyBarUrlParser implements AppUrlParserIntf { 

		@Override
		public String getParserName() {
			return "NotifyBarUrlParser";
		}

		@Override
		public String getDescribe() {
			return "app://init_notify_bar/";
		}

		@Override
		public String getSampleUrl() {
			return "app://init_notify_bar/";
		}

		@Override
		public String getUrlProtocol() {
			return "app://init_notify_bar/";
		}

		@Override
		public boolean isMyUrl(String urlsrc) {
			if (urlsrc.trim().startsWith("app://init_notify_bar/"))
				return true;
			return false;
		}

		@Override
		public boolean gotoUrl(Context context, String urlsrc) {
			if (!isMyUrl(urlsrc))
				return false; 
			NotifyBar.getOrCreate((Activity)context);
			return true;
		}
		
	}
}
