/*
 * Drives the account flows end to end: login, registration, server switching, auto login, session
 * expiry, logout, version updates, cache drops, request signing and phone binding. Each test runs
 * under Robolectric through the app's own URLs and screens, against a local HTTP server whose
 * tables the tests read and edit directly. The server, the host activity and the open, tap,
 * waitFor and dialog helpers come from the base class. Several tests change process-wide UserApp
 * state, such as the server address, the backup addresses and the file directories, before acting.
 */
package com.lorrazo.ba.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_account.LrLoginBindWxActivity;
import com.lorrazo.sq_account.LrRegisterActivity;
import com.lorrazo.sq_account.SwitchServerAddrActivity;
import com.lorrazo.sq_account.WisqLoginActivity;
import com.lorrazo.sq_common.util.UpdateChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** The account jobs from the app's own URLs and screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StandInTest {

	/**
	 * Returns the same screen it was given, so a test can submit again on that screen after a
	 * refusal.
	 */
	private static WisqLoginActivity submitLogin(WisqLoginActivity login, String user, String pwd) {
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", pwd);
		tap(login, "btn_login");
		return login;
	}

	/**
	 * The login screen only finishes once the server accepts this account, so waiting on
	 * isFinishing is waiting for a successful login.
	 */
	private void logIn() throws Exception {
		WisqLoginActivity login = submitLogin(open(host, "app://login/"), "13800000001", "123456");
		waitFor(login::isFinishing);
	}

	/**
	 * Runs one CtUrlDataLoader request to completion. The error argument is an out parameter: a
	 * one-element array, because the anonymous callback can only capture effectively-final locals.
	 * onDataError writes slot 0, so a null there after the call means no error was reported. The
	 * sign argument sets needVerifyCode.
	 */
	private static CtUrlDataLoader loadNow(String url, boolean sign, String[] error) {
		CtUrlDataLoader l = new CtUrlDataLoader();
		// Uses the application as the context because these loads run without a screen of their
		// own.
		l.init(UserApp.getInstance(), 1);
		l.custDataUrl = url;
		l.needVerifyCode = sign;
		l.showProgress = false;
		// With this set, the tests read resultCode and dataMap right after loadData returns, so
		// the request has to finish on the calling thread.
		l.dontUseAsyncTask = true;
		l.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void afterFetchData() {}
			public void onDataCanceled() {}
			public void onDataError(String msg) { error[0] = msg; }
			public void onDataLoaded(CtDataLoader loader) {}
		});
		l.loadData();
		return l;
	}

	/**
	 * Saving an empty address is refused with a toast and leaves the app on the base server. The
	 * address chooser lists four entries, and the last one shows the current service.
	 */
	@Test
	public void savedServerAddressIsTheOneTheAppTalksTo() throws Exception {
		SwitchServerAddrActivity sw = open(host, "act://com.lorrazo.sq_account.SwitchServerAddrActivity/");
		tap(sw, "btn_save_addr");
		assertEquals("请输入服务地址", ShadowToast.getTextOfLatestToast());
		assertEquals(server.address(), UserApp.getServerAddr());

		tap(sw, "btn_choose_addr");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, choices.getListView().getAdapter().getCount());
		assertTrue(String.valueOf(choices.getListView().getAdapter().getItem(3)).startsWith("当前服务("));

		// A second server started here takes the switch. The finally block stops it even when an
		// assertion fails.
		StandInServer other = StandInServer.start();
		try {
			CtActEnvHelper.setViewValue(sw, "switch_ed", other.address());
			tap(sw, "btn_save_addr");
			assertTrue(sw.isFinishing());
			// Saving a filled address closes the screen and stores the address under serverAddr.
			assertEquals(other.address(), UserApp.getInstance().getAppParam("serverAddr", ""));
			logIn();
			assertEquals(1, other.table("users").stream().filter(u -> "1001".equals(u.get("USERID"))).count());
			String[] error = new String[1];
			// getServerUrl is now built from the switched address, and a resultCode of "0" is the
			// success reply.
			assertEquals("0", loadNow(UserApp.getServerUrl() + "ct/utf8cv.nx?cvId=10105&itemId=1", false, error).resultCode);
			server.stop();
		} finally {
			other.stop();
		}
	}

	@Test
	public void loginFillsTheUserAndTheGatedUrlGoesOn() throws Exception {
		AppUrlManager.registerActParser("gated", CtActivity.class.getName());
		WisqLoginActivity login = submitLogin(open(host, "act://gated/?checkLogin=6"), "13800000001", "123456");
		waitFor(login::isFinishing);
		assertTrue(UserApp.getInstance().isLoggedIn());
		assertEquals("张三", UserApp.getInstance().getUserInfo("NICKNAME"));
		assertEquals("13800000001", UserApp.getInstance().getAppParam("lastUserName", ""));
		assertNotNull(UserApp.getInstance().getAppParam("REFRESH_TIME_MILLIS", null));
		assertEquals(CtActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * An empty password is refused on the screen itself, so its toast is there at once. The
	 * wrong-password refusal comes back from the server later, which is why that toast is waited
	 * for.
	 */
	@Test
	public void loginIsRefusedForAnEmptyFieldOrAWrongPassword() throws Exception {
		WisqLoginActivity login = submitLogin(open(host, "app://login/"), "13800000001", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		submitLogin(login, "13800000001", "654321");
		waitFor(() -> "登录失败：用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserApp.getInstance().isLoggedIn());
		assertFalse(login.isFinishing());
	}

	/**
	 * The register screen is started for a result. Robolectric does not launch it, so the test
	 * builds it from the captured intent.
	 */
	@Test
	public void registeredUserCanLogIn() throws Exception {
		WisqLoginActivity login = open(host, "app://login/");
		tap(login, "tv_register");
		Intent regIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		LrRegisterActivity reg = Robolectric.buildActivity(LrRegisterActivity.class, regIntent).setup().get();
		CtActEnvHelper.setViewValue(reg, "phone", "13900000009");
		tap(reg, "sendyzm");
		// Sending the code adds one row to the server's smscodes table, and its CODE value is what
		// the user would type.
		waitFor(() -> server.table("smscodes").size() == 1);
		String code = String.valueOf(server.table("smscodes").get(0).get("CODE"));
		CtActEnvHelper.setViewValue(reg, "password", "abc123");
		CtActEnvHelper.setViewValue(reg, "password2", "abc123");
		// Appending "1" makes the code wrong. The server must refuse it and the register screen
		// must stay open.
		CtActEnvHelper.setViewValue(reg, "yzm", code + "1");
		tap(reg, "btn_finish_reg");
		waitFor(() -> "错误的验证码".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());

		CtActEnvHelper.setViewValue(reg, "yzm", code);
		// getRegisterUrl is private, so it is made accessible and called by reflection to inspect
		// the URL the screen would request.
		java.lang.reflect.Method registerUrl = LrRegisterActivity.class.getDeclaredMethod("getRegisterUrl");
		registerUrl.setAccessible(true);
		assertFalse("the password goes in the request body, not the URL", String.valueOf(registerUrl.invoke(reg)).contains("abc123"));
		tap(reg, "btn_finish_reg");
		waitFor(reg::isFinishing);
		// Feeds the register result back to the waiting login screen. The login that follows
		// succeeds as the new phone number although the test never types it, so the result is what
		// fills the login form.
		shadowOf(login).receiveResult(regIntent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		assertEquals("13900000009", UserApp.getInstance().getUserInfo("USERNAME"));
	}

	@Test
	public void autoLoginLogsInAgainAndFallsBackToABackupServer() throws Exception {
		logIn();
		String primary = server.address();
		// Starting and then stopping a server yields an address where nothing listens, so the
		// first connection attempt fails.
		StandInServer dead = StandInServer.start();
		dead.stop();
		UserApp.setServerAddr(dead.address());
		UserApp.backupServerAddrs = primary.substring(7);
		// Clearing the refresh time lets its reappearance mark the moment the automatic login has
		// completed.
		UserApp.getInstance().setAppParam("REFRESH_TIME_MILLIS", null);
		UserApp.gotoUrlWithContext(host, "app://auto_login/");
		waitFor(() -> UserApp.getInstance().getAppParam("REFRESH_TIME_MILLIS", null) != null);
		assertEquals(primary.substring(7), UserApp.getServerAddr());
		assertTrue(UserApp.getInstance().isLoggedIn());
	}

	/**
	 * The server drops every session, yet the load reports no error and returns rows. That can
	 * only happen if the loader logged in again and repeated the request.
	 */
	@Test
	public void expiredSessionLogsInAgainAndRetries() throws Exception {
		logIn();
		server.expireSessions();
		String[] error = new String[1];
		CtUrlDataLoader l = loadNow(UserApp.getServerUrl() + "ct/utf8cv.nx?cvId=10105&itemId=1", false, error);
		assertNull(error[0]);
		assertEquals("欢迎使用", DataUtils.toMapList(l.dataMap.get("itemList")).get(0).get("标题"));
	}

	/**
	 * The user turns back into "guest" locally. A load afterwards gets the server's
	 * please-log-in-again message, so the server session is gone as well.
	 */
	@Test
	public void logoutClearsTheUserHereAndOnTheServer() throws Exception {
		logIn();
		UserApp.gotoUrlWithContext(host, "app://logout/");
		waitFor(() -> !UserApp.getInstance().isLoggedIn());
		assertEquals("guest", UserApp.getInstance().getUserInfo("USERNAME"));
		String[] error = new String[1];
		loadNow(UserApp.getServerUrl() + "ct/utf8cv.nx?cvId=10105&itemId=1", false, error);
		assertTrue(error[0].contains("请重新登录"));
	}

	@Test
	public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Raising the server's version string above the app's makes the check offer an update.
		server.table("appversion").get(0).put("VERSIONSTR", "2.0");
		// A mounted external storage and registered StatFs figures let the download pass the
		// storage checks. bafilesDir is pointed there and appFilesDir cleared, so the file lands
		// under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		UserApp.bafilesDir = Environment.getExternalStorageDirectory() + "/bafiles";
		UserApp.appFilesDir = null;
		UserApp.gotoUrlWithContext(host, "app://check_new_version/");
		waitFor(() -> dialog("发现新版本") != null);
		dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click. The second confirmation dialog is pressed only
		// if it appears.
		shadowOf(Looper.getMainLooper()).idle();
		if (dialog("下载新版本") != null) dialog("下载新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.lorrazo.sq_common.fileProvider", install.getData().getAuthority());
		// The downloaded file is looked up under example_download by the last path segment of the
		// installer URI. It must match the server's APK byte for byte.
		File apk = new File(UserApp.getBaFilesDir() + "/example_download", install.getData().getLastPathSegment());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/aisq-update.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// and its download thread ends
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadThread));
	}

	@Test
	public void updateCheckerTellsAFailedDownloadClosesItsProgressAndEndsItsThread() throws Exception {
		// The download URL points at port 1 on localhost, where the test expects the connection to
		// fail, so the download ends in the failure toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("APPNAME", "aisq");
		info.put("UPDATEURL", "http://127.0.0.1:1/aisq-update.apk");
		UpdateChecker.confirmAndDownload(host, info);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the failure is reported, the progress dialog must be gone.
		if (dialog("下载应用") != null) dialog("下载应用").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "下载新版本失败，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialog("正在下载"));
		// and its download thread ends
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith(UpdateChecker.class.getName()))));
	}

	/**
	 * With MINVER equal to the offered version, declining the update does not simply continue. It
	 * brings up a second dialog whose only way out besides updating is exiting, which finishes the
	 * host. The minimum version is also kept in the app params.
	 */
	@Test
	public void versionBelowMinverCanOnlyUpdateOrExit() throws Exception {
		Map<String, Object> v = server.table("appversion").get(0);
		v.put("VERSIONSTR", "2.0");
		v.put("MINVER", "2.0");
		UserApp.gotoUrlWithContext(host, "app://check_new_version/");
		waitFor(() -> dialog("发现新版本") != null);
		dialog("发现新版本").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog force = dialog("版本检测");
		assertEquals("退出程序", force.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		force.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());
		assertEquals("2.0", UserApp.getInstance().getAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null));
	}

	/**
	 * Two cached entries are named CV_12345 and CV_777. A cacheuprec row with UPTYPE CV, UPITEMID
	 * 12345 and ID 5 names only the first, so login drops k1, keeps k2 and records 5 as the last
	 * processed update id.
	 */
	@Test
	public void loginDropsTheCachesThatCacheuprecNames() throws Exception {
		UserApp.getInstance().getCacheDb().putData("k1", "ctsys_cv", "CV_12345", "old", 0);
		UserApp.getInstance().getCacheDb().putData("k2", "ctsys_cv", "CV_777", "kept", 0);
		Map<String, Object> up = new HashMap<String, Object>();
		up.put("ID", "5");
		up.put("UPTYPE", "CV");
		up.put("UPITEMID", "12345");
		server.table("cacheuprec").add(up);
		logIn();
		assertNull(UserApp.getInstance().getCacheDb().queryCache("ctsys_cv", "k1"));
		assertNotNull(UserApp.getInstance().getCacheDb().queryCache("ctsys_cv", "k2"));
		assertEquals("5", UserApp.getInstance().getAppParam("lastCacheUpId", "0"));
	}

	/**
	 * The first load signs its own request and succeeds. The second turns signing off and appends
	 * tk and a verifyCode the app did not compute, so the server answers with its wrong-check-code
	 * error.
	 */
	@Test
	public void wrongVerifyCodeIsRefused() {
		String[] error = new String[1];
		String url = UserApp.getServerUrl() + "ct/utf8cv.nx?cvId=11311&itemId=1";
		assertEquals("0", loadNow(url, true, error).resultCode);
		assertNull(error[0]);
		loadNow(url + "&tk=1&verifyCode=0123456789abcdef", false, error);
		assertEquals("校验码错误", error[0]);
	}

	@Test
	public void phoneIsBoundWithItsSmsCode() throws Exception {
		// what a WeChat sign-in that finds no WeChat account hands over: no openid, no token
		Intent i = new Intent(host, LrLoginBindWxActivity.class).putExtra("accountMap", new HashMap<String, Object>());
		// The bind screen is built from the intent directly, and its result intent carries the
		// bound phone under bindResult.
		LrLoginBindWxActivity bind = Robolectric.buildActivity(LrLoginBindWxActivity.class, i).setup().get();
		CtActEnvHelper.setViewValue(bind, "et_phonenumber", "13800000002");
		tap(bind, "bt_checkcode");
		waitFor(() -> server.table("smscodes").size() == 1);
		CtActEnvHelper.setViewValue(bind, "et_checkcode", String.valueOf(server.table("smscodes").get(0).get("CODE")));
		tap(bind, "bt_regist");
		waitFor(bind::isFinishing);
		Map<?, ?> result = (Map<?, ?>) shadowOf(bind).getResultIntent().getSerializableExtra("bindResult");
		assertEquals("13800000002", result.get("account"));
	}
}
