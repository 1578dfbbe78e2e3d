/*
 * Drives the committee screens through app URLs and taps, checking the route each URL takes, the
 * lists filled from the server tables and the rows written back. Each test builds a screen, waits
 * on its asynchronous load, then asserts on views, toasts, dialogs, results or server rows. Where
 * a click starts a screen, the test often reads the started intent and builds that screen by hand
 * from it. Local helpers count list data rows without headers or footers, build a row view
 * straight from the adapter, resolve view ids by name and search the view tree for a list or a
 * shown text.
 */
package com.lorrazo.sq_life;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.committee.SqApplyAppointActivity;
import com.lorrazo.sq_life.committee.SqAppointDetailActivity;
import com.lorrazo.sq_life.committee.SqCommitteeDetailActivity;
import com.lorrazo.sq_life.committee.SqCommitteeInfoActivity;
import com.lorrazo.sq_life.committee.SqCommitteeListActivity;
import com.lorrazo.sq_life.committee.SqCommitteeMyAppointActivity;
import com.lorrazo.sq_life.committee.SqCommitteeMyQuestionActivity;
import com.lorrazo.sq_life.committee.SqGjAdminAppointListActivity2;
import com.lorrazo.sq_life.committee.SqGjAdminReplyAppointActivity;
import com.lorrazo.sq_life.committee.SqSendQuestionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Committee jobs from their app URLs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SqLifeCommitteeTest extends LifeTestBase {

	private static ListView list(Activity a, String id) {
		// The cast throws ClassCastException if the named view is not a ListView.
		return (ListView) view(a, id);
	}

	/** Data rows of a list (its header and footer rows left out). */
	private static int rows(ListView l) {
		// Example: one header, two data rows and one footer give a count of 4 and a result of 2.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@Test
	public void bindPhoneFlagHoldsTheUrlForALoggedInUserWithoutPhoneUntilOneIsBound() throws Exception {
		// With no user logged in yet, the phone check does not hold the URL and the list screen
		// opens.
		UserApp.gotoUrlWithContext(host, "act://committee/?checkBindPhone=1");
		Activity list = next(host);
		assertNotNull("logged out: the URL goes on", list);
		// its load ends here: the one committee's page that it opens is not taken for the login screen below
		waitFor(list::isFinishing);
		// The info page start is recorded on the host, not on the list. It is consumed here so
		// logIn's clearing of the host starts cannot hide it.
		assertEquals(SqCommitteeInfoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		logIn("13800000001");
		UserApp.gotoUrlWithContext(host, "act://committee/?checkBindPhone=1");
		// For a logged-in user without a bound phone the same URL starts nothing and shows a
		// prompt instead.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host).getNextStartedActivity());
		AlertDialog hold = dialog("提示");
		assertEquals("绑定手机", hold.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		hold.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity bind = next(host);
		CtActEnvHelper.setViewValue(bind, "et_phonenumber", "13900000001");
		tap(bind, "bt_checkcode");
		// Tapping the code button makes the server store one row in smscodes. Its CODE column is
		// the value typed into the code field next.
		waitFor(() -> server.table("smscodes").size() == 1);
		CtActEnvHelper.setViewValue(bind, "et_checkcode", String.valueOf(server.table("smscodes").get(0).get("CODE")));
		tap(bind, "bt_regist");
		waitFor(bind::isFinishing);
		assertEquals("13900000001", UserApp.getInstance().getPhoneNum());
		// Once the phone is bound, the held URL goes on and the bind screen starts the committee
		// list.
		assertEquals(SqCommitteeListActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void committeeRouteClosesForNoneGoesStraightOnForOneAndPicksFromMany() throws Exception {
		// The same route URL is tried against community 3, which has no committee, community 2,
		// which has two, and community 1, which has one. With one committee, the title decides
		// which page opens.
		chooseCommunity("3");
		SqCommitteeListActivity none = open(host, "act://committee/?checkChooseOrg=1&checkCommittee=1&title=");
		waitFor(none::isFinishing);
		assertEquals("该社区尚未开通网上居委会功能", ShadowToast.getTextOfLatestToast());

		chooseCommunity("2");
		SqCommitteeListActivity many = open(host, "act://committee/?checkChooseOrg=1&checkCommittee=1&title=");
		// With several committees the list stays open for the user to pick one.
		waitFor(() -> rows(list(many, "lv_committee")) == 2);
		assertFalse(many.isFinishing());

		chooseCommunity("1");
		// A party-service title sends the route to the party-member info page instead of the
		// committee info page.
		SqCommitteeListActivity party = open(host, "act://committee/?checkChooseOrg=1&checkCommittee=1&title=党员服务");
		waitFor(party::isFinishing);
		assertEquals(com.lorrazo.sq_life.committee.SqDanyuanInfoActivity.class.getName(), shadowOf(party).getNextStartedActivity().getComponent().getClassName());

		SqCommitteeListActivity one = open(host, "act://committee/?checkChooseOrg=1&checkCommittee=1&title=政务服务");
		waitFor(one::isFinishing);
		SqCommitteeInfoActivity info = next(one);
		// the committee id reaches the info page: its intro and its types load for committee 11
		waitFor(() -> text(info, "expandable_text").startsWith("东湖社区居委会为居民办理事务"));
		ListView types = list(info, "lv_committee");
		waitFor(() -> rows(types) == 2);
		// 政务服务 puts the built-in 行政审批 first and leaves out the 党员服务 type
		assertEquals("行政审批", ((TextView) row(types, 0).findViewById(id(info, "tv_typename"))).getText().toString());
		assertEquals("社区事务", ((TextView) row(types, 1).findViewById(id(info, "tv_typename"))).getText().toString());
	}

	private static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	private static View row(ListView l, int i) {
		// Data row i sits at adapter position headers + i. Building it from the adapter with no
		// convert view gives a row view even before the ListView has laid that row out.
		int pos = l.getHeaderViewsCount() + i;
		return l.getAdapter().getView(pos, null, l);
	}

	@Test
	public void subItemBooksAnAppointmentAndTheButtonTurnsToPending() throws Exception {
		logIn("13800000001");
		chooseCommunity("1");
		((java.util.List<Object>) server.table("appoint_types").get(0).get("sub")).add(java.util.Map.of("subid", "", "subname", ""));
		SqCommitteeListActivity one = open(host, "act://committee/?checkChooseOrg=1&checkCommittee=1&title=社区服务");
		waitFor(one::isFinishing);
		SqCommitteeInfoActivity info = next(one);
		ListView types = list(info, "lv_committee");
		waitFor(() -> rows(types) == 2);
		// the empty sub-item of the first type was dropped; its first button opens the item
		ViewGroup subs = row(types, 0).findViewById(id(info, "ll_subs"));
		assertEquals(2, subs.getChildCount());
		subs.getChildAt(0).performClick();
		SqCommitteeDetailActivity detail = next(info);
		waitFor(() -> "居委会一楼".equals(text(detail, "appoint_place")));
		TextView button = (TextView) view(detail, "btn_appoint");
		assertEquals("我要预约", button.getText().toString());

		button.performClick();
		Intent form = shadowOf(detail).getNextStartedActivity();
		assertEquals(SqApplyAppointActivity.class.getName(), form.getComponent().getClassName());
		// The form is built from the recorded intent so it gets the extras the detail screen put
		// in.
		SqApplyAppointActivity apply = Robolectric.buildActivity(SqApplyAppointActivity.class, form).setup().get();
		CtActEnvHelper.setViewValue(apply, "et_name", "");
		tap(apply, "btn_submit");
		// An empty name is refused with a toast.
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(apply, "et_name", "张三");
		CtActEnvHelper.setViewValue(apply, "et_phonenum", "13800000001");
		tap(apply, "btn_submit");
		waitFor(apply::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
		// Row index 2 of appointments is the new booking, added after the two rows already in the
		// table.
		assertEquals("501", String.valueOf(server.table("appointments").get(2).get("appoint_typeid")));

		// Handing RESULT_OK back to the detail screen makes it reload, after which the button
		// shows the pending text.
		shadowOf(detail).receiveResult(form, Activity.RESULT_OK, null);
		waitFor(() -> "预约中".equals(button.getText().toString()));
	}

	@Test
	public void myAppointmentsShowLettersAndAppointmentsOrTheirEmptyHints() throws Exception {
		logIn("13800000001");
		SqCommitteeMyAppointActivity both = open(host, "act://my_appoint/?type=0");
		// The letter list and the appointment list load separately, so the wait needs rows in
		// both.
		waitFor(() -> rows(list(both, "lv_mail")) > 0 && rows(list(both, "lv_appoint")) > 0);
		assertEquals(1, rows(list(both, "lv_mail")));
		ListView mails = list(both, "lv_mail");
		// The position passed includes the header offset, matching the position a ListView reports
		// for a click on data row 0.
		mails.performItemClick(row(mails, 0), mails.getHeaderViewsCount(), 0);
		Activity letter = started(both);
		waitFor(() -> "楼道灯坏了".equals(text(letter, "tv_title")));
		assertEquals(2, rows(list(both, "lv_appoint")));
		// tab2 switches to the appointment list.
		tap(both, "tab2");
		assertEquals(View.VISIBLE, view(both, "lv_appoint").getVisibility());
		ListView appoints = list(both, "lv_appoint");
		assertEquals("预约中", ((TextView) row(appoints, 0).findViewById(id(both, "state"))).getText().toString());
		assertEquals("已完结", ((TextView) row(appoints, 1).findViewById(id(both, "state"))).getText().toString());

		appoints.performItemClick(row(appoints, 0), appoints.getHeaderViewsCount(), 0);
		Intent i = shadowOf(both).getNextStartedActivity();
		assertEquals(SqAppointDetailActivity.class.getName(), i.getComponent().getClassName());
		// The appointment id travels as a String extra.
		assertEquals("601", i.getStringExtra("appointid"));

		logIn("13800000002");
		SqCommitteeMyAppointActivity none = open(host, "act://my_appoint/?type=2");
		assertEquals("我的预约", text(none, "middle_title"));
		// type=2 sets the appointment title and hides the tab bar.
		assertEquals(View.GONE, view(none, "layout_tab").getVisibility());
		// hasText counts only shown TextViews, so the empty hint must actually be visible, not
		// merely present in the layout.
		waitFor(() -> rows(list(none, "lv_appoint")) == 0 && hasText(none, "暂无预约信息"));
	}

	@Test
	public void myAppointmentsOpenedWithoutATypeShowBothTabs() throws Exception {
		logIn("13800000001");
		SqCommitteeMyAppointActivity both = open(host, "act://my_appoint/");
		// With no type parameter the tab bar stays visible and the letter list loads too.
		assertEquals(View.VISIBLE, view(both, "layout_tab").getVisibility());
		waitFor(() -> rows(list(both, "lv_mail")) == 1);
	}

	private static ListView findList(View v) {
		// Depth-first search that returns the first ListView met, or null when the tree holds
		// none.
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	private static boolean hasText(Activity a, String s) {
		return findText(a.getWindow().getDecorView(), s);
	}

	private static boolean findText(View v, String s) {
		// isShown is false if this view or any ancestor is not visible, so hidden hints do not
		// count.
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString()) && v.isShown()) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (findText(((ViewGroup) v).getChildAt(i), s)) return true;
		return false;
	}

	@Test
	public void appointmentDetailOffersCancelToItsResidentWhilePending() throws Exception {
		logIn("13800000001");
		// The id is put as an int here and as a String for the second screen below; both screens
		// load their appointment.
		Intent i = new Intent(host, SqAppointDetailActivity.class).putExtra("appointid", 601);
		SqAppointDetailActivity pending = Robolectric.buildActivity(SqAppointDetailActivity.class, i).setup().get();
		waitFor(() -> "预约中".equals(text(pending, "tv_state")));
		assertEquals(View.VISIBLE, view(pending, "btn_cancel").getVisibility());
		assertEquals(View.GONE, view(pending, "btn_reply").getVisibility());

		SqAppointDetailActivity done = Robolectric.buildActivity(SqAppointDetailActivity.class,
				new Intent(host, SqAppointDetailActivity.class).putExtra("appointid", "602")).setup().get();
		waitFor(() -> "已完结".equals(text(done, "tv_state")));
		assertEquals(View.GONE, view(done, "btn_cancel").getVisibility());

		tap(pending, "btn_cancel");
		// The cancel button asks for confirmation first; confirming closes the screen with
		// RESULT_OK.
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(pending::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pending).getResultCode());
		// The first appointments row gets state "2" after the cancel.
		assertEquals("2", server.table("appointments").get(0).get("state"));
	}

	@Test
	public void sentQuestionShowsInMyQuestions() throws Exception {
		logIn("13800000001");
		// The routed intent is built through a kept controller, so the screen can be paused and
		// resumed later in the test.
		UserApp.gotoUrlWithContext(host, "act://my_question/?committeeid=11");
		shadowOf(Looper.getMainLooper()).idle();
		Intent route = shadowOf(host).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<SqCommitteeMyQuestionActivity> mineCtl =
				Robolectric.buildActivity(SqCommitteeMyQuestionActivity.class, route).setup();
		SqCommitteeMyQuestionActivity mine = mineCtl.get();
		waitFor(() -> rows(list(mine, "lv_question")) == 1);
		ListView qs = list(mine, "lv_question");
		qs.performItemClick(row(qs, 0), qs.getHeaderViewsCount(), 0);
		Activity question = next(mine);
		waitFor(() -> "增设健身器材".equals(text(question, "tv_title")));
		tap(mine, "btn_send_question");
		SqSendQuestionActivity send = next(mine);
		tap(send, "btn_send");
		// Sending with an empty title is refused with a toast.
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		CtActEnvHelper.setViewValue(send, "et_title", "修缮车棚");
		CtActEnvHelper.setViewValue(send, "et_content", "车棚漏雨");
		tap(send, "btn_send");
		waitFor(send::isFinishing);
		assertEquals("发送成功!", ShadowToast.getTextOfLatestToast());

		// back on the list: it shows the question sent
		mineCtl.pause().resume();
		waitFor(() -> rows(list(mine, "lv_question")) == 2);
	}

	@Test
	public void staffAppointmentListHasTwoTabsAndTheReplyNeedsText() throws Exception {
		logIn("13800000001");
		// a committee admin is taken from the committee route to its appointments
		UserApp.getInstance().setCityInfo("IS_COMMITTEE", true);
		SqCommitteeListActivity route = open(host, "act://committee/?checkChooseOrg=1&checkCommittee=1&title=");
		Intent[] toList = new Intent[1];
		// The array carries the intent out of the lambda. Each getNextStartedActivity call removes
		// what it returns, so the wait keeps the first intent found instead of polling it away.
		waitFor(() -> toList[0] != null || (toList[0] = shadowOf(route).getNextStartedActivity()) != null);
		SqGjAdminAppointListActivity2 staff = (SqGjAdminAppointListActivity2) start(toList[0]);
		android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) view(staff, "tabs");
		assertEquals(2, tabs.getTabCount());
		assertEquals("预约中", tabs.getTabAt(0).getText().toString());
		assertEquals("已完结", tabs.getTabAt(1).getText().toString());
		// The pending tab's page loads asynchronously, so the wait is on a row text being shown.
		waitFor(() -> hasText(staff, "困难补助"));
		// The first ListView inside the pager is taken as the pending tab's list.
		ListView pending = findList(view(staff, "viewpager"));
		pending.performItemClick(row(pending, 0), pending.getHeaderViewsCount(), 0);
		assertEquals("601", shadowOf(staff).getNextStartedActivity().getStringExtra("appointid"));

		SqGjAdminReplyAppointActivity reply = open(host, "act://reply_appoint/?appointid=601");
		tap(reply, "btn_send");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// An empty reply shows a toast and leaves the screen open.
		assertFalse(reply.isFinishing());
		CtActEnvHelper.setViewValue(reply, "et_content", "请带身份证前来");
		tap(reply, "btn_send");
		waitFor(reply::isFinishing);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
	}
}
