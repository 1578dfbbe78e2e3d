/*
 * Logs in and opens the chat list and the work screen by app URL, and checks the chat details
 * screen and the role-based tabs of the work screen. The work test switches accounts in a fixed
 * order. It logs out, logs in the staff account, picks community 1 and waits for the grid role,
 * and only then opens the work screen. The resident's work screen has no tabs, while the staff
 * account's has three. findList pulls the first ListView out of a fragment container or pager.
 */
package com.lorrazo.sq_message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.StandInTest;

/** The messages screens from the me tab's entries, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends StandInTest {

	/**
	 * Fills the login form with the shared password, taps login and waits until UserApp reports
	 * the session.
	 */
	private void login(String user) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void aChatOfMyMessagesShowsItsTitleAndMembers() throws Exception {
		login("13800000001");
		Activity chats = open(host, "act://com.lorrazo.sq_message.chats.MyChatsActivity/?checkLogin=4");
		final ListView list = (ListView) chats.findViewById(R.id.lv_chats);
		// The first account has exactly one chat.
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Clicks a freshly built row view for position 0, and started(chats) then runs the
		// activity that click launched.
		list.getAdapter().getView(0, null, list).performClick();
		final Activity chat = started(chats);
		assertEquals("com.lorrazo.sq_message.chats.ChatsInfoActivity", chat.getClass().getName());
		waitFor(() -> "欢迎使用".equals(((TextView) chat.findViewById(R.id.middle_title)).getText().toString()));
		final GridView members = (GridView) chat.findViewById(R.id.chat_member_grid);
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
		// Member items are maps, and position 1, the second member, is read through its 成员名称 key.
		assertEquals("李四", ((Map<?, ?>) members.getAdapter().getItem(1)).get("成员名称"));
		// The group member panel stays hidden for this chat.
		assertEquals(android.view.View.GONE, chat.findViewById(R.id.group_member_panel).getVisibility());
	}

	@Test
	public void myWorkHasNoPageForAResidentAndTheStaffRolesTabsWithTheWaitingLetters() throws Exception {
		login("13800000001");
		Activity none = open(host, "act://com.lorrazo.sq_message.myjob.MyJobActivity/?checkLogin=4");
		// A resident account gets a pager without any pages.
		assertEquals(0, ((ViewPager) none.findViewById(R.id.viewpager)).getAdapter().getCount());

		// the stand-in's staff user: secretary, property and grid of community 1, whose roles its choice loads
		UserApp.gotoUrlWithContext(host, "app://logout/");
		// Waits for the logout to take effect before the staff account logs in.
		waitFor(() -> !UserApp.getInstance().isLoggedIn());
		login("13800000004");
		com.lorrazo.sq_common.selectlist.sq.ChooseCommunityActivity choose = open(host, "act://choose_community/");
		final ListView communities = findList(choose.findViewById(com.lorrazo.sq_common.R.id.frg));
		// Waits for more than two rows past the headers, so the scan below has loaded data to
		// search.
		waitFor(() -> communities.getAdapter() != null && communities.getAdapter().getCount() > communities.getHeaderViewsCount() + 2);
		// Scans from the first data row for the community whose ID is "1"; the loop has no bound,
		// so that row must be in the list.
		int pos = communities.getHeaderViewsCount();
		while (!"1".equals(((Map<?, ?>) communities.getAdapter().getItem(pos)).get("ID"))) pos++;
		communities.performItemClick(null, pos, pos);
		waitFor(() -> dialog("选择所在小区") != null);
		dialog("选择所在小区").getListView().performItemClick(null, 0, 0); // 不选择小区
		// The choice is complete once AdminRoleManager reports the grid role.
		waitFor(() -> com.lorrazo.sq_common.util.AdminRoleManager.getInstance().isGrid());

		Activity job = open(host, "act://com.lorrazo.sq_message.myjob.MyJobActivity/?checkLogin=4");
		ViewPager pager = (ViewPager) job.findViewById(R.id.viewpager);
		// Three roles give three tabs, running from 找书记 at index 0 to 找网格 at index 2.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("找书记", pager.getAdapter().getPageTitle(0));
		assertEquals("找网格", pager.getAdapter().getPageTitle(2));
		// Takes the first ListView in the pager's view tree, the list of a page that has been
		// built.
		final ListView list = findList(pager);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// The first data row is a waiting letter, whose text sits under 内容.
		Object row = list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals("小区门禁坏了", ((Map<?, ?>) row).get("内容"));

		job.findViewById(R.id.btn_history).performClick();
		// Idling the main looper runs the work the click posted, so the history screen has been
		// started when it is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("com.lorrazo.sq_message.myjob.MyJobHistoryActivity",
				shadowOf(job).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Searches depth first, checking the view itself before its children and the children in index
	 * order; it returns the first ListView met, or null when the tree has none.
	 */
	private static ListView findList(android.view.View v) {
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
}
