/*
 * Gives each test a stored community and a built host screen, plus helpers that read a named
 * view's text, return the screen a URL or tap started, and log a user in through the login screen.
 * setUp stores community "1" before building the host, so a test that needs another community
 * calls chooseCommunity before opening a screen. logIn drives the login screen from the host, then
 * clears the start records on both screens, so a later check of what the host started sees only
 * the test's own navigation.
 */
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
import server.StandInTest;

/** Server stand-in, a host screen and the ways a user drives the community-life screens. */
public abstract class LifeTestBase extends StandInTest {

	@Before
	public void setUp() throws Exception {
		chooseCommunity("1");
		host = Robolectric.buildActivity(CtActivity.class).setup().get();
	}

	protected static void chooseCommunity(String sqId) {
		// The id is passed as both of the first two arguments, and the name is the fixed prefix
		// followed by the id; the remaining arguments are nulls, "0" and an empty SparseArray.
		OrgStore.saveOrg(RuntimeEnvironment.getApplication(), sqId, sqId, "社区" + sqId, "社区" + sqId, null, null, "0", new SparseArray<String>());
	}

	/** The screen the last URL or tap started, built and shown. */
	protected static <T extends Activity> T next(Activity from) throws Exception {
		// Idling the main looper first runs posted work such as a routed URL, so the start it
		// records is in place before started reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return started(from);
	}

	protected static String text(Activity a, String ctName) {
		View v = CtActEnvHelper.findViewOfCtName(a, ctName);
		// Gives null both when no view has that name and when the view is not a TextView, so a
		// check such as "x".equals(text(...)) is simply false until the view exists.
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	protected void logIn(String user) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		// Login completes asynchronously, so the helper waits until the app reports a logged-in
		// user.
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		// Drops the host's record of starting the login screen and whatever the login screen
		// started, so a following getNextStartedActivity reflects only later navigation.
		shadowOf(host).getNextStartedActivity();
		shadowOf(login).getNextStartedActivity();
	}
}
