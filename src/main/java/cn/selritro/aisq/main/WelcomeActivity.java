/*
 * Shows the launch screen and decides where to go next. On first run or after a version change, it
 * stores the new version name and opens the guide if guide images are configured; otherwise it
 * tries a randomly picked cached ad with a skippable countdown, or goes straight to the main URL.
 * A Timer thread posts a message each second to the main-thread Handler, which counts
 * remainingSeconds down and leaves at zero. finishToMain and openGuide check isFinishing, so only
 * the first call from the timer, skip button or ad tap starts the next screen. A receiver
 * registered in onResume and unregistered in onPause closes the screen on Home or Recent Apps.
 */
package cn.selritro.aisq.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.LayoutAdjuster;
import com.lorrazo.sq_common.util.ScreenUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/** 启动屏
 *
 */
public class WelcomeActivity extends Activity {

	/**
	 * Countdown start: the label first shows 3s, then 2s and 1s on the ticks, and the activity
	 * leaves on the tick that reaches 0.
	 */
	int remainingSeconds = 3;
	protected SystemDialogReceiver dialogReceiver;

	private ImageView launchImage;//引导图
	private ImageView adImage;//广告图
	private RelativeLayout splashLayout;//引导背景图
	private TextView timeText;//倒计时

	/**
	 * Created on the main thread together with the activity, so messages posted from the Timer
	 * thread are handled there and may update timeText.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Pre-decrement, so the label shows the new value; reaching 0 cancels both the
				// timer and the task before leaving.
				timeText.setText((--remainingSeconds) + "s");
				if (remainingSeconds == 0) {
					if (timer != null) {
						timer.cancel();
						timerTask.cancel();
					}
					finishToMain();
				}
			}
			super.handleMessage(msg);
		}
	};
	Timer timer = new Timer();
	/**
	 * Runs on the Timer's background thread, so it only posts what=1 to the handler instead of
	 * touching views.
	 */
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//注意，下面两行，是为了隐藏title和全屏用的，可根据需可选删除。
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.act_welcome);

		// 有导航栏时调整内容布局
		if (LayoutAdjuster.hasNavigationBar(this)) {
			LayoutAdjuster.attach(findViewById(android.R.id.content));
		}

		initViews();

		//获取上次版本信息
		SharedPreferences prefs = getSharedPreferences("Version", Context.MODE_PRIVATE);
		String version_pre = prefs.getString("version", "");
		String version_now = this.getVersionName();

		// Counts as a returning user only when the stored name equals the current one and is
		// non-empty; because getVersionName yields an empty string on failure, an empty stored
		// value always takes the first-run branch.
		if (version_pre.equals(version_now)&&!"".equals(version_pre)) {
			// Posted through the view's queue, so the ad decision runs after onCreate has
			// returned.
			launchImage.post(new Runnable(){
				@Override
				public void run() {
					if(!showAd()){
					//普通进入已经进过新特性的页面
						finishToMain();
					}
				}
			});
		} else {
			//保存版本号到配置中以进入引导界面
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("version", version_now);
			// Saved before leaving, so the guide appears once per version name.
			edit.commit();
			//是否配置了新特性引导页
			if(GuideActivity.guideImageIds != null && GuideActivity.guideImageIds.length > 0) {
				//新特性引导页
				openGuide();
			} else {
				launchImage.post(new Runnable(){
					@Override
					public void run() {
						if(!showAd()){
							//普通进入已经进过新特性的页面
							finishToMain();
						}
					}
				});
			}
		}
	}
	
	/**-----start登陆广告页-----**/
	private boolean showAd() {
		// Returns false, letting the caller go straight to main, when the parameter is absent,
		// fails to parse, has no data list, the list is empty, or the chosen ad's cached image
		// path is null or missing on disk.
		String adListTxt = UserApp.getInstance().getAppParam("AD_DATA_LIST", null);
		if (adListTxt != null) {
			Map<String, Object> adData = DataUtils.jsonToMap(adListTxt);
			if(adData != null && adData.get("data") != null) {
				List<Map<String, String>> adList = DataUtils.toMapList(adData.get("data"));
				if(adList != null && adList.size() > 0) {
					Random random= new Random();
					// Picks one ad uniformly; with three ads, nextInt(3) yields 0, 1 or 2.
					final Map<String, String> adItem = adList.get(random.nextInt(adList.size()));
					String path = AdImageCache.getCachedImagePath(this, adItem.get("AD_IMAGE_URL"));
					if(path == null) return false;
					if(!new File(path).exists()) return false;
					launchImage.setVisibility(View.VISIBLE);
					adImage.setVisibility(View.VISIBLE);
					splashLayout.setVisibility(View.VISIBLE);
					//点击跳过
					findViewById(R.id.tv_jump).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (timer != null) {
								timer.cancel();
								timerTask.cancel();
							}
							finishToMain();
						}
					});
					//倒计时
					timeText = (TextView) findViewById(R.id.tv_time);
					
					// The chosen ad was already checked on disk, but a failed decode still leaves
					// the countdown running with no image set.
					Bitmap bm = loadAdBitmap(path);
					if(bm != null) adImage.setImageBitmap(bm);
					final String clickUrl = adItem.get("CLICKURL");
					if(clickUrl != null && clickUrl.length() > 0) {
						adImage.setOnClickListener(new View.OnClickListener() {
								@Override
						public void onClick(View v) {
									// The main URL is opened first, then the ad target, so the ad
									// target starts after the main screen.
									finishToMain();
									String urlApp = NetUtil.getUrlParam(clickUrl, "app_click_url");
									// Prefers the app_click_url parameter inside the click URL;
									// when it is missing or empty, the whole click URL is used.
									if(urlApp ==null || urlApp.length() ==0)  urlApp= clickUrl;
								 
									if (!urlApp.startsWith("app://")&&!urlApp.startsWith("cmd://")&&!urlApp.startsWith("act://")) {//普通连接
										String adName = adItem.get("NAME");
										UserApp.gotoUrlWithContext(WelcomeActivity.this, "act://sqweb/?url=" + Uri.encode(urlApp)+"&title="+ Uri.encode(adName));
									}else{
										UserApp.gotoUrlWithContext(WelcomeActivity.this, urlApp);
									}

								}
						});
					}
					timeText.setText(remainingSeconds + "s");
					// The first tick fires after one second, then one fires every second.
					timer.schedule(timerTask, 1000, 1000);
					return true;
				}
			}
		}
		return false;
	}
	/**-----end登陆广告页-----**/


	private synchronized void finishToMain() {
		// Together with synchronized, this check makes every call after the first a no-op.
		if(isFinishing()) {
			//已经finish过了
			return;
		}
		UserApp.gotoUrlWithContext(this, WisqApp.getInstance().getCityInfo("APP_SETTINGS.MAIN_ACT_URL"));
		WelcomeActivity.this.finish();
	}

	private synchronized void openGuide() {
		if(isFinishing()) {
			//已经finish过了
			return;
		}
		UserApp.gotoUrlWithContext(this, "act://" + GuideActivity.class.getName() + "/");
		WelcomeActivity.this.finish();
	}

	/**
	 * 快照初始化页面
	 */
	private void initViews() {
		launchImage = (ImageView) findViewById(R.id.launch);
		adImage = (ImageView) findViewById(R.id.iv_ad);
		splashLayout = (RelativeLayout) findViewById(R.id.splash);
		ViewGroup.LayoutParams params = splashLayout.getLayoutParams();
		// The splash area is set to 80% of screen height; for example, 1920 px gives 1536.
		params.height = (int) (ScreenUtil.getScreenSize(this).y * 0.8);
		adImage.setVisibility(View.GONE);
		splashLayout.setVisibility(View.GONE);
	}

	public String getVersionName() {
		// 获取packagemanager的实例
		String packName = "";
		try {
			// Any lookup failure leaves the empty string, which onCreate then treats as a first
			// run.
			packName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return packName;
	}

	/**
	 * 从文件加载广告图片
	 */
	private Bitmap loadAdBitmap(String path) {
		Bitmap bitmap = null;
		try {
			// Returns null when the file is gone or decoding throws.
			if(new File(path).exists()) {
				bitmap = BitmapFactory.decodeFile(path);
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (dialogReceiver == null) {
				dialogReceiver = new SystemDialogReceiver();
			}
			// Registered on each resume and unregistered on pause, so the receiver only acts while
			// in the foreground; exceptions from either call are swallowed.
			registerReceiver(dialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// 启动页屏蔽返回键
	}

	@Override
	protected void onDestroy() {
		// Cancels the Timer so no further ticks are scheduled once the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(dialogReceiver);
		} catch (Exception e) {
		}
	}

	class SystemDialogReceiver extends BroadcastReceiver {
		final String reasonKey = "reason";
		final String recentAppsValue = "recentapps";
		final String homeKeyValue = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null) {
					// Home and Recent Apps close the screen without going to main; other reasons
					// are ignored.
					if (reason.equals(homeKeyValue) || reason.equals(recentAppsValue)) {
						if(isFinishing()) {
							//已经finish过了
							return;
						}
						WelcomeActivity.this.finish();
						try {
							// Unregisters itself right away; the later unregister in onPause then
							// throws, and that exception is swallowed.
							unregisterReceiver(this);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
}
