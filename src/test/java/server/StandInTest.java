package server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.ba.login.AutoLoginDataLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Base of the tests that run the app against the server stand-in: starts it, points the app at it, gives a host screen. */
public abstract class StandInTest {
	protected StandInServer server;
	protected Activity host;

	@Before
	public void startStandIn() throws Exception {
		server = StandInServer.start();
		// a static re-login that an earlier test left unanswered is not this test's
		AutoLoginDataLoader.instance = null;
		// nor are the roots that the support FileProvider took from an earlier test's storage
		((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
		UserApp.setServerAddr(server.address());
		host = Robolectric.buildActivity(CtActivity.class).setup().get();
	}

	@After
	public void stopStandIn() throws InterruptedException {
		// the app's loaders that still run end in this test, not in the set-up of the next one, which has no application yet
		ThreadPoolExecutor loaders = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			waitFor(() -> loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
		} finally {
			server.stop();
		}
	}

	/** Idles the main looper until done holds, at most as long as the app waits to reach its server (UserApp.connectTimeout), then asserts it. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + UserApp.connectTimeout; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** Lets the main looper run for half a second, for loads that answer with no sign to wait for. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens url from an activity as the app does and builds the activity it starts. */
	protected static <T extends Activity> T open(Activity from, String url) throws Exception {
		UserApp.gotoUrlWithContext(from, url);
		shadowOf(Looper.getMainLooper()).idle();
		return started(from);
	}

	/** Builds the activity that from started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T started(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", i);
		return (T) start(i);
	}

	/** Builds and shows the activity of an intent. */
	protected static Activity start(Intent i) throws Exception {
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** The view with that id. */
	protected static <T extends View> T view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	/** The showing alert dialog with that title, or null. */
	protected static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** Clicks the view with that id and lets the main looper run. */
	protected static void tap(Activity a, String id) {
		view(a, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
