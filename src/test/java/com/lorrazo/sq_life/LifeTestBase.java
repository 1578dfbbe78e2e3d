package com.lorrazo.sq_life;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.sq_common.util.OrgStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Server stand-in, a host screen and the ways a user drives the community-life screens. */
public abstract class LifeTestBase {
	protected StandInServer server;
	protected Activity host;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		UserApp.setServerAddr(server.address());
		chooseCommunity("1");
		host = Robolectric.buildActivity(CtActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	protected static void chooseCommunity(String sqId) {
		OrgStore.saveOrg(RuntimeEnvironment.getApplication(), sqId, sqId, "社区" + sqId, "社区" + sqId, null, null, "0", new SparseArray<String>());
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	protected static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** The screen the last URL or tap started, built and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", i);
		return (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	protected static <T extends Activity> T open(Activity from, String url) throws Exception {
		UserApp.gotoUrlWithContext(from, url);
		return next(from);
	}

	protected static View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	protected static void tap(Activity a, String id) {
		view(a, id).performClick();
	}

	protected static String text(Activity a, String ctName) {
		View v = CtActEnvHelper.findViewOfCtName(a, ctName);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	protected void logIn(String user) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		shadowOf(host).getNextStartedActivity();
		shadowOf(login).getNextStartedActivity();
	}
}
