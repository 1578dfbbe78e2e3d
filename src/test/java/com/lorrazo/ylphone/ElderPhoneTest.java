/*
 * Tests the elder phone: the home screen that starts a polling service, stores a scanned family
 * number and places a call, and the service that rings only under set conditions. It also covers
 * the ring screen, the video call screen with its engine, poll, wake lock and hang-up, and the
 * elder info screen. State shared across them is the familyNumber app param and the callphoneing
 * city-info flag, which the screens set and clear. The calls and hangups tables record what each
 * step sent.
 */
package com.lorrazo.ylphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.agora.rtc.RtcEngine;
import server.StandInServer;
import server.StandInTest;

/** The elder phone: its home (scan, call), the polling service and ring screen, the video call, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ElderPhoneTest extends StandInTest {
	private static final String FAMILY = "13900000001";

	private static Intent scan(int type, String text) {
		return new Intent().putExtra("result_type", type).putExtra("result_string", text);
	}

	/**
	 * Adds a call for FAMILY to the calls table, with both flag columns set to "1", so the service
	 * and the call screen's poll find a call.
	 */
	private void beginCall() {
		Map<String, Object> call = new LinkedHashMap<String, Object>();
		call.put("sbbz", FAMILY);
		call.put("ylhjres", "1");
		call.put("ISTHZ", "1");
		server.table("calls").add(call);
	}

	@Test
	public void homeStoresTheScannedNumberAndCallsIt() throws Exception {
		UserApp.gotoUrlWithContext(host, "act://com.lorrazo.ylphone.MainActivity/");
		Intent start = shadowOf(host).getNextStartedActivity();
		// A fixed location is set before the home screen is built, so the service it starts can
		// record it; the location is reset to null once seen.
		LocationClient.setFixedLocation(new double[]{121.476, 31.231});
		MainActivity home = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		assertEquals("com.lorrazo.ylphone.MainService", shadowOf(home).getNextStartedService().getAction());
		waitFor(() -> MainService.latitude == 31.231);
		LocationClient.setFixedLocation(null);
		assertEquals("the service's call request carries the home's fix", 121.476, MainService.longitude, 0);

		home.findViewById(R.id.family).performLongClick();
		Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
		// Only a type-1 result with text is taken; type 1 with empty text and type 2 with the
		// number are each refused with their own toast.
		shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, scan(1, ""));
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
		shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, scan(2, FAMILY));
		assertEquals("扫描结果不存在", ShadowToast.getTextOfLatestToast());

		// The accepted number is stored as familyNumber, and a dialog asks whether to call. Its
		// positive button posts a calls row, finishes home and starts the chat screen on the
		// number's channel.
		shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, scan(1, FAMILY));
		assertEquals(FAMILY, UserApp.getInstance().getAppParam("familyNumber", null));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否立刻呼叫", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(home::isFinishing);
		assertEquals(FAMILY, server.table("calls").get(0).get("sbbz"));
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ElderChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(FAMILY, chat.getStringExtra("ecHANEL"));
	}

	@Test
	public void serviceRingsOnlyWhenIdleWithANumberAndACallWaiting() throws Exception {
		MainService service = Robolectric.buildService(MainService.class).create().get();
		// The timer is cancelled so only the hand-fed messages drive the service, and the looper
		// is drained of work posted at create.
		service.timer.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Each round feeds five what-1 messages against a countdown of 5; the sleep and idle let
		// any request they began finish before the check.
		service.countdown = 5;
		beginCall();
		for (int i = 0; i < 5; i++) service.handler.handleMessage(Message.obtain(null, 1));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing rings with no stored number, nor while callphoneing is "true"; the ring screen
		// starts only with a number, the flag "false" and a call row.
		assertNull("no number stored", shadowOf(service).getNextStartedActivity());

		UserApp.getInstance().setAppParam("familyNumber", FAMILY);
		UserApp.getInstance().setCityInfo("callphoneing", "true");
		for (int i = 0; i < 5; i++) service.handler.handleMessage(Message.obtain(null, 1));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("already in a call", shadowOf(service).getNextStartedActivity());

		UserApp.getInstance().setCityInfo("callphoneing", "false");
		for (int i = 0; i < 5; i++) service.handler.handleMessage(Message.obtain(null, 1));
		Intent[] ring = new Intent[1];
		waitFor(() -> ring[0] != null || (ring[0] = shadowOf(service).getNextStartedActivity()) != null);
		assertEquals(RequestVideoCallActivity.class.getName(), ring[0].getComponent().getClassName());
		assertEquals(FAMILY, ring[0].getStringExtra("ecHANEL"));
	}

	@Test
	public void ringScreenAnswersOrHangsUp() throws Exception {
		UserApp.getInstance().setAppParam("familyNumber", FAMILY);
		Intent ringing = new Intent(host, RequestVideoCallActivity.class).putExtra("ecHANEL", FAMILY);
		RequestVideoCallActivity ring = Robolectric.buildActivity(RequestVideoCallActivity.class, ringing).setup().get();
		assertEquals("true", UserApp.getInstance().getCityInfo("callphoneing"));
		// Answering finishes the ring screen and starts the call on the family channel. Hanging up
		// finishes it, resets callphoneing once the request returns and posts a hangups row. A
		// HALL_OFF broadcast also finishes it.
		ring.findViewById(R.id.btn_ring_on).performClick();
		assertTrue(ring.isFinishing());
		assertEquals(FAMILY, shadowOf(ring).getNextStartedActivity().getStringExtra("ecHANEL"));

		ring = Robolectric.buildActivity(RequestVideoCallActivity.class, ringing).setup().get();
		ring.findViewById(R.id.btn_ring_off).performClick();
		assertTrue(ring.isFinishing());
		waitFor(() -> "false".equals(UserApp.getInstance().getCityInfo("callphoneing")));
		assertEquals(FAMILY, server.table("hangups").get(0).get("sbbz"));

		ring = Robolectric.buildActivity(RequestVideoCallActivity.class, ringing).setup().get();
		UserApp.getInstance().sendBroadcast(new Intent("qizi.intent.action.HALL_OFF"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ring.isFinishing());
	}

	@Test
	public void videoCallJoinsTheChannelAndEnds() throws Exception {
		beginCall();
		Intent call = new Intent(host, ElderChatActivity.class).putExtra("ecHANEL", FAMILY);
		ActivityController<ElderChatActivity> screen = Robolectric.buildActivity(ElderChatActivity.class, call).setup();
		ElderChatActivity chat = screen.get();
		TextView channel = (TextView) chat.findViewById(R.id.channel_name);
		// The channel shown and joined is the passed number, and with beginCall's row present the
		// status check leaves the screen open.
		waitFor(() -> FAMILY.equals(channel.getText().toString()));
		assertEquals(FAMILY, RtcEngine.last.channel);
		assertEquals("true", UserApp.getInstance().getCityInfo("callphoneing"));
		chat.checkCallStatus();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("the call is still on", chat.isFinishing());

		// Ending the call leaves the channel and posts a hang-up, but the wake lock stays held
		// until the activity is destroyed, when the engine is destroyed too.
		chat.onEndCallClicked(null);
		waitFor(chat::isFinishing);
		assertNull(RtcEngine.last.channel);
		assertEquals(FAMILY, server.table("hangups").get(0).get("sbbz"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.pause().stop().destroy();
		assertTrue(RtcEngine.last.destroyed);
		assertFalse("the screen's wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());

		// back, and the hang-up fails: the screen's end still stops the poll, its receivers and the engine
		screen = Robolectric.buildActivity(ElderChatActivity.class, call).setup();
		chat = screen.get();
		// The poll waits for a newly joined, live engine before keeping it, since RtcEngine.last
		// may still be the destroyed engine from above.
		waitFor(() -> FAMILY.equals(RtcEngine.last.channel) && !RtcEngine.last.destroyed);
		RtcEngine engine = RtcEngine.last;
		UserApp.setServerAddr("http://127.0.0.1:1");
		chat.onBackPressed();
		screen.pause().stop().destroy();
		// TimerTask.cancel returns false because the screen's end already cancelled the poll.
		// Though the hang-up request failed, the DIAL receiver must be gone and the engine
		// destroyed.
		assertFalse("the poll is cancelled", chat.callTimerTask.cancel());
		assertFalse(shadowOf(chat.getApplication()).hasReceiverForIntent(new Intent("qizi.intent.action.DIAL")));
		assertTrue(engine.destroyed);
		settle();
	}

	@Test
	public void videoCallEndsWhenTheFarSideHasLeft() throws Exception {
		// With no number but a key extra, the screen joins a channel it names itself and uses the
		// key as the secret in AES-128-XTS mode. With no calls row present, the status check ends
		// the call.
		Intent call = new Intent(host, ElderChatActivity.class).putExtra("xdL_encr_key_", "k3y");
		ElderChatActivity chat = Robolectric.buildActivity(ElderChatActivity.class, call).setup().get();
		TextView channel = (TextView) chat.findViewById(R.id.channel_name);
		waitFor(() -> "MeetingRoom12".equals(channel.getText().toString()));
		assertEquals("the supplied key is the secret", "k3y", RtcEngine.last.encryptionSecret);
		assertEquals("AES-128-XTS", RtcEngine.last.encryptionMode);
		chat.checkCallStatus();
		waitFor(chat::isFinishing);

		// a call whose engine config could not be had says so, has no engine, and still ends by the poll and by the hang-up
		for (int way = 0; way < 2; way++) {
			UserApp.setServerAddr("http://127.0.0.1:1");
			ElderChatActivity bare = Robolectric.buildActivity(ElderChatActivity.class, new Intent(host, ElderChatActivity.class)).setup().get();
			UserApp.setServerAddr(server.address());
			settle();
			assertNull(bare.engine);
			assertEquals("the failed config is told", "获取数据操作错误", ShadowToast.getTextOfLatestToast());
			// The customized-function button is pressed with no engine; the test goes on only if
			// that does not throw.
			bare.onCustomizedFunctionClicked(null);
			if (way == 0) bare.checkCallStatus(); else bare.onEndCallClicked(null);
			waitFor(bare::isFinishing);
		}
	}

	@Test
	public void elderInfoShowsTheRecordAndCallsTheElder() throws Exception {
		UserApp.getInstance().setAppParam("familyNumber", FAMILY);
		UserApp.gotoUrlWithContext(host, "act://com.lorrazo.ylphone.ElderInfoActivity/");
		ElderInfoActivity info = Robolectric.buildActivity(ElderInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		TextView name = (TextView) info.findViewById(R.id.name);
		// The stored number loads the elder's record: name, step count 3200 and xl 72. The call
		// button posts a calls row, finishes the screen and starts the chat on the number.
		waitFor(() -> "王奶奶".equals(name.getText().toString()));
		assertEquals("3200", ((TextView) info.findViewById(R.id.step)).getText().toString());
		assertEquals("72", ((TextView) info.findViewById(R.id.xl)).getText().toString());
		info.findViewById(R.id.call).performClick();
		waitFor(info::isFinishing);
		assertEquals(FAMILY, server.table("calls").get(0).get("sbbz"));
		assertEquals(FAMILY, shadowOf(info).getNextStartedActivity().getStringExtra("ecHANEL"));
	}

	@Test
	public void elderInfoWithoutANumberScansFirstAndThenCloses() {
		org.robolectric.android.controller.ActivityController<ElderInfoActivity> c = Robolectric.buildActivity(ElderInfoActivity.class).setup();
		// With no number stored, the screen starts the QR scanner for a result; resuming without a
		// result finishes it.
		assertEquals("com.lorrazo.qrcode_scan.ScanQRCodeActivity",
				shadowOf(c.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		c.pause().resume();
		assertTrue(c.get().isFinishing());
	}
}
