/*
 * Drives MainActivity and the screens reached from its tabs, bar, plus menu, scanner and app URLs
 * under Robolectric, against the test server, and checks what each shows, starts or returns. setUp
 * runs before every test and grants permissions and empties OrgStore's static cache, so no test
 * depends on one that ran before it. Most tests start through startMain, which agrees to the
 * privacy dialog, and log in by filling username and password, clicking btn_login and waiting for
 * isLoggedIn. Robolectric does not run a started screen by itself, so tests build it from the
 * recorded Intent and hand its result back with receiveResult.
 */
package cn.selritro.aisq.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.qrcode_scan.ScanQRCodeActivity;
import com.lorrazo.sq_account.LrMeActivity;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_common.util.OrgStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import home.SQConvenienceActivity;
import server.StandInTest;

/** The main screen and the screens around it, from the app's own URLs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTest {
	/**
	 * A test that chooses a community, such as the gated URL test leaving 1 and 101, would
	 * otherwise leave it to the next test, whose bar is expected to read 选择社区.
	 */
	@Before
	public void setUp() throws Exception {
		// a user who has granted what MainActivity asks for at start
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
		// OrgStore caches the chosen community in a static map: start each test without one
		((Map<?, ?>) ReflectionHelpers.getStaticField(OrgStore.class, "cache")).clear();
	}

	/** The main screen as WelcomeActivity opens it, its privacy dialog agreed to. */
	private MainActivity startMain() throws Exception {
		Intent i = com.lorrazo.ba.ctact.AppUrlManager.getActUrlIntent(UserApp.getInstance(), "act://cn.selritro.aisq.main.MainActivity/");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		// setup() has run create, start and resume; idling the main looper runs the work they
		// posted, and that is when the privacy dialog appears.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog privacy = ShadowDialog.getLatestDialog();
		// Only a showing dialog holding tv_sure counts as the privacy dialog, so startMain also
		// works when none is shown.
		if (privacy != null && privacy.isShowing() && privacy.findViewById(R.id.tv_sure) != null) {
			assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.tv_title)).getText().toString());
			privacy.findViewById(R.id.tv_sure).performClick();
		}
		return main;
	}

	@Test
	public void mainScreenShowsItsTabsAndSwitches() throws Exception {
		MainActivity main = startMain();
		assertFalse(main.isFinishing());
		// setUp emptied the community cache, so the bar shows its prompt and not a community name.
		assertEquals("选择社区", ((TextView) main.findViewById(R.id.tv_location)).getText().toString());
		// ISBUSINESS is not set in this test; cartShowsForBusinessCities sets it to "1" and
		// expects VISIBLE instead.
		assertEquals(View.GONE, main.findViewById(R.id.iv_shopcart).getVisibility());
		// The first tab is compared by class name, since its class lives in the home package.
		assertEquals("home.SQHomeActivity", main.getLocalActivityManager().getCurrentActivity().getClass().getName());
		main.findViewById(R.id.lv_tab4).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LrMeActivity);
		main.findViewById(R.id.lv_tab3).performClick();
		// final so that the waitFor lambda below can read it.
		final Activity daren = main.getLocalActivityManager().getCurrentActivity();
		assertEquals("home.DarenHomepageActivity", daren.getClass().getName());
		// its categories (推荐, 视频, 文章) come from the server as tabs
		waitFor(() -> ((android.widget.GridView) daren.findViewById(R.id.gv_tabs)).getAdapter().getCount() == 3);
		main.findViewById(R.id.lv_tab5).performClick();
		Activity conv = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(conv instanceof SQConvenienceActivity);
		// back to the me tab: the same Activity, its state kept
		main.findViewById(R.id.lv_tab4).performClick();
		main.findViewById(R.id.lv_tab5).performClick();
		// assertSame shows the tab screen is kept and reused, not created again, when its tab is
		// chosen a second time.
		assertSame(conv, main.getLocalActivityManager().getCurrentActivity());
	}

	@Test
	public void cartShowsForBusinessCities() throws Exception {
		// Set before the screen is built, so its start already sees the flag.
		UserApp.getInstance().setCityInfo("ISBUSINESS", "1");
		MainActivity main = startMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_shopcart).getVisibility());
	}

	@Test
	public void gatedUrlAsksForACommunityAndTheChoiceReachesTheBar() throws Exception {
		MainActivity main = startMain();
		// a URL that needs a community stops at the gate
		UserApp.gotoUrlWithContext(main, "act://mailbox/?checkChooseOrg=1");
		shadowOf(Looper.getMainLooper()).idle();
		// dialog() looks the showing dialog up by its title; a null result means no such dialog is
		// shown.
		AlertDialog gate = dialog("提示");
		assertNotNull(gate);
		gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the recorded Intent, so the next call sees only a later
		// start.
		Intent choose = shadowOf(main).getNextStartedActivity();
		assertEquals(ChooseCommunityActivity.class.getName(), choose.getComponent().getClassName());

		// the bar opens the same choice for a result
		main.findViewById(R.id.ll_location).performClick();
		// The request Intent is kept: it builds the chooser here and is the request that
		// receiveResult answers further down.
		Intent forResult = shadowOf(main).getNextStartedActivity();
		final ChooseCommunityActivity act = Robolectric.buildActivity(ChooseCommunityActivity.class, forResult).setup().get();
		final ListView list = findList(act.getWindow().getDecorView());
		// Headers and footers are subtracted, so this waits until at least two communities have
		// loaded.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 2);
		int pos = -1;
		// The position is searched for by ID "1" because headers shift the indexes; pos stays -1
		// if no row has that ID.
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			Object o = list.getAdapter().getItem(p);
			if (o instanceof Map && "1".equals(String.valueOf(((Map<?, ?>) o).get("ID")))) pos = p;
		}
		assertTrue(pos >= 0);
		list.performItemClick(null, pos, pos);
		waitFor(() -> dialog("选择所在小区") != null);
		AlertDialog xq = dialog("选择所在小区");
		assertEquals(3, xq.getListView().getCount()); // 不选择小区 and the two 小区
		// Position 1 is the first 小区 after 不选择小区, which leads to 小区 101 being stored below.
		xq.getListView().performItemClick(null, 1, 1);
		waitFor(act::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals("1", OrgStore.getCurSqId());
		assertEquals("101", OrgStore.getCurXqId());

		// The result is delivered by hand; only after it does the bar show the chosen community's
		// name.
		shadowOf(main).receiveResult(forResult, Activity.RESULT_OK, null);
		assertEquals("阳光花园", ((TextView) main.findViewById(R.id.tv_location)).getText().toString());
		// with a community the gated URL goes through
		ShadowDialog.reset();
		UserApp.gotoUrlWithContext(main, "act://mailbox/?checkChooseOrg=1");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog("提示"));
	}

	/**
	 * Builds one row for the server's events table; kind "30" is the one whose row opens a product
	 * screen in the home tab test.
	 */
	private static Map<String, Object> event(String id, String kind, String title) {
		Map<String, Object> row = new java.util.HashMap<String, Object>();
		row.put("ID", id);
		row.put("消息类别", kind);
		row.put("标题", title);
		return row;
	}

	/** The rows of the home list, headers and footers left out. */
	private static int rows(ListView list) {
		// For example, 7 adapter items with one header and one footer give 5 rows; without an
		// adapter the count is 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void homeTabListsEventsAndAdsOpensRowsByTypeAndReloadsOnUserAndCommunity() throws Exception {
		// The seeded count is read before adding, so each wait expects seeded plus the rows added
		// so far.
		final int seeded = server.table("events").size();
		server.table("events").add(event("601", "30", "年货礼盒"));
		org.robolectric.android.controller.ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		// The first tab hosts SQHomeActivity, which adds its HomeFragment under the tag "home".
		home.SQHomeActivity home = (home.SQHomeActivity) main.getLocalActivityManager().getCurrentActivity();
		final home.HomeFragment frag = (home.HomeFragment) home.getSupportFragmentManager().findFragmentByTag("home");
		final ListView list = frag.eventsFragment.refreshLayout;
		waitFor(() -> rows(list) == seeded + 1);
		// One banner item from the server, and the list's ad header is shown for it.
		assertEquals(1, frag.bannerItems.size());
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_ad).getVisibility());

		// a new user reloads the list
		server.table("events").add(event("602", "11", "邻里节"));
		Activity login = open(main, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		// Pausing and resuming lets HomeFragment reload, now with the logged-in user, which brings
		// in row 602.
		ctl.pause().resume();
		waitFor(() -> rows(list) == seeded + 2);

		// a product row opens the product, another the event
		int first = list.getHeaderViewsCount();
		// Goes over the data rows only: from the first index after the headers, seeded plus the
		// two added rows.
		for (int p = first; p < first + seeded + 2; p++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(p);
			list.getAdapter().getView(p, null, list).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(main).getNextStartedActivity();
			// The start may be recorded on MainActivity or on the tab's own activity, so both are
			// checked.
			if (opened == null) opened = shadowOf(home).getNextStartedActivity();
			// Row 601, of kind "30", must open the product screen; every other row opens the event
			// screen.
			assertEquals("601".equals(row.get("ID")) ? "com.lorrazo.sq_products.SqProductInfoActivity" : "com.lorrazo.sq_events.SqWisqEventInfoActivity",
					opened.getComponent().getClassName());
			assertEquals(row.get("ID"), opened.getStringExtra("itemId"));
		}

		// a community chosen elsewhere reloads it too
		server.table("events").add(event("603", "11", "健康讲座"));
		Map<String, Object> sq = new java.util.HashMap<String, Object>();
		sq.put("ID", "11");
		sq.put("PID", "1");
		sq.put("名称", "阳光社区");
		// A community with ID 11 under parent 1 is applied directly, as another screen would apply
		// it, without the chooser.
		com.lorrazo.sq_common.selectlist.sq.SelectListHelper.applyCommunity(main, sq, null, null);
		ctl.pause().resume();
		waitFor(() -> rows(list) == seeded + 3);
		// The bar takes the applied community's name.
		assertEquals("阳光社区", ((TextView) main.findViewById(R.id.tv_location)).getText().toString());
	}

	@Test
	public void convenienceTabSwitchesItsCategoriesAndDarenTabHostsTheListOfEach() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.lv_tab5).performClick();
		SQConvenienceActivity conv = (SQConvenienceActivity) main.getLocalActivityManager().getCurrentActivity();
		android.widget.GridView tabs = (android.widget.GridView) conv.findViewById(R.id.gv_tabs);
		android.widget.GridView items = (android.widget.GridView) conv.findViewById(R.id.gv_items);
		// Two categories: the first lists 便民电话 first and the second lists 居委会 first, checked
		// before and after the switch.
		assertEquals(2, tabs.getAdapter().getCount());
		assertEquals("便民电话", ((Map<?, ?>) items.getAdapter().getItem(0)).get("name"));
		tabs.performItemClick(null, 1, 1);
		assertEquals("居委会", ((Map<?, ?>) items.getAdapter().getItem(0)).get("name"));
		items.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(main).getNextStartedActivity();
		if (opened == null) opened = shadowOf(conv).getNextStartedActivity();
		assertEquals("com.lorrazo.sq_life.committee.SqCommitteeListActivity", opened.getComponent().getClassName());

		main.findViewById(R.id.lv_tab3).performClick();
		final home.DarenHomepageActivity daren = (home.DarenHomepageActivity) main.getLocalActivityManager().getCurrentActivity();
		final android.widget.GridView types = (android.widget.GridView) daren.findViewById(R.id.gv_tabs);
		// Waits for the three categories that the server supplies.
		waitFor(() -> types.getAdapter().getCount() == 3);
		android.support.v4.app.Fragment firstPage = daren.getSupportFragmentManager().findFragmentById(R.id.fl_pages);
		assertEquals("com.lorrazo.sq_daren.DarenListFragment", firstPage.getClass().getName());
		types.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Each category's page has the fragment tag "type_" followed by that category's ID.
		String second = "type_" + ((Map<?, ?>) types.getAdapter().getItem(1)).get("ID");
		android.support.v4.app.Fragment secondPage = daren.getSupportFragmentManager().findFragmentByTag(second);
		assertTrue(secondPage.isVisible());
		// Switching hides the first page instead of removing it, so both stay in the fragment
		// manager.
		assertTrue(firstPage.isHidden());
		assertEquals(String.valueOf(((Map<?, ?>) types.getAdapter().getItem(1)).get("ID")), secondPage.getArguments().getString("typeId"));
	}

	@Test
	public void nearbyCommunitiesShowForTheDevicesPlaceAndAChoiceLoadsTheUsersRoles() throws Exception {
		Map<String, Object> role = new java.util.HashMap<String, Object>();
		role.put("SQID", "102");
		role.put("USERID", "1001");
		role.put("是否书记", "1");
		server.table("roles").add(role);
		// The fixed location is static, so finally clears it for the tests that follow.
		com.baidu.location.LocationClient.setFixedLocation(new double[]{121.47, 31.23});
		try {
			MainActivity main = startMain();
			Activity login = open(main, "app://login/");
			CtActEnvHelper.setViewValue(login, "username", "13800000001");
			CtActEnvHelper.setViewValue(login, "password", "123456");
			login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
			waitFor(() -> UserApp.getInstance().isLoggedIn());
			// Not a secretary yet: the role row for 小区 102 applies only once that 小区 is chosen.
			assertFalse(com.lorrazo.sq_common.util.AdminRoleManager.getInstance().isSecretary());

			final ChooseCommunityActivity act = open(main, "act://choose_community/");
			final android.widget.LinearLayout nearby = (android.widget.LinearLayout) act.findViewById(com.lorrazo.sq_common.R.id.layout);
			waitFor(() -> nearby.getChildCount() == 2); // the third is in another city
			assertEquals("东湖社区", ((TextView) nearby.getChildAt(0).findViewById(com.lorrazo.sq_common.R.id.textView)).getText().toString());
			assertEquals("西园社区", ((TextView) nearby.getChildAt(1).findViewById(com.lorrazo.sq_common.R.id.textView)).getText().toString());
			nearby.getChildAt(0).performClick();
			waitFor(() -> dialog("选择所在小区") != null);
			// Position 2 is the second 小区 after 不选择小区, that is 102, which matches the role row's
			// SQID.
			dialog("选择所在小区").getListView().performItemClick(null, 2, 2);
			waitFor(act::isFinishing);
			assertEquals("102", OrgStore.getCurXqId());
			waitFor(() -> com.lorrazo.sq_common.util.AdminRoleManager.getInstance().isSecretary());
		} finally {
			com.baidu.location.LocationClient.setFixedLocation(null);
		}
	}

	@Test
	public void webPagesCallTheAppForLoginAndTokenAndReloadAfterLogin() throws Exception {
		MainActivity main = startMain();
		// a sqweb page asking for login opens the login screen
		Activity sq = open(main, "app://sqweb/?title=活动&url=" + server.address() + "/act.html");
		android.webkit.WebView sqPage = (android.webkit.WebView) sq.findViewById(com.lorrazo.sq_common.R.id.webview);
		// The interface is reached by reflection, since the test names no type for sqweb's
		// interface object.
		Object sqJs = shadowOf(sqPage).getJavascriptInterface("UseNative");
		sqJs.getClass().getMethod("needUserLogin").invoke(sqJs);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.lorrazo.sq_account.WisqLoginActivity", shadowOf(sq).getNextStartedActivity().getComponent().getClassName());

		// a jzweb page asking for the user's token: not logged in, it offers login, and reloads after it
		Activity jz = open(main, "act://jzweb/?title=报名&url=" + server.address() + "/jz.html");
		assertEquals("报名", ((TextView) jz.findViewById(com.lorrazo.sq_common.R.id.middle_title)).getText().toString());
		final android.webkit.WebView page = (android.webkit.WebView) jz.findViewById(com.lorrazo.sq_common.R.id.webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/jz.html"));
		com.lorrazo.sq_common.activity.SqWebViewFragment.IsqJavascriptInterface js =
				(com.lorrazo.sq_common.activity.SqWebViewFragment.IsqJavascriptInterface) shadowOf(page).getJavascriptInterface("UseNative");
		// Not logged in, so asking for the token shows the 尚未登录 dialog instead of answering.
		js.needUserToken();
		shadowOf(Looper.getMainLooper()).idle();
		dialog("尚未登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity login = started(jz);
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		// After the login the page is reloaded exactly once.
		waitFor(() -> shadowOf(page).getReloadInvocations() == 1);
		js.needUserToken();
		shadowOf(Looper.getMainLooper()).idle();
		// Logged in, the answer is a javascript: URL passing the user's WISQTOKEN and the openid
		// to setUserToken.
		assertEquals("javascript:try{setUserToken('" + UserApp.getInstance().getUserInfoMap().get("WISQTOKEN") + "','openid-1001');}catch(ex){}",
				shadowOf(page).getLastLoadedUrl());
		// a page of another site, reached from it, gets no token
		page.loadUrl("http://elsewhere.example/");
		js.needUserToken();
		shadowOf(Looper.getMainLooper()).idle();
		// The last loaded URL is still the other site's, so no javascript: call was made for it.
		assertEquals("http://elsewhere.example/", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void placePickerReturnsThePlaceItWasGivenOrThatWasEntered() throws Exception {
		Intent i = com.lorrazo.ba.ctact.AppUrlManager.getActUrlIntent(UserApp.getInstance(), "act://choosePoi/?address=幸福路1号&longitude=116.4&latitude=39.9");
		// The screen's class comes from the resolved Intent, so the test does not name it.
		Activity poi = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		// The given address fills the poi_address view at start.
		assertEquals("幸福路1号", CtActEnvHelper.getCtViewValue(poi, "poi_address"));
		CtActEnvHelper.setViewValue(poi, "poi_address", "幸福路2号");
		poi.findViewById(com.lorrazo.sq_common.R.id.btn_poi_ok).performClick();
		assertTrue(poi.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(poi).getResultCode());
		// The edited address is returned, while the latitude goes back as it was given, 39.9.
		assertEquals("幸福路2号", shadowOf(poi).getResultIntent().getStringExtra("address"));
		assertEquals("39.9", shadowOf(poi).getResultIntent().getStringExtra("latitude"));
	}

	@Test
	public void privacyDialogShowsOnceWithItsTwoLinksAndBadgesFollowTheUsersUnreadCounts() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog privacy = null;
		// Of the shown dialogs, the one holding tv_sure is the privacy dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.tv_sure) != null) privacy = d;
		TextView content = (TextView) privacy.findViewById(R.id.tv_content);
		final android.text.Spanned text = (android.text.Spanned) content.getText();
		android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
		assertEquals(2, links.length);
		// Sorting by start offset puts the links in text order, matching titles: 用户协议 first, then
		// 隐私政策.
		java.util.Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
		String[] titles = {"用户协议", "隐私政策"};
		for (int k = 0; k < 2; k++) {
			links[k].onClick(content);
			Intent page = shadowOf(first).getNextStartedActivity();
			assertEquals("com.lorrazo.sq_account.PrivateActivity", page.getComponent().getClassName());
			assertEquals(titles[k], page.getStringExtra("title"));
		}
		privacy.findViewById(R.id.tv_sure).performClick();
		assertFalse(privacy.isShowing());

		// After agreeing, a second launch must show no dialog with tv_sure; reset clears the first
		// launch's dialogs beforehand.
		ShadowDialog.reset();
		org.robolectric.android.controller.ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull(d.findViewById(R.id.tv_sure));
		MainActivity main = ctl.get();
		// The badge fields are private, so they are read by reflection.
		TextView badge = ReflectionHelpers.getField(main, "notifyBadge");
		TextView lifeBadge = ReflectionHelpers.getField(main, "notifyBadgeTab5");
		// Unread counts are stored per user, here user 1001: 2 chats and 1 life-circle item.
		main.getSharedPreferences("NettedUnreadMsg_1001", android.content.Context.MODE_PRIVATE).edit().putInt("CHATCOUNTMUN", 2).putInt("LIFECIRCLECOUNT", 1).commit();
		// While logged out the badge stays hidden even though counts are stored.
		assertEquals(View.GONE, badge.getVisibility());
		Activity login = open(main, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		// The resume after login reads the stored counts and shows both badges.
		ctl.pause().resume();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(View.VISIBLE, lifeBadge.getVisibility());
	}

	/**
	 * Depth-first: returns the first ListView under v, or null if there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = findList(g.getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/** Scans the text through the scanner screen and hands its result back to the main screen. */
	private Intent scan(MainActivity main, String text) {
		// Opens the plus menu; the sweep command below is what one of its entries sends.
		main.findViewById(R.id.iv_add).performClick();
		// handleUrlCommand returns true when MainActivity handled the command, here by starting
		// the scanner.
		assertTrue(main.handleUrlCommand(null, "cmd://sweep/"));
		Intent toScan = shadowOf(main).getNextStartedActivity();
		ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, toScan).setup().get();
		((EditText) scanner.findViewById(com.isq.view.R.id.scan_text)).setText(text);
		scanner.findViewById(com.isq.view.R.id.btn_scan_ok).performClick();
		assertTrue(scanner.isFinishing());
		shadowOf(main).receiveResult(toScan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// What MainActivity started for the scanned code, or null when the code opens no screen.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void scannedCodesOpenWhatTheirTypeNames() throws Exception {
		MainActivity main = startMain();
		Intent event = scan(main, "http://app.example/?tp=huodong&id=5&title=t");
		assertEquals("com.lorrazo.sq_events.SqEventInfoActivity", event.getComponent().getClassName());
		assertEquals("5", event.getStringExtra("itemId"));
		Intent friend = scan(main, "http://app.example/?tp=friend&id=1002");
		assertEquals("com.lorrazo.sq_message.contacts.ContactInfoActivity", friend.getComponent().getClassName());
		// An unknown tp opens nothing and shows a toast.
		assertNull(scan(main, "http://app.example/?tp=unknown&id=1"));
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
		Intent order = scan(main, "http://app.example/?tp=product&id=8001");
		assertEquals("8001", order.getStringExtra("itemId"));
		assertTrue(order.getComponent().getClassName().endsWith(".SweepOrderDetailActivity"));
		// Coupon codes open a dialog instead of a screen, so no Intent is started.
		assertNull(scan(main, "http://app.example/?tp=coupon&id=2501"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.lorrazo.sq_coupon.CouponUseDialog);
		assertNull(scan(main, "http://app.example/?tp=groupCoupon&id=2401"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.lorrazo.sq_coupon.GroupCouponInfoDialog);
	}

	@Test
	public void meTabShowsTheUserOnceLoggedIn() throws Exception {
		// Built directly with no privacy step; the me tab is reached by its tab button.
		org.robolectric.android.controller.ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		main.findViewById(R.id.lv_tab4).performClick();
		LrMeActivity me = (LrMeActivity) main.getLocalActivityManager().getCurrentActivity();
		TextView name = (TextView) me.findViewById(com.lorrazo.wisq_account.R.id.tv_username);
		assertEquals("", name.getText().toString());
		// Logged out, the name view is empty and shows its hint.
		assertEquals("点击登录", name.getHint().toString());

		Activity login = open(me, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		// Resuming lets the me tab read the now logged-in user.
		ctl.pause().resume();
		assertEquals("张三", name.getText().toString());
		assertEquals("13800000001", ((TextView) me.findViewById(com.lorrazo.wisq_account.R.id.tv_userphone)).getText().toString());
	}

	@Test
	public void webPageOpensTheGivenUrlUnderItsTitle() throws Exception {
		MainActivity main = startMain();
		Activity web = open(main, "app://sqweb/?title=帮助&url=" + server.address() + "/help.html");
		assertEquals("com.lorrazo.sq_common.activity.SqWebViewActivity", web.getClass().getName());
		assertEquals("帮助", ((TextView) web.findViewById(com.lorrazo.sq_common.R.id.middle_title)).getText().toString());
		android.webkit.WebView page = (android.webkit.WebView) web.findViewById(com.lorrazo.sq_common.R.id.webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/help.html"));
	}

	@Test
	public void myCommunitiesListWhatTheServerHoldsForTheUser() throws Exception {
		MainActivity main = startMain();
		Activity login = open(main, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		// The activity is opened by class name in the URL, with a checkLogin parameter.
		Activity orgs = open(main, "act://com.lorrazo.sq_account.myinfo.org.MyOrgListActivity/?checkLogin=4");
		final ListView list = (ListView) orgs.findViewById(com.lorrazo.wisq_account.R.id.orgList);
		// Waits until at least one data row is beyond the headers and footers.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// The first data row sits right after the headers.
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals("东湖社区居民委员会", row.get("名称"));
	}

	@Test
	public void plusMenuOpensFindPeopleAndTheMessages() throws Exception {
		MainActivity main = startMain();
		Activity login = open(main, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		main.findViewById(R.id.iv_add).performClick();

		assertTrue(main.handleUrlCommand(null, "cmd://addfriends/"));
		shadowOf(Looper.getMainLooper()).idle();
		// The addfriends command starts the people search screen.
		assertEquals("com.lorrazo.sq_account.myinfo.AnSearchActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		assertTrue(main.handleUrlCommand(null, "cmd://news/"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(main).getNextStartedActivity();
		final Activity chats = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		assertEquals("com.lorrazo.sq_message.chats.MyChatsActivity", chats.getClass().getName());
		final ListView list = (ListView) chats.findViewById(com.lorrazo.sq_message.R.id.lv_chats);
		// The server holds one chat for this user.
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("欢迎使用", ((TextView) row.findViewById(com.lorrazo.sq_message.R.id.tv_chat_title)).getText().toString());
	}
}
