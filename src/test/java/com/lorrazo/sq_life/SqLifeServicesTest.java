/*
 * Robolectric tests for the service screens: the plus menu, the letter form and mailbox, the
 * alarm, the convenience directory, property pages, grid workers and micro-actions. Each test
 * opens a screen by route URL on the host activity, fills or taps its views, and checks toasts,
 * dialogs, started intents and rows in the test server's tables. The helpers count and build list
 * rows relative to headers, resolve child views by resource name, and search a pager for its first
 * ListView. Two tests fix the device location, and the @After hook clears it.
 */
package com.lorrazo.sq_life;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.alarm.SqAlarmActivity;
import com.lorrazo.sq_life.convenience.SqConvenienceActivity;
import com.lorrazo.sq_life.grid.SqGjGridManagerActivity;
import com.lorrazo.sq_life.mailbox.SqMailboxActivity;
import com.lorrazo.sq_life.microaction.SqMicroActionListActivity;
import com.lorrazo.sq_life.property.SqGjApplyPropertyActivity;
import com.lorrazo.sq_life.property.SqGjPropertyDetailActivity;
import com.lorrazo.sq_life.secretary.SqGjApplySecretaryActivity;
import com.lorrazo.sq_life.zyservice.SqGjApplyWishActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Letters, mailbox, alarm, directory, property, grid and micro-action jobs. */
@RunWith(RobolectricTestRunner.class)
public class SqLifeServicesTest extends LifeTestBase {

	/**
	 * Clears the fixed location that the alarm and directory tests set, so later tests start
	 * without a fix.
	 */
	@After
	public void noFix() {
		LocationClient.setFixedLocation(null);
	}

	/** Data rows of the list view with that id (header and footer rows left out). */
	private static int rows(Activity a, String id) {
		ListView l = (ListView) view(a, id);
		// getCount includes header and footer rows, so they are subtracted.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/**
	 * Builds a fresh row view for data index i, offset past the headers, with no view to recycle.
	 */
	private static View row(Activity a, String id, int i) {
		ListView l = (ListView) view(a, id);
		return l.getAdapter().getView(l.getHeaderViewsCount() + i, null, l);
	}

	private static View sub(View row, Activity a, String id) {
		// Resolves the id name at run time in the activity's package, so rows from any layout can
		// be searched by name.
		return row.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	@Test
	public void plusMenuRaisesItsCommandsAndHelpIsTheFeedbackForm() throws Exception {
		List<String> raised = new ArrayList<String>();
		// The listener records each URL the menu raises, in click order.
		HomePopupWindow menu = new HomePopupWindow(host, (act, v, url) -> raised.add(url));
		View content = menu.getContentView();
		for (String item : new String[]{"pop_addfriends", "pop_sweep", "pop_help", "pop_share"})
			sub(content, host, item).performClick();
		assertEquals(java.util.Arrays.asList("cmd://addfriends/", "cmd://sweep/", "cmd://help/", "cmd://share/"), raised);

		// A route naming the full class opens the feedback screen, which serves as help.
		Activity help = open(host, "act://com.lorrazo.sq_life.SqFeedbackActivity");
		assertTrue(help instanceof SqFeedbackActivity);
		assertEquals("帮助与反馈", text(help, "middle_title"));
	}

	@Test
	public void letterFormChecksInOrderThenSendsAndTheMailboxShowsIt() throws Exception {
		logIn("13800000001");
		SqGjApplySecretaryActivity form = open(host, "act://send_secretary/?checkLogin=4&checkChooseOrg=1");
		// Each step taps send, expects the toast for the first empty field, then fills that field,
		// in the order name, phone, content and address.
		String[][] steps = {{"et_name", "张三", "姓名不能为空"}, {"et_phonenum", "13800000001", "手机号码不能为空"},
				{"et_content", "楼道灯不亮", "内容不能为空"}, {"et_address", "东湖路1号", "地址信息不能为空，请点击图标重新定位，或自行输入地址信息"}};
		for (String[] step : steps) {
			tap(form, "btn_send");
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
			CtActEnvHelper.setViewValue(form, step[0], step[1]);
		}
		tap(form, "btn_send");
		waitFor(form::isFinishing);
		assertEquals("发送成功!", ShadowToast.getTextOfLatestToast());
		// The newest letters row is the one just sent; its content is stored under the key "内容".
		Map<String, Object> sent = server.table("letters").get(server.table("letters").size() - 1);
		assertEquals("楼道灯不亮", sent.get("内容"));

		// The route only starts an Intent on the host. The mailbox is then built from that Intent
		// through an ActivityController, so the test can pause and resume it later.
		UserApp.gotoUrlWithContext(host, "act://mailbox/?mailboxType=1");
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.android.controller.ActivityController<SqMailboxActivity> box =
				org.robolectric.Robolectric.buildActivity(SqMailboxActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		SqMailboxActivity mailbox = box.get();
		// A signed-in user's mailbox has three tabs, while the admin route checked at the end has
		// four.
		assertEquals(3, ((android.support.design.widget.TabLayout) view(mailbox, "tabs")).getTabCount());
		ListView first = firstList(mailbox);
		// the first tab lists the user's waiting letters: the one sent, not the seeded ones in hand or handled
		waitFor(() -> first.getAdapter() != null && first.getAdapter().getCount() - first.getFooterViewsCount() - first.getHeaderViewsCount() == 1);
		first.getAdapter().getView(first.getHeaderViewsCount(), null, first).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent row = shadowOf(mailbox).getNextStartedActivity();
		assertEquals(com.lorrazo.sq_life.mailbox.SqMailboxInfoActivity.class.getName(), row.getComponent().getClassName());
		// The opened detail receives the sent letter's ID as itemId.
		assertEquals(sent.get("ID"), row.getStringExtra("itemId"));

		// coming back with no counter change keeps the rows; a push reloads the tab shown
		Map<String, Object> letter = new HashMap<String, Object>(sent);
		// A copy of the sent letter under a new ID adds a second waiting letter on the server
		// only, so the list changes only after a reload.
		letter.put("ID", "5001");
		server.table("letters").add(letter);
		// A pause and resume with no counter change must not reload, so the row count stays at 1.
		box.pause().resume();
		settle();
		assertEquals(1, first.getAdapter().getCount() - first.getFooterViewsCount() - first.getHeaderViewsCount());
		// An update message, even an empty map, reloads the tab shown and picks up the second
		// letter.
		mailbox.onMessageUpdated(new HashMap<String, Object>());
		waitFor(() -> first.getAdapter().getCount() - first.getFooterViewsCount() - first.getHeaderViewsCount() == 2);

		Activity admin = open(host, "act://admin_mailbox/?mailboxType=1&checkChooseOrg=1");
		assertEquals(4, ((android.support.design.widget.TabLayout) view(admin, "tabs")).getTabCount());
	}

	/**
	 * Polls until the pager has created its first list; the one-slot array lets the lambda store
	 * the result.
	 */
	private static ListView firstList(Activity a) throws InterruptedException {
		ListView[] found = new ListView[1];
		waitFor(() -> (found[0] = findList(view(a, "viewpager"))) != null);
		return found[0];
	}

	/**
	 * Depth-first search that returns the first ListView, checking each node before its children,
	 * or null if there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	@Test
	public void alarmConfirmsLocatesAndPostsAndShowsTheUnreadDot() throws Exception {
		logIn("13800000001");
		// Puts an entry for key "77" in the per-user preference file before the screen opens, so
		// the unread dot is visible.
		RuntimeEnvironment.getApplication().getSharedPreferences("netted_jupsh_alarm1001", android.content.Context.MODE_PRIVATE).edit().putString("77", "1").commit();
		UserApp.gotoUrlWithContext(host, "act://sq_alarm/");
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.android.controller.ActivityController<SqAlarmActivity> screen =
				org.robolectric.Robolectric.buildActivity(SqAlarmActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		SqAlarmActivity alarm = screen.get();
		assertEquals(View.VISIBLE, view(alarm, "icon_notify").getVisibility());

		LocationClient.setFixedLocation(new double[]{114.3, 30.5});
		tap(alarm, "btn_alarm");
		// The alarm asks for confirmation first, and only the positive button posts the alarm with
		// the fixed location.
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.table("alarms").size() == 1);
		// The posted alarm carries the current community id, "1".
		assertEquals("1", String.valueOf(server.table("alarms").get(0).get("SQID")));
		// the call opens with the alarm's id; coming back from it tells the server
		Intent call = null;
		// The call screen starts asynchronously after the post, so this polls up to 200 times with
		// 25 ms sleeps, about 5 s, and idles the main looper each round.
		for (int i = 0; i < 200 && call == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			call = shadowOf(alarm).getNextStartedActivity();
			Thread.sleep(25);
		}
		assertEquals("com.lorrazo.ylphone.ElderChatActivity", call.getComponent().getClassName());
		// The call Intent carries the alarm's ID under the extra key "ecHANEL".
		assertEquals(server.table("alarms").get(0).get("ID"), call.getStringExtra("ecHANEL"));
		// The private flag is set once the call starts; returning to the screen by pause and
		// resume must clear it.
		assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.getField(alarm, "videoCallStarted"));
		screen.pause().resume();
		waitFor(() -> !(Boolean) org.robolectric.util.ReflectionHelpers.getField(alarm, "videoCallStarted"));
	}

	@Test
	public void directoryWaitsForALocationFixThenListsTheCategory() throws Exception {
		SqConvenienceActivity none = open(host, "act://convenience/");
		// The sleep and idle give any load a chance to run, so the empty list shows that nothing
		// was fetched without a fix.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		ListView noFix = findList(view(none, "frg_wxlist"));
		assertEquals(0, noFix.getAdapter().getCount() - noFix.getHeaderViewsCount() - noFix.getFooterViewsCount());

		LocationClient.setFixedLocation(new double[]{114.3, 30.5});
		SqConvenienceActivity dir = open(host, "act://convenience/");
		ListView list = findList(view(dir, "frg_wxlist"));
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		// the first category (物业) is listed first
		View r = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("东湖物业服务中心", ((TextView) sub(r, dir, "tv_name")).getText().toString());
		r.performClick();
		Intent detail = shadowOf(dir).getNextStartedActivity();
		// The detail Intent passes the business name as bizname.
		assertEquals("东湖物业服务中心", detail.getStringExtra("bizname"));
	}

	@Test
	public void propertyDetailOpensItsFormsWithTheCompany() throws Exception {
		logIn("13800000001");
		Activity companies = open(host, "act://property_service/");
		ListView list = (ListView) view(companies, "listview");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		// The click uses a null view at the first data position, which is enough to start the
		// detail page.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		SqGjPropertyDetailActivity detail = next(companies);
		waitFor(() -> "东湖物业服务公司".equals(text(detail, "tv_propertyname")));
		tap(detail, "btn_repair");
		SqGjApplyPropertyActivity repair = next(detail);
		// The repair form receives the company id 301 as wuyeid.
		assertEquals("301", repair.getIntent().getStringExtra("wuyeid"));
	}

	@Test
	public void olderPropertyListShowsTheCommunitysServicesAndBackClosesTheDetailFirst() throws Exception {
		chooseCommunity("2");
		SqPropertyServicesActivity services = open(host, "act://com.lorrazo.sq_life.SqPropertyServicesActivity/");
		waitFor(() -> rows(services, "lv_property") == 1);
		ListView list = (ListView) view(services, "lv_property");
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// Picking a row shows a detail panel in place of the list. The first back press hides the
		// panel and brings the list back, and only the second back press finishes the screen.
		waitFor(() -> view(services, "layout_detail").getVisibility() == View.VISIBLE);
		assertEquals("西园物业管理有限公司", ((TextView) view(services, "tv_detail_name")).getText().toString());
		assertEquals("住宅物业", ((TextView) view(services, "tv_detail_type")).getText().toString());
		assertEquals("02166660001", ((TextView) view(services, "tv_detail_phone")).getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		services.onBackPressed();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertFalse(services.isFinishing());
		services.onBackPressed();
		assertTrue(services.isFinishing());
	}

	@Test
	public void gridChatNeedsTheWorkersUserId() throws Exception {
		SqGjGridManagerActivity out = open(host, "act://grid_manager/");
		ListView outList = findList(view(out, "frg_xlist"));
		waitFor(() -> outList.getAdapter().getCount() - outList.getHeaderViewsCount() - outList.getFooterViewsCount() == 2);
		// Without a login, tapping chat on the first worker opens the not-logged-in dialog.
		sub(outList.getAdapter().getView(outList.getHeaderViewsCount(), null, outList), out, "btn_chat").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(dialog("尚未登录"));

		logIn("13800000001");
		SqGjGridManagerActivity grid = open(host, "act://grid_manager/");
		ListView list = findList(view(grid, "frg_xlist"));
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		// The second worker's row has no user id, so the chat button only shows a toast.
		View noId = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		sub(noId, grid, "btn_chat").performClick();
		assertEquals("暂时无法向网格员发起会话", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void microActionsListAndAddOpensTheWishForm() throws Exception {
		logIn("13800000001");
		SqMicroActionListActivity list = open(host, "act://micro_action/?pageType=0");
		ListView rows = findList(view(list, "frg_xlist"));
		waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1);
		View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
		// Counts the likes before the tap, and adds a second micro-action with ID 952. A reload
		// after the like then shows two rows, which proves the list refreshed.
		int hits = server.table("hits").size();
		Map<String, Object> more = new HashMap<String, Object>(server.table("microactions").get(0));
		more.put("ID", "952");
		server.table("microactions").add(more);
		CtActEnvHelper.findSubviewOfCtName(row, "ll_zan").performClick();
		waitFor(() -> "点赞成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(hits + 1, server.table("hits").size());
		// the like refreshes the list
		waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
		row.performClick();
		assertTrue(next(list) instanceof com.lorrazo.sq_life.zyservice.HumbleWishInfoActivity);
		tap(list, "iv_add");
		assertTrue(next(list) instanceof SqGjApplyWishActivity);
		Activity wishes = open(host, "act://wishList/");
		assertEquals("微心愿", text(wishes, "middle_title"));
	}
}
