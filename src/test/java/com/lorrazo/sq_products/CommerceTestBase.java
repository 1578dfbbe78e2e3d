/*
 * Gives the commerce tests short helpers on top of StandInTest. It resets the Alipay result before
 * each test and reads a view's value by name. It also picks a row of the latest menu dialog, logs
 * in, and reaches the server's tables.
 */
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
import server.StandInTest;

/** Shared steps of the commerce tests: the server stand-in, logging in, opening app URLs, taps. */
public abstract class CommerceTestBase extends StandInTest {

	/**
	 * Clears the Alipay status so that a status set in one test does not decide another test's
	 * payment.
	 */
	@Before
	public void setUp() throws Exception {
		PayTask.setResultStatus(null);
	}

	/**
	 * Polls until the latest toast has exactly this text.
	 */
	protected static void waitToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reads a view's value through its id name rather than an R field.
	 */
	protected static String text(Activity a, String id) {
		return CtActEnvHelper.getCtViewValue(a, id);
	}

	/** Picks row i of the menu dialog shown last (BottomMenuDialog). */
	protected static void pickMenuItem(int i) {
		// The rows are the children of the content view's first child, so row i is child i; idling
		// the main looper afterwards runs the work the click posts.
		android.view.ViewGroup content = (android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((android.view.ViewGroup) content.getChildAt(0)).getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void logIn() throws Exception {
		logIn("13800000001");
	}

	/**
	 * Taps the login button by name and waits until UserApp reports the session.
	 */
	protected void logIn(String phone) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", phone);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	/**
	 * Returns the server's rows for a table; tests read new rows from it, and also change or add
	 * rows in it to set up data.
	 */
	protected List<Map<String, Object>> rows(String table) {
		return server.table(table);
	}
}
