package com.lorrazo.sq_products;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Shared steps of the commerce tests: the server stand-in, logging in, opening app URLs, taps. */
public abstract class CommerceTestBase {
	protected StandInServer server;
	protected Activity host;

	@Before
	public void setUp() throws Exception {
		PayTask.setResultStatus(null);
		server = StandInServer.start();
		UserApp.setServerAddr(server.address());
		host = Robolectric.buildActivity(CtActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	protected static void waitToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The showing alert dialog with that title, or null. */
	protected static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** Opens url from activity as the app does and builds the screen it starts. */
	protected static <T extends Activity> T open(Activity from, String url) throws Exception {
		UserApp.gotoUrlWithContext(from, url);
		shadowOf(Looper.getMainLooper()).idle();
		return started(from);
	}

	/** Builds the screen that from started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T started(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	protected static View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	protected static void tap(Activity a, String id) {
		view(a, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, String id) {
		return CtActEnvHelper.getCtViewValue(a, id);
	}

	/** Picks row i of the menu dialog shown last (BottomMenuDialog). */
	protected static void pickMenuItem(int i) {
		android.view.ViewGroup content = (android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((android.view.ViewGroup) content.getChildAt(0)).getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void logIn() throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	protected List<Map<String, Object>> rows(String table) {
		return server.table(table);
	}
}
