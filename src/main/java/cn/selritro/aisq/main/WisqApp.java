/*
 * Application class that sets up the shared UserApp base for this app. It chooses the welcome type
 * and server addresses, loads library loaders found by scanning a package, and rebuilds city
 * settings from saved preferences plus share keys decoded with a native key. Login and logout
 * reset web cookies and cached admin and function data. It also supplies themed alert and progress
 * dialogs, and blocks app URLs that need a chosen community when none is set. Last, it sets
 * default user values and handles the APK-install custom command.
 */
package cn.selritro.aisq.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.account.LoginActivity;
import com.lorrazo.account.RegisterActivity;
import com.lorrazo.alert.dialog.ThemedAlertBuilder;
import com.lorrazo.ba.app.BaJni;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.PluginScanner;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.lib_loader.AppLibLoader;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.common.welcome.WelcomeConfig;
import com.lorrazo.sq_account.WisqLoginActivity;
import com.lorrazo.sq_account.LrRegisterActivity;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.FunctionListCache;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.WebCookieHelper;

import java.io.File;
import java.util.Map;

public class WisqApp extends UserApp {

	@Override
	public void onCreate() {
		// Set before calling the base onCreate, so any base code run there already sees the value
		// 8.
		WelcomeConfig.welcomeType = 8;
		super.onCreate();
	}

	@Override
	protected void loadLibLoaders() {
		try {
			// Each class that PluginScanner returns for this prefix and type is built with its
			// no-argument constructor; one exception ends the whole loop, and the loaders added
			// before it stay.
			for (Class c : PluginScanner.findClasses(this, "com.lorrazo.ba.lib_loader.", AppLibLoader.class)) {
				logDebug("ba_lib_loader: " + c.getName());
				AppLibLoader l = (AppLibLoader) c.newInstance();
				libLoaders.add(l);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getUserSignature() {
		// The two ids are joined with no separator.
		return (UserApp.getInstance().getDeviceId2() + UserApp.getInstance().getUserId());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed in attachBaseContext, after the base context is attached, so
		// later classes can load from secondary dex files on older devices.
		MultiDex.install(this);
	}

	@Override
	public void onLogin(boolean isReconnect) {
		super.onLogin(isReconnect);
		// Cookies for the three web URLs are cleared before they are synced, so cookies from an
		// earlier session are not kept next to the new ones.
		WebCookieHelper.clearCookies(this, WebCookieHelper.h5Url);
		WebCookieHelper.clearCookies(this, WebCookieHelper.portalUrl);
		WebCookieHelper.clearCookies(this, WebCookieHelper.huodongUrl);
		WebCookieHelper.syncCookies(this, WebCookieHelper.h5Url);
		WebCookieHelper.syncCookies(this, WebCookieHelper.portalUrl);
		WebCookieHelper.syncCookies(this, WebCookieHelper.huodongUrl);
		// Admin flags load only when both the current community id and the org id are known.
		if (OrgStore.getCurSqPId() != null && OrgStore.getCurOrgId() != null) {
			AdminRoleManager.getInstance().loadAdminFlags(OrgStore.getCurSqPId(), OrgStore.getCurOrgId(), this, true);
		}
		UserApp.getInstance().setAppParam("REFRESH_TIME_MILLIS",System.currentTimeMillis()+"");
		// On a reconnect the shared static listener, if set, is told with null data.
		if (isReconnect && dataLoadedListener != null) {
			dataLoadedListener.onDataLoaded(null);
		}
		SharedPreferences sp = UserApp.getInstance().getBaseContext().getSharedPreferences("newUser", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("isNewUser", "");
		// commit() writes the cleared flag at once, on this thread.
		editor.commit();
	}

	@Override
	public void logout() {
		super.logout();
		WebCookieHelper.clearCookies(this, WebCookieHelper.h5Url);
		WebCookieHelper.clearCookies(this, WebCookieHelper.portalUrl);
		WebCookieHelper.clearCookies(this, WebCookieHelper.huodongUrl);
		// Logout undoes what login loaded: cookies, admin and role flags, and the cached function
		// list.
		AdminRoleManager.getInstance().clearAdminFlags();
		AdminRoleManager.getInstance().clearRoleFlags();
		FunctionListCache.getInstance().clearFunctionList();
	}

	@Override
	public void initApp() {
		super.initApp();
		UserApp.baseVersion = 11301;
		UserApp.compatVersion = 11311;
		// These static fields replace the login and register screens the base classes open.
		LoginActivity.loginActivityClass = WisqLoginActivity.class;
		UserApp.extraParam = "ct/ctlogin.nx?isWM=1&isPost=1";
		this.setCityInfo("APP_SETTINGS.MAIN_ACT_URL", "act://cn.selritro.aisq.main.MainActivity/");
		this.setCityInfo("APP_SETTINGS.MAIN_ACT_LOGIN_URL", "act://cn.selritro.aisq.main.MainActivity/?checkLogin=6");
		this.setCityInfo("APP_SETTINGS.MY_MESSAGES.CVID", "10105");
		WelcomeConfig.showWelcomeGuide = false;
		RegisterActivity.registerActivityClass = LrRegisterActivity.class;
		setCityInfo("ISBUSINESS", "0");// 是否为商家版
		// Registered after the base initApp runs.
		AppUrlManager.registerParser(new SqDoorUrlParser());
		AppUrlManager.registerParser(new LoginActivity.LoginUrlParser());
	}

	@Override
	protected void loadServerAddr() {
		// Both fields are set before the base call, which loads the server addresses; serverUrl
		// holds several entries split by newlines.
		serverAddrList = "http://app.service.example:82/ba_life/";
		serverUrl = "http://app.service.example\n203.0.113.10/ba_main\nhttp://app.service.example:85/ba_portal/";
		super.loadServerAddr();
	}

	@Override
	protected void initCityInfo() {
		super.initCityInfo();
		// Everything the base put into cityInfo is dropped and rebuilt here.
		cityInfo.clear();
		// ${USERID} and ${PUSHID} are left as literal placeholders in the stored URL.
		setCityInfo("APP_CONFIG.NETTED_JPUSH_REGTK_URL", "" + getCurrentHostUrl()
				+ "/wx_access_token.nx?t=1&intfver=2&clientType=0&userId=${USERID}&deviceId=${PUSHID}&appType="
				+ getResources().getString(R.string.app_type));
		setCityInfo("APP_CONFIG.NETTED_JPUSH_UNREGTK_URL", "" + getCurrentHostUrl()
				+ "/wx_access_token.nx?t=2&intfver=2&clientType=0&userId=${USERID}&deviceId=${PUSHID}&appType="
				+ getResources().getString(R.string.app_type));
		SharedPreferences cityPrefs = getSharedPreferences("CITY_INFO", Context.MODE_PRIVATE);
		// Each value falls back to a default when the preference has not been saved yet.
		String cur_city = cityPrefs.getString("cur_city", "北京");// 默认北京
		String cur_code = cityPrefs.getString("cur_code", "1101");// 默认北京
		String cur_shortname = cityPrefs.getString("cur_shortname", "京");// 默认北京
		String cur_province = cityPrefs.getString("cur_provicename", "北京");// 默认北京
		String cur_provicecode = cityPrefs.getString("cur_provicecode", "Beijing");
		String cur_cityGeoInfo = cityPrefs.getString("cur_cityGeoInfo", "116397308,39916820,12");
		cityInfo.put("CUR_CITYNAME", cur_city);
		cityInfo.put("CUR_CITYCODE", cur_code);
		cityInfo.put("CUR_SHORTNAME", cur_shortname);
		cityInfo.put("CUR_PROVICENAME", cur_province);
		cityInfo.put("CUR_PROVICECODE", cur_provicecode);
		cityInfo.put("CUR_CITYGEOINFO", cur_cityGeoInfo);
		cityInfo.put("CUR_LOCATIONCITY", this.getAppParam("CUR_LOCATIONCITY", ""));
		cityInfo.put("LAST_MAPVIEWINFO", "");
		cityInfo.put("DEMO_MODE", this.getAppParam("DEMO_MODE", "0"));
		cityInfo.put("APP_VER", this.getAppVersion());

		String jniParam = "C17CDC06BCDC4BD58A57A8D87FEA95B2";
		// The key comes from a native call and is used to decode the three stored share secrets;
		// if any step throws, including a null key, the share settings are left unset.
		String decodeKey = BaJni.getBaJni().jniCall("2", jniParam);
		try {
			String weixin_secret = Codec.decode("43E223A35AE3AA140C2EB554485AB0B8EF9C4FC7CD9DACA8CD8BCDF14326D4282C68C962A7F2348D",
					decodeKey.getBytes());
			String qq_secret = Codec.decode("9F529558D2806E80FDA3B5EA0B8E129657AB240A7A925FAF", decodeKey.getBytes());
			String sina_secret = Codec.decode(
					"519D9D828D7E82F0A5C948CF0A26F2BA845D2F0E124FF433671353AFEF1310524BB3B5D9CB26B4B9", decodeKey.getBytes());
			setCityInfo("APP_SETTINGS.SHARE_SECRET_WEIXIN", weixin_secret);
			setCityInfo("APP_SETTINGS.SHARE_ID_WEIXIN", "WEIXIN_APP_ID");

			setCityInfo("APP_SETTINGS.SHARE_KEY_QQ", qq_secret);
			setCityInfo("APP_SETTINGS.SHARE_ID_QQ", "QQ_APP_ID");

			setCityInfo("APP_SETTINGS.SHARE_KEY_SINA", sina_secret);
			setCityInfo("APP_SETTINGS.SHARE_ID_SINA", "SINA_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public AlertDialog.Builder buildAlertBuilder(Context context) {
		return new ThemedAlertBuilder(context, R.style.MyAppTheme_AlertDialog);
	}

	@Override
	public ProgressDialog createProgressDialogWithMsg(Context context, String message) {
		// null also fails the instanceof test, so a null or non-Activity context throws.
		if (context == null || !(context instanceof Activity)) {
			throw new CtRuntimeException("创建进度条的context必须是一个Activity");
		}
		ProgressDialog dlg = new ProgressDialog(context, R.style.MyAppTheme_TransparentDialog);
		dlg.setMessage("正在加载...");
		// The message text is only checked for this marker; the dialog always shows "正在加载...", and
		// the marker changes the progress numbers to a kB format.
		if (message != null && message.contains("[FOR:AUTO_UPDATE_DOWNLOAD]")) {
			dlg.setProgressNumberFormat("%1d/%2d kB");
		}
		return dlg;
	}

	@Override
	public ProgressDialog buildProgressDialog(Context context) {
		if (context == null || !(context instanceof Activity)) {
			throw new CtRuntimeException("创建进度条的context必须是一个Activity");
		}
		final View view = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog, null);
		final TextView textView = (TextView) view.findViewById(R.id.message);
		// setMessage copies the text into the custom view, and setProgressStyle records the style
		// in the view's tag so onShow can read it later.
		final ProgressDialog dialog = new ProgressDialog(context, R.style.MyAppTheme_TransparentDialog) {
			@Override
			public void setMessage(CharSequence message) {
				super.setMessage(message);
				textView.setText(message);
			}

			@Override
			public void setProgressStyle(int style) {
				super.setProgressStyle(style);
				view.setTag(Integer.valueOf(style));
			}
		};
		dialog.setMessage("正在加载");
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Style 1 is ProgressDialog.STYLE_HORIZONTAL, which keeps the stock layout with
				// its bar; any other style gets the custom view.
				if (view.getTag() != null && view.getTag() instanceof Integer
						&& ((Integer) view.getTag()).intValue() == 1) {
					return;
				}
				dialog.setContentView(view);
			}
		});
		return dialog;
	}
	
	@Override
	public String handleUrlCall(Context context, View view, String appUrl) {
		// The base handles the URL first; a null or empty result is returned as it is.
		appUrl = super.handleUrlCall(context, view, appUrl);
		if (appUrl != null && appUrl.length() > 0) {
			Map<String, Object> p = NetUtil.parseUrlParams(appUrl);
			// Example: "...?checkChooseOrg=1" with no current community shows the prompt and
			// returns null so the URL is not opened; with a community chosen, the URL passes
			// through.
			if (p != null && "1".equals(DataUtils.toStr(p.get("checkChooseOrg"))) && OrgStore.getCurSqId() == null) {
				String amsg = DataUtils.toStr(p.get("alertChooseOrgMsg"));
				// A missing or empty alertChooseOrgMsg falls back to a default message.
				if (amsg == null || amsg.length() == 0)
					amsg = "该功能需要选择社区后才能使用，请先选择社区";
				UserApp.createAlertBuilder(context)
						.setTitle("提示").setMessage(amsg)
						.setPositiveButton("选社区", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserApp.gotoUrlWithContext(context, "act://choose_community/");
							}
						})
						.setNegativeButton("取消", null).create().show();
				return null;
			}
		}
		return appUrl;
	}

	@Override
	public void resetUserDefaults() {
		// The base defaults are set first; these puts add app-specific keys or replace base
		// values.
		super.resetUserDefaults();
		userInfo.put("USERID", 10001);
		userInfo.put("SIGNATURE", "");
		userInfo.put("WISQTOKEN", "");
		userInfo.put("WISQOPENID", "");
		userInfo.put("ROLETYPE", "");
		userInfo.put("ASQUNIONID", "");
		userInfo.put("可创建优惠券", "");
		userInfo.put("BLUETOOTH_KEY", "");
		userInfo.put("用户积分", 0);
		userInfo.put("新优惠券数", 0);
		userInfo.put("礼包链接", null);
		userInfo.put("ASQUNIONID", "");
		userInfo.put("VIDEOMAXDURATION", 0);// 录制视频最大时间
		userInfo.put("USERIDHJJK", 0);
		userInfo.put("JRID", 10001);
		userInfo.put("LOGINJRID", 10001);
		userInfo.put("USERSEX", "0");
		userInfo.put("HEALTH", "");// 健康状态
		userInfo.put("LOGIN_TOKEN", "");
		userInfo.put("USERIDCARDNO","");
		userInfo.put("USERIDQMLD",0);
		userInfo.put("GXQM","");
	}

	/**
	 * Set from outside; onLogin calls it on reconnect.
	 */
	public static CtDataLoader.OnCtDataEvent dataLoadedListener;

	@Override
	public void onPushReceived(int eventId, String msgStr, Map<String, Object> msgExt) {
		super.onPushReceived(eventId, msgStr, msgExt);
	}

	@Override
	public String callCustomCommand(Context context, String cmd, String param1, String param2) {
		// param1 is the APK file path. The command returns "[CANCELED]" after starting the
		// installer; other commands go to the base.
		if ("AUTO_UPDATE_APK_INSTALL".equals(cmd)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri dataUrl = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				dataUrl = FileProvider.getUriForFile(UserApp.getInstance().getApplicationContext(),"com.lorrazo.sq_common.fileProvider",new File(param1));
			} else {
				dataUrl = Uri.fromFile(new File(param1));
			}
			intent.setDataAndType(dataUrl, "application/vnd.android.package-archive");
			UserApp.getInstance().startActivity(intent);
			return "[CANCELED]";
		}
		return super.callCustomCommand(context, cmd, param1, param2);
	}

}
