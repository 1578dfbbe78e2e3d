/*
 * Runs the event jobs end to end under Robolectric: the detail page's sign-up, favourite, chat and
 * delete, the web category and group buys. It also covers the publish form with its checks and
 * drafts, search, the add flow through login and community choice, the list's row routing, and the
 * page loader's paging rule. Screens are opened through app URLs and driven with tap, dialog and
 * setViewValue. Results are read from toasts, started intents, dialogs and the server's tables.
 * The chosen community lives in OrgStore's static cache, which forgetCommunity clears before and
 * after every test so that no test sees another's choice.
 */
package com.lorrazo.sq_events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.util.SparseArray;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity;
import com.lorrazo.sq_common.selectlist.sq.SelectListHelper;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** The event jobs from the app's own URLs and screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends StandInTest {

	/**
	 * Returns null for a missing view, so a wait that compares a constant with equals stays false
	 * instead of throwing.
	 */
	static String text(Activity a, String id) {
		TextView v = view(a, id);
		return v == null ? null : v.getText().toString();
	}

	/** OrgStore keeps the chosen community in a static map: each test starts and ends without one. */
	@Before
	@After
	public void forgetCommunity() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(OrgStore.class, "cache")).clear();
	}

	/**
	 * Fills both login fields, taps btn_login and returns only once UserApp reports a login.
	 */
	void logIn(String user) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void eventPageSignsUpAndKeepsTheFavourite() throws Exception {
		logIn("13800000031");
		SqWisqEventInfoActivity page = open(host, "act://sq_eventinfo/?itemId=501&title=x");
		// Event 501 is a sign-up event: the page shows its title, a 立即报名 button and a browse count
		// of 12.
		waitFor(() -> "社区健步走".equals(text(page, "title")) && "立即报名".equals(text(page, "signUp")));
		assertEquals(View.VISIBLE, view(page, "signUp").getVisibility());
		assertEquals("12", text(page, "tv_browse"));

		// Chatting before signing up is refused with a toast.
		tap(page, "iv_chat");
		assertEquals("您还未报名，报名后才能聊天！", ShadowToast.getTextOfLatestToast());

		// the page's own sign-up and favourite checks may answer after the taps and show the state from before them,
		// so the taps are followed by their answers here and the states by the page opened again
		tap(page, "signUp");
		// The 提示 dialog confirms the sign-up, and success comes back as a 报名成功 dialog, not a
		// toast.
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialog("报名成功") != null);

		// The favourite, unlike the sign-up, answers with a toast.
		tap(page, "ll_collect");
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

		SqWisqEventInfoActivity again = open(host, "act://sq_eventinfo/?itemId=501&title=x");
		waitFor(() -> "已收藏".equals(text(again, "tv_collect")) && "取消报名".equals(text(again, "signUp")));
	}

	@Test
	public void scannedEventPageSignsUpToo() throws Exception {
		logIn("13800000031");
		// The same event is reached by the activity's class name instead of the sq_eventinfo
		// route.
		SqEventInfoActivity page = open(host, "act://" + SqEventInfoActivity.class.getName() + "/?itemId=501&title=x");
		tap(page, "signUp");
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialog("报名成功") != null);
		// the page's sign-up check, sent before the sign-up, may answer after it: the page opened again shows the state
		SqEventInfoActivity again = open(host, "act://" + SqEventInfoActivity.class.getName() + "/?itemId=501&title=x");
		waitFor(() -> "取消报名".equals(text(again, "signUp")));
	}

	@Test
	public void signUpAsksForLoginThenForAPhone() throws Exception {
		// Logged out, a sign-up tap asks for a login. Logged in as an account without a bound
		// phone, it asks for the phone first.
		SqWisqEventInfoActivity page = open(host, "act://sq_eventinfo/?itemId=501&title=x");
		waitFor(() -> View.VISIBLE == view(page, "signUp").getVisibility());
		tap(page, "signUp");
		assertNotNull(dialog("尚未登录"));

		logIn("13800000001");
		SqWisqEventInfoActivity page2 = open(host, "act://sq_eventinfo/?itemId=501&title=x");
		waitFor(() -> View.VISIBLE == view(page2, "signUp").getVisibility());
		tap(page2, "signUp");
		assertEquals("报名需要手机号码作为联系方式，请先绑定手机号码", String.valueOf(shadowOf(dialog("提示")).getMessage()));
	}

	@Test
	public void anEventBoundBeforeItsBodyIsShownOffersTheSignUp() throws Exception {
		// The body fragment is built by hand here rather than taken from the page, so that the
		// order where data arrives first can be tested.
		SqWisqEventInfoActivity page = open(host, "act://sq_eventinfo/?itemId=501&title=x");
		EventDetailFragment body = new EventDetailFragment();
		body.setHostActivity(page);
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("标题", "社区健步走");
		event.put("作者编号", "1002");
		body.bindData(event); // the event's data comes before the body's view
		page.getSupportFragmentManager().beginTransaction().add(body, null).commitNow();
		// signUpButton is read from the fragment's field, which exists once commitNow has built
		// the view.
		assertEquals(View.VISIBLE, body.signUpButton.getVisibility());
	}

	@Test
	public void webCategoryShowsTheContentAsAPage() throws Exception {
		// Event 502's category shows its content in the WebView: a notice.html URL is loaded, and
		// the frg_event body is hidden.
		SqWisqEventInfoActivity page = open(host, "act://sq_eventinfo/?itemId=502&title=x");
		WebView web = view(page, "webview");
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("notice.html"));
		assertTrue(page.findFragment("frg_event").isHidden());
	}

	@Test
	public void groupBuyGoesToPaymentAndTheAuthorDeletes() throws Exception {
		// Maps pay_detail to a plain CtActivity so the coupon tap has an activity to start, and
		// the test can then read its extras.
		AppUrlManager.registerActParser("pay_detail", CtActivity.class.getName());
		logIn("13800000031");
		SqWisqEventInfoActivity page = open(host, "act://sq_eventinfo/?itemId=503&title=x");
		// Event 503 is a group buy: the price label reads 50, and the sign-up button is hidden.
		waitFor(() -> "立即购买￥50".equals(text(page, "tv_money")));
		assertEquals(View.GONE, view(page, "signUp").getVisibility());
		tap(page, "ll_gcoupon");
		Intent pay = shadowOf(page).getNextStartedActivity();
		assertEquals("503", pay.getStringExtra("activityId"));
		assertEquals("", pay.getStringExtra("picId"));
		// The logged-in user here gets no delete button.
		assertEquals(View.GONE, view(page, "btn_delete").getVisibility());

		AppUrlManager.registerActParser("showChatMsgs", CtActivity.class.getName());
		tap(page, "iv_chat"); // a coupon event's chat is a private one with its author
		// The test waits because the chat intent comes only after the server answers. Its chatId
		// must equal the ID of the first private_chats row.
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		String chatId = shadowOf(page).getNextStartedActivity().getStringExtra("chatId");
		assertEquals(server.table("private_chats").get(0).get("ID"), chatId);
	}

	@Test
	public void publishPostsTheFormAndBackKeepsADraft() throws Exception {
		logIn("13800000031");
		SqPublishEventActivity form = open(host, "act://sq_publish_events/");
		// Publish checks one field per tap and toasts the first failure: first the category, then
		// the end time against the start time, then the place. Each fix reveals the next check.
		tap(form, "btn_publish");
		assertEquals("活动分类不可以为空", ShadowToast.getTextOfLatestToast());
		tap(form, "select_sort");
		waitFor(() -> dialog("活动分类") != null);
		// Item 0 of the category list is 文体活动, which the published row stores as 类别ID 1.
		shadowOf(dialog("活动分类")).clickOnItem(0);
		assertEquals("文体活动", text(form, "select_sort"));
		CtActEnvHelper.setViewValue(form, "et_title", "读书会");
		CtActEnvHelper.setViewValue(form, "et_context", "一起读书");
		CtActEnvHelper.setViewValue(form, "et_time", "2026-12-21 10:00");
		// An end time one hour before the start trips the time-order check.
		CtActEnvHelper.setViewValue(form, "et_endtime", "2026-12-21 09:00");
		tap(form, "btn_publish");
		assertEquals("活动结束时间必须大于活动开始时间", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(form, "et_endtime", "2026-12-21 12:00");
		tap(form, "btn_publish");
		assertEquals("活动地点不可以为空", ShadowToast.getTextOfLatestToast());

		// Back on a half-filled form asks whether to keep a draft. The positive button saves it in
		// table sq_event1 and finishes the form.
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		assertTrue(DraftHelper.hasDraft(form, "sq_event1"));
		// The draft's keyId, read from the local db, reopens the form through draftKey, and the
		// title must come back.
		String key = String.valueOf(new com.lorrazo.ba.app.LocalDbHelper(form).queryRecords("sq_event1", new HashMap()).get(0).get("keyId"));

		SqPublishEventActivity draft = open(host, "act://sq_publish_events/?draftKey=" + key);
		assertEquals("读书会", text(draft, "et_title"));
		CtActEnvHelper.setViewValue(draft, "et_address", "图书室");
		tap(draft, "btn_publish");
		// After the form finishes, the newest events row holds its values. An empty fare is stored
		// as 免费, the two times are joined with ~, and the draft is gone.
		waitFor(draft::isFinishing);
		Map<String, Object> row = server.table("events").get(server.table("events").size() - 1);
		assertEquals("读书会", row.get("标题"));
		assertEquals("免费", row.get("活动金额"));
		assertEquals("2026-12-21 10:00~2026-12-21 12:00", row.get("活动时间"));
		assertEquals("1", row.get("类别ID"));
		assertFalse(DraftHelper.hasDraft(draft, "sq_event1"));

		// The publisher is the new event's author, so its page offers delete. Confirming finishes
		// the page with a toast.
		SqWisqEventInfoActivity page = open(host, "act://sq_eventinfo/?itemId=" + row.get("ID") + "&title=x");
		waitFor(() -> "读书会".equals(text(page, "title")));
		assertEquals(View.VISIBLE, view(page, "btn_delete").getVisibility());
		tap(page, "btn_delete");
		dialog("删除活动").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(page::isFinishing);
		assertEquals("活动删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchAsksForANameFindsAsYouTypeAndShowsTheEmptyView() throws Exception {
		// Community 1 is saved before the search opens; forgetCommunity clears it after the test.
		OrgStore.saveOrg(host, "1", "1", "社区1", "社区1", "", "", "0", null);
		Activity search = open(host, "act://" + com.lorrazo.sq_events.search.SqEventsSearchActivity.class.getName() + "/");
		EditText input = view(search, "et_search");
		ListView list = view(search, "searchlist");
		input.requestFocus();
		shadowOf(search).setCurrentFocus(input); // Robolectric's activity reports no focus of itself
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key on an empty field
		assertEquals("请输入搜索名称", ShadowToast.getTextOfLatestToast());
		// Typing alone runs the search, without the search key, and one event matches.
		input.setText("健步");
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("社区健步走", ((Map<?, ?>) list.getAdapter().getItem(0)).get("标题"));
		input.setText("没有这个活动");
		// No match hides the list and shows the bs empty view.
		waitFor(() -> view(search, "bs").getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE);
	}

	@Test
	public void addAsksForLoginThenACommunityThenOffersTheDraftAndACityAdminPublishesCitywide() throws Exception {
		SqEventsActivity events = open(host, "act://" + SqEventsActivity.class.getName() + "/");
		// Logged out, iv_add offers a login. The started login screen is filled the same way logIn
		// does it, and settle runs before the next tap.
		tap(events, "iv_add");
		dialog("尚未登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity login = started(events);
		CtActEnvHelper.setViewValue(login, "username", "13800000033");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		settle();

		// Logged in but without a community, the add asks for one and starts
		// ChooseCommunityActivity. That screen is not driven: its result is applied through
		// SelectListHelper.applyCommunity.
		tap(events, "iv_add");
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 选社区
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ChooseCommunityActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
		SparseArray<String> areas = new SparseArray<String>(); // what that screen saves: the area chain and the community
		areas.put(0, "0");
		areas.put(1, "31");
		areas.put(2, "3101");
		areas.put(3, "310101");
		Map<String, Object> community = new HashMap<String, Object>();
		community.put("ID", "1");
		community.put("PID", "310101");
		community.put("名称", "社区1");
		SelectListHelper.applyCommunity(events, community, areas, null);
		// Admin flags are loaded for the new community, so that the city admin role is known
		// before the form opens.
		AdminRoleManager.getInstance().loadAdminFlags(OrgStore.getCurSqPId(), OrgStore.getCurOrgId(), events, true);
		waitFor(() -> AdminRoleManager.getInstance().isCityAdmin());

		// A saved draft, even an empty one, makes the next add ask whether to publish anew or use
		// the draft. The positive answer starts a fresh form.
		DraftHelper.saveDraft(events, "sq_event1", "sq_event1_1", new HashMap<String, Object>());
		tap(events, "iv_add");
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 发布新活动
		shadowOf(Looper.getMainLooper()).idle();
		SqPublishEventActivity form = started(events);
		tap(form, "select_range");
		// A city admin gets all three ranges, and choosing item 0 sets 全市.
		assertEquals(3, shadowOf(dialog("发布范围")).getItems().length); // 全市, 全区, 本社区
		shadowOf(dialog("发布范围")).clickOnItem(0);
		assertEquals("全市", text(form, "select_range"));
		tap(form, "select_sort");
		waitFor(() -> dialog("活动分类") != null);
		shadowOf(dialog("活动分类")).clickOnItem(0);
		CtActEnvHelper.setViewValue(form, "et_title", "全市长跑");
		CtActEnvHelper.setViewValue(form, "et_context", "一起跑");
		CtActEnvHelper.setViewValue(form, "et_time", "2026-12-21 10:00");
		CtActEnvHelper.setViewValue(form, "et_address", "体育场");
		// A fare of 0 is also stored as 免费.
		CtActEnvHelper.setViewValue(form, "et_fare", "0");
		tap(form, "btn_publish");
		waitFor(form::isFinishing);
		Map<String, Object> row = server.table("events").get(server.table("events").size() - 1);
		assertEquals("免费", row.get("活动金额"));
		// The area chain saved earlier is 0, 31, 3101, 310101. A city-wide post takes 3101 from it
		// as QID and stores 0 as SQID.
		assertEquals("3101", row.get("QID"));
		assertEquals("0", row.get("SQID"));
	}

	@Test
	public void eventsScreenListsATypesEventsAndEachRowOpensItsPage() throws Exception {
		// Adds three rows: 509 without 消息类别, then copies of it with 消息类别 14 and 30. Their IDs are
		// "51" plus the category, giving 5114 and 5130.
		Map<String, Object> bare = new HashMap<String, Object>();
		bare.put("ID", "509");
		bare.put("标题", "没有类别的活动");
		bare.put("类别ID", "1");
		server.table("events").add(bare);
		for (String category : new String[] {"14", "30"}) {
			Map<String, Object> row = new HashMap<String, Object>(bare);
			row.put("ID", "51" + category);
			row.put("消息类别", category);
			server.table("events").add(row);
		}
		logIn("13800000001");
		SqEventsActivity events = open(host, "act://" + SqEventsActivity.class.getName() + "/");
		com.lorrazo.common.ui.HorizontalListView types = view(events, "hlistview");
		SqEventsListFragment list = (SqEventsListFragment) events.findFragment(R.id.frg_wxlist);
		// With the events already in the table, the list holds five rows for this account.
		waitFor(() -> types.getAdapter() != null && list.headerAdapter.getCount() == 5);
		assertEquals(2, types.getAdapter().getCount()); // 精选好货 only for businesses
		assertEquals("社区健步走", list.headerAdapter.getItemMap(0).get("标题"));

		// Each row view is built from the adapter and clicked. Plain rows, including 509, start
		// the event page with itemId, 14 starts the coupon events screen, and 30 starts the
		// product route registered just before.
		list.headerAdapter.getView(0, null, list.refreshLayout).performClick();
		Intent open = shadowOf(events).getNextStartedActivity();
		assertEquals(SqWisqEventInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("501", open.getStringExtra("itemId"));
		list.headerAdapter.getView(2, null, list.refreshLayout).performClick();
		assertEquals("509", shadowOf(events).getNextStartedActivity().getStringExtra("itemId"));
		list.headerAdapter.getView(3, null, list.refreshLayout).performClick(); // 消息类别 14: its coupons
		assertEquals(com.lorrazo.sq_coupon.CouponEventsActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
		AppUrlManager.registerActParser("sq_productinfo", CtActivity.class.getName());
		list.headerAdapter.getView(4, null, list.refreshLayout).performClick(); // 30: a product
		assertEquals("5130", shadowOf(events).getNextStartedActivity().getStringExtra("itemId"));
	}

	@Test
	public void aShortPageEndsPagingAndAFullOneDoesNot() {
		// A bare loader is fed a data map directly. A page of 24 rows keeps all 24 and ends
		// paging, while 25 rows keeps it open.
		EventsPageFragment loader = new EventsPageFragment();
		loader.pageSize = 0;
		loader.dataMap = new HashMap<String, Object>();
		loader.dataMap.put("itemList_WmList", rows(24));
		loader.afterLoadData();
		assertEquals(24, loader.getItems().size());
		assertFalse(loader.hasMore());

		// hasMore is set back to true first, so the second check does not depend on whether
		// afterLoadData can turn paging back on.
		loader.hasMore = true;
		loader.dataMap.put("itemList_WmList", rows(25));
		loader.afterLoadData();
		assertTrue(loader.hasMore());
	}

	/**
	 * Builds n rows whose only field is ID, from "0" to n-1.
	 */
	private static List<Map<String, Object>> rows(int n) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < n; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("ID", String.valueOf(i));
			list.add(m);
		}
		return list;
	}
}
