package cn.selritro.aisq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/**
 * The program's start in its host (README): starts the server stand-in and points the app at it, boots WisqApp,
 * launches WelcomeActivity and follows the screens it opens, then runs each step of -Durls: an app URL opened the
 * way the app does, or set:NAME=VALUE (a ct view's value; ${SERVER} is the stand-in's address), sms:NAME (the
 * last SMS code the stand-in sent, into that view), tap:NAME (a click on the view with that id),
 * button:positive|negative|neutral or item:N (the open dialog). For each screen it prints the activity's class
 * and visible texts and writes a PNG under target/screens/. Run: mvn -B test -Dtest=AppRun -Durls="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
	private int shots;
	private String lastToast, lastUser = "(logged out)";
	private final Deque<Activity> stack = new ArrayDeque<Activity>();

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start();
		UserApp.setServerAddr(server.address());
		System.out.println("== server stand-in at " + server.address());
		Activity current = follow(new Intent(Intent.ACTION_MAIN).setClassName("cn.selritro.aisq",
				"cn.selritro.aisq.main.WelcomeActivity"));
		for (String step : System.getProperty("urls", "").trim().split("\\s+")) {
			if (step.isEmpty()) continue;
			System.out.println("== " + step);
			if (step.startsWith("set:")) {
				int eq = step.indexOf('=');
				CtActEnvHelper.setViewValue(current, step.substring(4, eq), step.substring(eq + 1).replace("${SERVER}", server.address()));
			} else if (step.startsWith("sms:")) {
				List<Map<String, Object>> codes = server.table("smscodes");
				CtActEnvHelper.setViewValue(current, step.substring(4), String.valueOf(codes.get(codes.size() - 1).get("CODE")));
			} else if (step.startsWith("tap:")) {
				current.findViewById(current.getResources().getIdentifier(step.substring(4), "id", current.getPackageName())).performClick();
			} else if (step.startsWith("button:")) {
				String b = step.substring(7);
				ShadowAlertDialog.getLatestAlertDialog().getButton("positive".equals(b) ? DialogInterface.BUTTON_POSITIVE
						: "negative".equals(b) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
			} else if (step.startsWith("item:")) {
				ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, Integer.parseInt(step.substring(5)), 0);
			} else {
				UserApp.gotoUrlWithContext(current != null ? current : UserApp.getInstance(), step);
			}
			settle();
			Dialog dlg = ShadowDialog.getLatestDialog();
			if (dlg instanceof AlertDialog && dlg.isShowing()) {
				List<String> texts = new ArrayList<String>();
				collect(dlg.getWindow().getDecorView(), texts);
				System.out.println("   dialog: " + texts);
			}
			String toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && !toast.equals(lastToast)) System.out.println("   toast: " + toast);
			lastToast = toast;
			String user = UserApp.getInstance().isLoggedIn() ? UserApp.getInstance().getUserInfo("USERNAME") : "(logged out)";
			if (!user.equals(lastUser)) System.out.println("   user: " + user);
			lastUser = user;
			if (current != null && !current.isFinishing()) show(current);
			Activity next = followFrom(current);
			if (next != null) current = next;
			while (current.isFinishing() && stack.size() > 1) {
				Activity done = stack.pop();
				current = stack.peek();
				shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				settle();
				show(current);
			}
		}
		server.stop();
	}

	/** Lets the loaders' background work and the main looper finish. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			idle();
			Thread.sleep(100);
		}
	}

	private Activity follow(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity act = Robolectric.buildActivity(cls, intent).setup().get();
		stack.push(act);
		settle();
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
