package com.lorrazo.sq_daren;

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
import com.lorrazo.sq_account.WisqLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Server stand-in, log in and screen helpers shared by the media area's tests. */
public abstract class MediaTestSupport {
	protected StandInServer server;
	protected Activity host;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		UserApp.setServerAddr(server.address());
		host = Robolectric.buildActivity(CtActivity.class).setup().get();
	}

	@After
	public void stopServer() {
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

	/** Follows url from an activity as the app does and builds the activity it starts. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Activity from, String url) throws Exception {
		UserApp.gotoUrlWithContext(from, url);
		shadowOf(Looper.getMainLooper()).idle();
		return (T) start(shadowOf(from).getNextStartedActivity());
	}

	protected static Activity start(Intent i) throws Exception {
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	protected static View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	protected static void tap(Activity a, String id) {
		view(a, id).performClick();
	}

	protected void logIn(String user) throws Exception {
		WisqLoginActivity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	/** The showing alert dialog with that title, or null. */
	protected static Dialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return d;
		return null;
	}
}
