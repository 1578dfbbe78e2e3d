package cn.selritro.aisq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.selritro.aisq.main.WisqApp;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StandInServer;

/**
 * The program's start in its host (README): starts the app as a device does, with the server stand-in's address
 * as its saved server setting and external storage mounted, launches WelcomeActivity and follows the screens it
 * opens, then runs each step of -Durls (a part in '...' may hold spaces): an app URL opened the way the app does,
 * set:NAME=VALUE (a ct view's value; ${SERVER} is the stand-in's address), sms:NAME (the last SMS code the stand-in
 * sent, into that view), tap:NAME (a click on the shown view of that ct name or ct tag), row:LIST=N (a click on
 * row N of a list or grid), pop:TEXT (a touch on what shows TEXT: the open popup's or dialog's entry, else the
 * screen's tab, row or other clickable view), button:positive|negative|neutral or item:N (the open dialog),
 * pick:FILE (the picture FILE as the answer of the gallery, camera or crop that the app asked for), clip:VIDEO=PICTURE
 * (a video on the device, in its media store, whose frames are PICTURE), back (the Back key), shake (the
 * accelerometer's reading of a shake).
 * For each screen it prints the activity's class and visible texts, the open popup's and dialogs' texts, each toast
 * and vibration, and writes a PNG under target/screens/. Run: mvn -B test -Dtest=AppRun -Durls="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppRun.App.class, shadows = AppRun.Requests.class)
public class AppRun {
	private static StandInServer server;
	private int shots, toasts;
	private String lastUser = "(logged out)";
	private boolean leftAlone;
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();

	/** WisqApp on a device: external storage mounted, and the server address saved (SwitchServerAddrActivity) read at its start. */
	public static class App extends WisqApp {
		@Override
		public void onCreate() {
			try {
				server = StandInServer.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			getSharedPreferences("APP_PARAM", MODE_PRIVATE).edit().putString("serverAddr", server.address()).commit();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
			shadowOf((SensorManager) getSystemService(SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			// a back end the code names by host (the event page's ba_sqgj) is this machine's stand-in too
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return Collections.singletonList(uri.getPath() != null && uri.getPath().startsWith("/ba_") && !"127.0.0.1".equals(uri.getHost())
							? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", URI.create(server.address()).getPort())) : Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				}
			});
			super.onCreate();
		}
	}

	/** Robolectric drops which screen asked for a result (a tab's screen in MainActivity); this keeps it, so the answer goes there. */
	@Implements(Instrumentation.class)
	public static class Requests extends ShadowInstrumentation {
		private static final Map<Intent.FilterComparison, Activity> requesters = new HashMap<Intent.FilterComparison, Activity>();

		@Implementation
		@Override
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
			if (requestCode >= 0 && target != null) requesters.put(new Intent.FilterComparison(intent), target);
			return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
		}

		static void answer(Activity current, Intent request, int resultCode, Intent data) {
			Activity to = requesters.remove(new Intent.FilterComparison(request));
			shadowOf(to != null ? to : current).receiveResult(request, resultCode, data);
		}
	}

	/** The device's media store: the clips that clip: put on the device (SelectMediaActivity's gallery), no pictures. */
	public static class Media extends ContentProvider {
		static final List<String> clips = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(projection);
			for (int i = 0; uri.getPathSegments().contains("video") && i < clips.size(); i++) {
				Map<String, Object> clip = new HashMap<String, Object>();
				clip.put(MediaStore.Video.Media._ID, i + 1);
				clip.put(MediaStore.Video.Media.DATA, clips.get(i));
				clip.put(MediaStore.Video.Media.TITLE, new File(clips.get(i)).getName().replaceFirst("\\.[^.]*$", ""));
				clip.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				MatrixCursor.RowBuilder row = rows.newRow();
				for (String column : projection) row.add(clip.get(column));
			}
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void run() throws Exception {
		System.out.println("== server stand-in at " + UserApp.getServerAddr());
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// the push service of a device hands the app its registration id
		UserApp.getInstance().sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).setPackage("cn.selritro.aisq")
				.addCategory("cn.selritro.aisq").putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "device-" + UserApp.getInstance().getDeviceId2()));
		List<String> steps = new ArrayList<String>();
		for (Matcher m = Pattern.compile("(?:'[^']*'|\\S)+").matcher(System.getProperty("urls", "")); m.find(); ) steps.add(m.group().replace("'", ""));
		leftAlone = steps.isEmpty();
		Activity current = follow(new Intent(Intent.ACTION_MAIN).setClassName("cn.selritro.aisq",
				"cn.selritro.aisq.main.WelcomeActivity"));
		for (int n = 0; n < steps.size(); n++) {
			String step = steps.get(n);
			leftAlone = n == steps.size() - 1;
			System.out.println("== " + step);
			try {
				runStep(current, step);
			} catch (Exception e) {
				System.out.println("   step failed: " + e);
			}
			settle();
			report();
			if (current != null && !current.isFinishing()) show(current);
			Activity next = followOpened();
			if (next != null) current = next;
			while (current.isFinishing() && stack.size() > 1) {
				Activity done = stack.pop().pause().stop().get();
				current = stack.peek().get();
				Requests.answer(current, done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				stack.peek().restart().resume();
				settle();
				// what the answer opened (a scanned code's page) is followed at this step
				next = followOpened();
				if (next != null) current = next;
				else if (!current.isFinishing()) show(current);
			}
		}
		server.stop();
	}

	private void runStep(Activity current, String step) throws Exception {
		int eq = step.indexOf('=');
		if (step.startsWith("set:")) {
			CtActEnvHelper.setCtViewValue(current, find(current, step.substring(4, eq)), null,
					step.substring(eq + 1).replace("${SERVER}", server.address()), null, null);
		} else if (step.startsWith("sms:")) {
			List<Map<String, Object>> codes = server.table("smscodes");
			CtActEnvHelper.setCtViewValue(current, find(current, step.substring(4)), null, String.valueOf(codes.get(codes.size() - 1).get("CODE")), null, null);
		} else if (step.startsWith("tap:")) {
			View v = find(current, step.substring(4));
			if (!v.isShown()) throw new IllegalStateException(step.substring(4) + " is not shown: a touch does not reach it");
			v.performClick();
		} else if (step.startsWith("row:")) {
			AdapterView<?> list = (AdapterView<?>) (eq < 0 ? null : find(current, step.substring(4, eq)));
			for (View root : roots(current)) if (list == null) list = firstList(root);
			int pos = Integer.parseInt(step.substring(eq < 0 ? 4 : eq + 1)) + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
			View row = list.getChildAt(pos - list.getFirstVisiblePosition());
			clickRow(list, row != null ? row : list.getAdapter().getView(pos, null, list), pos);
		} else if (step.startsWith("pop:")) {
			View v = null;
			for (View root : roots(current)) if (v == null) v = withText(root, step.substring(4));
			if (v == null) throw new IllegalArgumentException("no view shows " + step.substring(4));
			// a touch reaches the innermost clickable view around the text (a tab, a list's or RecyclerView's row)
			while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
			if (v.getParent() instanceof AdapterView) clickRow((AdapterView<?>) v.getParent(), v, ((AdapterView<?>) v.getParent()).getPositionForView(v));
			else v.performClick();
		} else if (step.startsWith("button:")) {
			String b = step.substring(7);
			ShadowAlertDialog.getLatestAlertDialog().getButton("positive".equals(b) ? DialogInterface.BUTTON_POSITIVE
					: "negative".equals(b) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
		} else if (step.startsWith("item:")) {
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, Integer.parseInt(step.substring(5)), 0);
		} else if (step.equals("back")) {
			// the key goes to the screen's own key handling, which goes on to its Back action
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (step.equals("shake")) {
			SensorManager sensors = (SensorManager) current.getSystemService(Context.SENSOR_SERVICE);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{20f, 15f, 9.8f}).build());
		} else if (step.startsWith("clip:")) {
			// a video clip on the device: in its media store, and the picture is what the retriever reads of its frames
			String clip = step.substring(5, eq);
			Bitmap frame = BitmapFactory.decodeFile(step.substring(eq + 1));
			for (String path : new String[]{clip, new File(clip).getAbsolutePath()}) {
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(frame.getWidth()));
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(frame.getHeight()));
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
				// at 0 and 1 us: the middle frame of a clip of no length (a thumbnail's) and the host's getFrameAtTime()
				for (long us = 0; us < 2; us++) ShadowMediaMetadataRetriever.addFrame(path, us, frame);
			}
			Media.clips.add(new File(clip).getAbsolutePath());
		} else if (step.startsWith("pick:")) {
			ShadowActivity.IntentForResult req = shadowOf(current).getNextStartedActivityForResult();
			while (req.intent.getComponent() != null) req = shadowOf(current).getNextStartedActivityForResult();
			File file = new File(step.substring(5)).getAbsoluteFile();
			Uri out = Intent.ACTION_PICK.equals(req.intent.getAction()) ? null : req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (out != null) try (OutputStream o = current.getContentResolver().openOutputStream(out)) {
				Files.copy(file.toPath(), o);
			}
			Requests.answer(current, req.intent, Activity.RESULT_OK, new Intent().setData(out != null ? out : Uri.fromFile(file)));
		} else {
			UserApp.gotoUrlWithContext(current != null ? current : UserApp.getInstance(), step);
		}
	}

	/** A touch on row pos of list: the row's own click if it has one, else the list's item click. */
	private static void clickRow(AdapterView<?> list, View row, int pos) {
		if (row.hasOnClickListeners()) row.performClick();
		else list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	/**
	 * Lets the loaders' background work and the main looper finish: 1.5 s, and on (6 s at most) while the top screen's
	 * texts still change. A countdown's ticks, a second apart, don't hold a step that another step follows, so that one
	 * acts during it; after the last step the run waits while the screen still changes (what is left alone runs out).
	 */
	private void settle() throws InterruptedException {
		List<String> was = null, now = new ArrayList<String>();
		long start = System.currentTimeMillis(), changed = start, quiet = leftAlone ? 1500 : 500;
		for (long t = start; t - start < 6000 && (t - start < 1500 || t - changed < quiet); t = System.currentTimeMillis()) {
			idle();
			Thread.sleep(100);
			now.clear();
			if (!stack.isEmpty()) collect(stack.peek().get().getWindow().getDecorView(), now);
			if (!now.equals(was)) changed = System.currentTimeMillis();
			was = new ArrayList<String>(now);
		}
	}

	/** Each toast shown since the last report, the device's vibration and a change of the logged-in user. */
	private void report() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) System.out.println("   toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
		if (vibrator.getMilliseconds() > 0) System.out.println("   vibration: " + vibrator.getMilliseconds() + " ms");
		ShadowVibrator.reset();
		String user = UserApp.getInstance().isLoggedIn() ? UserApp.getInstance().getUserInfo("USERNAME") : "(logged out)";
		if (!user.equals(lastUser)) System.out.println("   user: " + user);
		lastUser = user;
	}

	private Activity follow(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty()) stack.peek().pause().stop();
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		Activity act = stack.peek().get();
		settle();
		show(act);
		Activity next = followOpened();
		return next != null ? next : act;
	}

	/** Follows each screen that was opened (by any screen or the app: the host keeps one list), oldest first: the main screen, then the ad's page on it. */
	private Activity followOpened() throws Exception {
		Deque<Intent> opened = new ArrayDeque<Intent>();
		// the host hands the most recent one first
		for (Intent next; (next = shadowOf(UserApp.getInstance()).getNextStartedActivity()) != null; ) opened.push(next);
		Activity top = null;
		for (Intent next : opened) {
			if (next.getComponent() == null) System.out.println("== asks another app: " + next);
			else try {
				top = follow(next);
			} catch (ClassNotFoundException e) {
				System.out.println("== " + next.getComponent().getClassName() + ": not in the build yet");
			}
		}
		return top;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The open popup window of act (or of a tab's screen in it), or null. */
	private static PopupWindow popup(Activity act) {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return pop != null && pop.isShowing() && on(act, pop.getContentView().getContext()) ? pop : null;
	}

	private static boolean on(Activity act, Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity && ((Activity) c).getWindow().getDecorView().getRootView() == act.getWindow().getDecorView();
	}

	/** What a user can touch now on act, topmost first: the open popup, the open dialogs, the screen. */
	private static List<View> roots(Activity act) {
		List<View> roots = new ArrayList<View>();
		PopupWindow pop = popup(act);
		if (pop != null) roots.add(pop.getContentView());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing() && on(act, dialogs.get(i).getContext())) roots.add(dialogs.get(i).getWindow().getDecorView());
		// a tab's screen is a window of its own in the tab screen, which a lookup by id does not enter
		Activity tab = act instanceof ActivityGroup ? ((ActivityGroup) act).getLocalActivityManager().getCurrentActivity() : null;
		if (tab != null) roots.add(tab.getWindow().getDecorView());
		roots.add(act.getWindow().getDecorView());
		return roots;
	}

	/** The view of that ct name (CtActEnvHelper's lookup) or, for a name holding "://", of that ct tag. */
	private static View find(Activity act, String name) {
		for (View root : roots(act)) {
			View v = name.contains("://") ? CtActEnvHelper.findViewByTag(root, name) : CtActEnvHelper.findSubviewOfCtName(root, name);
			if (v != null) return v;
		}
		throw new IllegalArgumentException("no view " + name);
	}

	private static AdapterView<?> firstList(View v) {
		if (v instanceof AdapterView && v.isShown()) return (AdapterView<?>) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> found = firstList(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private void show(Activity act) throws Exception {
		report();
		View root = act.getWindow().getDecorView();
		System.out.println("== screen " + act.getClass().getName());
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		for (String t : texts) System.out.println("   " + t);
		PopupWindow pop = popup(act);
		for (View over : roots(act)) {
			if (over.getRootView() == root) continue;
			texts.clear();
			collect(over, texts);
			System.out.println((pop != null && over == pop.getContentView() ? "   popup: " : "   dialog: ") + texts);
		}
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
