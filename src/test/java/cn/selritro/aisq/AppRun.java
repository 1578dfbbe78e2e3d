package cn.selritro.aisq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start in its host (README): boots WisqApp, launches WelcomeActivity and follows the screens it
 * opens, then opens each app URL of -Durls the way the app does. For each screen it prints the activity's class
 * and visible texts and writes a PNG under target/screens/. Run: mvn -B test -Dtest=AppRun -Durls="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
	private int shots;

	@Test
	public void run() throws Exception {
		Activity current = follow(new Intent(Intent.ACTION_MAIN).setClassName("cn.selritro.aisq",
				"cn.selritro.aisq.main.WelcomeActivity"));
		for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
			if (url.isEmpty()) continue;
			System.out.println("== open " + url);
			UserApp.gotoUrlWithContext(current != null ? current : UserApp.getInstance(), url);
			idle();
			if (current != null) show(current);
			Activity next = followFrom(current);
			if (next != null) current = next;
		}
	}

	private Activity follow(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity act = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		show(act);
		Activity next = followFrom(act);
		return next != null ? next : act;
	}

	private Activity followFrom(Activity from) throws Exception {
		Intent next = from != null ? shadowOf(from).getNextStartedActivity()
				: shadowOf(UserApp.getInstance()).getNextStartedActivity();
		if (next == null) next = shadowOf(UserApp.getInstance()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) return null;
		try {
			return follow(next);
		} catch (ClassNotFoundException e) {
			System.out.println("== " + next.getComponent().getClassName() + ": not in the build yet");
			return null;
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void show(Activity act) throws Exception {
		View root = act.getWindow().getDecorView();
		System.out.println("== screen " + act.getClass().getName());
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		for (String t : texts) System.out.println("   " + t);
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, (++shots) + "-" + act.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   -> " + f.getPath());
	}

	private static void collect(View v, List<String> texts) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
		}
	}
}
