package com.lorrazo.common.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.common.R;
import com.lorrazo.common.webview.ShowWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** app://init_notify_bar/ on a screen holding a layout_notifybar view: the hints of cvtId 16953 in turn, a tap by TYPE. */
@RunWith(RobolectricTestRunner.class)
public class NotifyBarTest extends StandInTest {
	private LinearLayout bar;
	private TextView message;

	@Before
	public void setUp() throws Exception {
		bar = new LinearLayout(host);
		bar.setId(R.id.layout_notifybar);
		message = new TextView(host);
		message.setId(R.id.message_tx);
		bar.addView(message);
		// The bar has to be in the content view so the URL handler can find it by id on the host.
		host.addContentView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void next() {
		// Advances the main looper's clock by four seconds, which in these tests is enough for the
		// bar to show its next hint.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
	}

	@Test
	public void hintsRotateAndATapOpensByType() throws Exception {
		UserApp.gotoUrlWithContext(host, "app://init_notify_bar/");
		// The placeholder is shown until the server's reply arrives.
		assertEquals("...", message.getText().toString());
		waitFor(() -> "社区通知：本周六停水".equals(message.getText().toString()));
		bar.performClick();
		Intent login = shadowOf(host).getNextStartedActivity();
		// Only the class name's ending is checked, so any login screen satisfies the first hint's
		// tap.
		assertTrue(login.getComponent().getClassName().endsWith("LoginActivity"));

		next();
		assertEquals("物业公告：电梯检修", message.getText().toString());
		bar.performClick();
		Intent web = shadowOf(host).getNextStartedActivity();
		assertEquals(ShowWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://notice.test/elevator.html", web.getStringExtra("url"));
		assertEquals("更多", web.getStringExtra("btn_cap"));
		assertTrue(web.getStringExtra("btn_url").contains("cvtId=16953"));

		next();
		bar.performClick();
		web = shadowOf(host).getNextStartedActivity();
		// The third hint's page is built from the base URL with cvId=1 and a tk parameter.
		assertTrue(web.getStringExtra("url").startsWith(UserApp.getBaseUrl() + "ct/cv.nx?cvId=1&tk="));
		assertEquals("更多", web.getStringExtra("btn_cap"));

		next();
		assertEquals("无链接的通知", message.getText().toString());
		bar.performClick();
		// The last hint has no link, so a tap starts nothing at all.
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
