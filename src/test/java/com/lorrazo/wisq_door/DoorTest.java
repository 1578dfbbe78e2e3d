package com.lorrazo.wisq_door;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import android.net.ConnectivityManager;

import com.dortador.sdk.Consts;
import com.dortador.sdk.DortadorManager;
import com.dortador.sdk.NetworkManager;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.sq_account.WisqLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** The door: app://sq_door/ (token from the server, the door program started), its test screen, its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DoorTest extends StandInTest {

	/**
	 * Logs in through the login screen's fields with the shared test password and polls until the
	 * app reports a login.
	 */
	private void logIn(String user) throws Exception {
		WisqLoginActivity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	private static Intent nextAppStart() {
		return shadowOf(UserApp.getInstance()).getNextStartedActivity();
	}

	/**
	 * True only for an intent whose component lies in the door program's package; a null intent or
	 * component counts as false.
	 */
	private static boolean isDoor(Intent i) {
		return i != null && i.getComponent() != null && "com.isq.view.door".equals(i.getComponent().getPackageName());
	}

	@Test
	public void doorUrlGetsTheTokenAndStartsTheDoorProgram() throws Exception {
		UserApp.gotoUrlWithContext(host, "app://sq_door/?act=one_click_open");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WisqLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		logIn("13800000001");
		UserApp.gotoUrlWithContext(host, "app://sq_door/?act=get_bluetooth_key");
		Intent[] door = new Intent[1];
		// Each poll takes the next app-level start into the slot unless the slot already holds a
		// door intent. That intent must carry the token, the act from the URL and the deal time.
		waitFor(() -> isDoor(door[0]) || isDoor(door[0] = nextAppStart()));
		assertEquals("DOORTOKEN-1001", door[0].getStringExtra("doortoken"));
		assertEquals("get_bluetooth_key", door[0].getStringExtra("act"));
		assertEquals("2099-12-31 23:59:59", door[0].getStringExtra("dealTime"));
	}

	@Test
	public void doorUrlTellsARefusedOrMissingToken() throws Exception {
		logIn("13800000002");
		UserApp.gotoUrlWithContext(host, "app://sq_door/?act=one_click_open");
		// A refused token shows the server's reason after the failure text; with the doortokens
		// table empty, only the bare failure text shows.
		waitFor(() -> "获取开门授权失败:门禁未开通".equals(ShadowToast.getTextOfLatestToast()));
		server.table("doortokens").clear();
		UserApp.gotoUrlWithContext(host, "app://sq_door/?act=one_click_open");
		waitFor(() -> "获取开门授权失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void testScreenChecksItsFieldsInOrderThenGetsAToken() throws Exception {
		// The screen checks key, then userName, then appId, with one toast per tap, and gets a
		// token only once all three are set.
		MainActivity door = open(host, "act://com.lorrazo.wisq_door.MainActivity/");
		tap(door, "btn_get_token");
		assertEquals("key不能为空！", ShadowToast.getTextOfLatestToast());
		((TextView) door.findViewById(R.id.et_key)).setText("k1");
		tap(door, "btn_get_token");
		assertEquals("userName不能为空！", ShadowToast.getTextOfLatestToast());
		((TextView) door.findViewById(R.id.et_user_name)).setText("u1");
		tap(door, "btn_get_token");
		assertEquals("appId不能为空！", ShadowToast.getTextOfLatestToast());
		((TextView) door.findViewById(R.id.et_app_id)).setText("a1");
		tap(door, "btn_get_token");
		waitFor(() -> "获取token成功".equals(ShadowToast.getTextOfLatestToast()));

		// Call mode is switched off first, so the first click turns it on and its label offers to
		// turn it off, and the second click reverses that.
		DortadorManager.getInstance().turnOffCall(door);
		Button call = (Button) door.findViewById(R.id.btn_open_call);
		call.performClick();
		assertEquals("关闭来电模式", call.getText().toString());
		call.performClick();
		assertEquals("开启来电模式", call.getText().toString());
	}

	@Test
	public void randomPasswordBroadcastShowsThePassword() {
		Intent code = new Intent(Consts.DORTADOR_RANDOM_CODE_ACTION)
				.putExtra(Consts.DORTADOR_RANDOM_PASSWORD, "836152");
		new RamdonPasswordReceiver().onReceive(UserApp.getInstance(), code);
		Intent shown = nextAppStart();
		assertEquals(RamdonPasswordActivity.class.getName(), shown.getComponent().getClassName());
		// The password screen is started through the application with the password. A deadline of
		// 0 rather than the -1 default shows the receiver puts that extra in even when the
		// broadcast has none.
		assertEquals(0, shown.getLongExtra(Consts.DORTADOR_RANDOM_PASSWORD_DEADLINE, -1));
		Activity a = Robolectric.buildActivity(RamdonPasswordActivity.class, shown).setup().get();
		assertEquals("836152", ((TextView) a.findViewById(R.id.tv_random_password)).getText().toString());
	}

	@Test
	public void connectedNetworkTurnsCallModeOn() {
		DortadorManager.getInstance().turnOffCall(host);
		// The connectivity broadcast alone, with call mode off, turns it back on.
		new NetworkManager().onReceive(host, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(DortadorManager.getInstance().isEnableCall());
	}

	@Test
	public void failedTokenIsFetchedAgainOrTheLoginIsToldExpired() throws Exception {
		// The same token-fail broadcast asks for a fresh login for one user and fetches a new
		// token for the other.
		Intent fail = new Intent(Consts.DORTADOR_TOKEN_FAIL_ACTION)
				.putExtra(Consts.DORTADOR_ERROR_MSG, Consts.AGAIN_GET_TOKEN_ERROR_MSG);
		logIn("13800000002");
		new RamdonPasswordReceiver().onReceive(host, fail);
		waitFor(() -> "登录信息失效，请重新登录！！！".equals(ShadowToast.getTextOfLatestToast()));

		UserApp.gotoUrlWithContext(host, "app://logout/");
		waitFor(() -> !UserApp.getInstance().isLoggedIn());
		logIn("13800000001");
		new RamdonPasswordReceiver().onReceive(host, fail);
		waitFor(() -> "获取token成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
