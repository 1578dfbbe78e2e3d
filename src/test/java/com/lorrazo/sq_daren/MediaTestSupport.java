/*
 * Adds a login step for the media tests on top of StandInTest: logIn opens the login route, fills
 * both fields, taps the button and returns once UserApp reports a logged-in user.
 */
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
import server.StandInTest;

/** Server stand-in, log in and screen helpers shared by the media area's tests. */
public abstract class MediaTestSupport extends StandInTest {

	protected void logIn(String user) throws Exception {
		WisqLoginActivity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		// Whatever user is passed in, the password sent is the same.
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

}
