package cn.selritro.aisq.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.lib_loader.ProbeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsItsLoadersAndWelcomeGoesOnToTheMainScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof WisqApp);
		assertSame(RuntimeEnvironment.getApplication(), UserApp.getInstance());
		// the package scan found the loader and the start ran its onAppInit: its route resolves
		assertEquals(1, ProbeLibLoader.inits);
		Intent probe = AppUrlManager.getActUrlIntent(RuntimeEnvironment.getApplication(), "act://probe/");
		assertEquals("com.lorrazo.ba.ctact.CtActivity", probe.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Runs pending main-looper work, so a posted or delayed start of the next screen has
		// happened before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertNotNull(next);
		assertEquals("cn.selritro.aisq.main.MainActivity", next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
