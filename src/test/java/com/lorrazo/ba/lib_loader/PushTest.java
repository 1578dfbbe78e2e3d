package com.lorrazo.ba.lib_loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.sq_account.WisqLoginActivity;
import com.lorrazo.sq_common.listener.OnAlarmListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.jpush.android.api.JPushInterface;
import server.StandInServer;
import server.StandInTest;

/** The push SDK's broadcasts reach the app (JPushMsgRecvLibLoader): messages and the push token registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInTest {

	/** A shown screen that takes job messages. */
	public static class JobScreen extends CtActivity implements OnAlarmListener {
		/**
		 * Holds the last message delivered to this screen, and stays null until one arrives.
		 */
		Map<String, Object> got;

		@Override
		public void onAlarmMessage(Map<String, Object> msgInfo) {
			got = msgInfo;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The token URLs are built when the app starts (WisqApp.initCityInfo); the app's start again
		// builds them from the stored server address.
		UserApp.getInstance().initApp();
		// Replaces the base host with a CtActivity created after the app restarts, so routing runs
		// on the restarted app.
		host = Robolectric.buildActivity(CtActivity.class).setup().get();
	}

	private void logIn() throws Exception {
		submitLogin("123456");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	/**
	 * Robolectric records the started login screen without creating it. The test idles the looper,
	 * builds the screen from the recorded intent, fills it and clicks the button it finds by
	 * resource name.
	 */
	private void submitLogin(String password) throws Exception {
		UserApp.gotoUrlWithContext(host, "app://login/");
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(host).getNextStartedActivity();
		WisqLoginActivity login = Robolectric.buildActivity(WisqLoginActivity.class, i).setup().get();
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", password);
		login.findViewById(login.getResources().getIdentifier("btn_login", "id", login.getPackageName())).performClick();
	}

	/** The push service hands the app its registration id. */
	private static void register(String regId) {
		// The category and package both name the app itself, so the broadcast reaches the app's
		// own receiver.
		Intent reg = new Intent(JPushInterface.ACTION_REGISTRATION_ID).addCategory(UserApp.getInstance().getPackageName())
				.setPackage(UserApp.getInstance().getPackageName())
				.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, regId);
		UserApp.getInstance().sendBroadcast(reg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void push(String extraJson, String title, String msg) {
		Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(UserApp.getInstance().getPackageName())
				.setPackage(UserApp.getInstance().getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extraJson).putExtra(JPushInterface.EXTRA_TITLE, title)
				.putExtra(JPushInterface.EXTRA_MESSAGE, msg);
		UserApp.getInstance().sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each file name ends with the current user id: for user 1001, prefs("NettedUnreadMsg_") opens
	 * NettedUnreadMsg_1001. A user must therefore be logged in before this is called.
	 */
	private static SharedPreferences prefs(String name) {
		return UserApp.getInstance().getSharedPreferences(name + UserApp.getInstance().getUserId(), Context.MODE_PRIVATE);
	}

	@Test
	public void mailboxPushLeavesTheAlarmTheCountAndANotification() throws Exception {
		logIn();
		// A mailbox push stores its alarm under its msgId, raises the unread alarm count to 1,
		// sends a broadcast and posts a notification titled with the push title.
		push("{\"type\":\"mailbox\",\"msgId\":\"55\"}", "新的信件", "您的信件有回复");
		assertNotNull(prefs("netted_jupsh_alarm").getString("55", null));
		assertEquals(1, prefs("NettedUnreadMsg_").getInt("ALARMCOUNTMUN", 0));
		assertTrue(shadowOf(UserApp.getInstance()).getBroadcastIntents().stream()
				.anyMatch(b -> "com.lorrazo.sq_life. ".equals(b.getAction())));
		NotificationManager nm = (NotificationManager) UserApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("新的信件", shadowOf(nm).getNotification(535).extras.getString("android.title"));

		// A bbs push raises the chat count and the data update counter keyed by WXBBS_ plus the
		// user id.
		push("{\"type\":\"bbs\"}", "群消息", "你好");
		assertEquals(1, prefs("NettedUnreadMsg_").getInt("CHATCOUNTMUN", 0));
		assertEquals(1, UserApp.getInstance().getDataUpdateCounter("WXBBS_" + UserApp.getInstance().getUserId()));
		assertNotNull(shadowOf(nm).getNotification(12));
	}

	@Test
	public void jobPushGoesToTheShownScreenInsteadOfANotification() throws Exception {
		logIn();
		// The job screen is set up and shown, so the job push lands in its onAlarmMessage with the
		// message text under "msg", and no notification is posted.
		JobScreen screen = Robolectric.buildActivity(JobScreen.class).setup().get();
		push("{\"type\":\"job\",\"jobId\":\"9\"}", "新工单", "请处理");
		assertEquals("9", screen.got.get("jobId"));
		assertEquals("请处理", screen.got.get("msg"));
		NotificationManager nm = (NotificationManager) UserApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(535));
	}

	@Test
	public void pushTokenIsRegisteredAfterLoginAndDroppedBeforeLogout() throws Exception {
		// The registration id is known before login, so login can upload it. The server row
		// carries t "1", the device id and user 1001, and logout removes it without the test
		// waiting on anything else.
		register("regid-7");
		logIn();
		List<Map<String, Object>> tokens = server.table("pushtokens");
		waitFor(() -> tokens.size() == 1);
		assertEquals("1", tokens.get(0).get("t"));
		assertEquals("regid-7", tokens.get(0).get("deviceId"));
		assertEquals("1001", tokens.get(0).get("userId"));

		UserApp.gotoUrlWithContext(host, "app://logout/");
		waitFor(tokens::isEmpty);
	}

	@Test
	public void aRefusedLoginRegistersNoPushToken() throws Exception {
		register("regid-7");
		submitLogin("654321");
		waitFor(() -> "登录失败：用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal, pending work gets time to run, so a token upload that came late would
		// still show in the table.
		settle();
		assertTrue(server.table("pushtokens").isEmpty());
	}
}
