package com.lorrazo.ba.ctact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorrazo.ba.app.UserApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUrlManagerTest {
	private Activity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		AppUrlManager.registerActParser("routed", CtActivity.class.getName());
	}

	@Test
	public void replacedUrlOpensTheRouteWithTypedExtras() {
		AppUrlManager.registerUrlReplacer("app://routed/", "act://routed/?layout=act_x");
		// "(Integer)5", "(Double)1.5" and "(Boolean)true" become int, double and boolean extras,
		// while the plain value stays a string. layout comes from the replacement URL's own query.
		assertTrue(UserApp.gotoUrlWithContext(act, "app://routed/?n=(Integer)5&d=(Double)1.5&b=(Boolean)true&s=文字"));
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(CtActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("act_x", i.getStringExtra("layout"));
		assertEquals(5, i.getIntExtra("n", 0));
		assertEquals(1.5, i.getDoubleExtra("d", 0), 0);
		assertTrue(i.getBooleanExtra("b", false));
		assertEquals("文字", i.getStringExtra("s"));
	}

	@Test
	public void checkLoginSendsALoggedOutUserToLogin() {
		// Relies on the fresh app having no user, which is what makes checkLogin act.
		assertFalse(UserApp.getInstance().isLoggedIn());
		// 6: straight to the login screen, which comes back to the URL
		UserApp.gotoUrlWithContext(act, "act://routed/?checkLogin=6");
		Intent login = shadowOf(act).getNextStartedActivity();
		assertEquals("com.lorrazo.sq_account.WisqLoginActivity", login.getComponent().getClassName());
		// The original URL rides along as returnurl, so login can continue to it.
		assertEquals("act://routed/?checkLogin=6", login.getStringExtra("returnurl"));

		// 1: asks first; its login button opens the login screen, the route itself never opens
		UserApp.gotoUrlWithContext(act, "act://routed/?checkLogin=1");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertNull(shadowOf(act).getNextStartedActivity());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the dialog's click posts before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.lorrazo.sq_account.WisqLoginActivity", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendSmsWithoutAMessageOpensTheSmsScreen() {
		// A sendsms URL with only a recipient falls back to an ACTION_SENDTO intent with an smsto:
		// URI, and the call reports it as handled.
		assertTrue(AppUrlManager.executeCmdUrl(act, null, "cmd://sendsms/?to=10086"));
		Intent sms = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10086", sms.getDataString());
	}
}
