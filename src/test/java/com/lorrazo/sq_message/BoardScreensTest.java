/*
 * A single Robolectric test that logs in through the login form, then drives the board and the
 * group board using the posts held in the test server's tables. It opens the board's action popup,
 * publishes from group 501, and then replies on the board. The checks cover popup dismissal, the
 * publish Intent's resId, the saved post and reply rows, the cleared reply box and the board
 * reloading to two posts.
 */
package com.lorrazo.sq_message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_message.bbs.WxBbsMsgListActivity;
import com.lorrazo.sq_message.contacts.group.OrgWxBbsMsgListActivity;
import com.lorrazo.weixun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInTest;

/** The board and the group board: their posts from the server stand-in, the action popup, publishing from the group and a reply reloading the board. */
@RunWith(RobolectricTestRunner.class)
public class BoardScreensTest extends StandInTest {

	@Test
	public void boardsListPostsAndAReplyAfterAPublishReloadsTheBoard() throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		// Submitting the login form sets the app's logged-in state, which later requests need.
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());

		WxBbsMsgListActivity board = open(host, "act://com.lorrazo.sq_message.bbs.WxBbsMsgListActivity/");
		waitFor(() -> board.msgListFragment.headerAdapter.getCount() == 1);
		tap(board, "btn_wxhandle");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
		assertFalse(popup.isShowing());

		OrgWxBbsMsgListActivity group = open(host, "act://com.lorrazo.sq_message.contacts.group.OrgWxBbsMsgListActivity/?resId=501&bbstype=1");
		waitFor(() -> group.msgListFragment.headerAdapter.getCount() == 1);
		tap(group, "btn_pub");
		Intent pubIntent = shadowOf(group).getNextStartedActivity();
		// The publish Intent carries the group's resId, 501.
		assertEquals("501", pubIntent.getStringExtra("resId"));
		Activity pub = start(pubIntent);
		((EditText) view(pub, "txtContent")).setText("小组聚会");
		CtActEnvHelper.findViewByTag(pub.getWindow().getDecorView(), "cmd://dopub/").performClick();
		waitFor(() -> pub.isFinishing());
		// Exactly one saved post has this content and resId 501.
		assertEquals(1, server.table("wxposts").stream().filter(r -> "小组聚会".equals(r.get("content")) && "501".equals(String.valueOf(r.get("resId")))).count());

		View replyBox = board.replyFragment.getView();
		((EditText) replyBox.findViewById(R.id.et_reply)).setText("赞同");
		replyBox.findViewById(R.id.btn_reply_send).performClick();
		// Sending the reply reloads the board to two posts, and the reply box is emptied
		// afterwards.
		waitFor(() -> board.msgListFragment.headerAdapter.getCount() == 2);
		assertEquals("", ((EditText) replyBox.findViewById(R.id.et_reply)).getText().toString());
		assertEquals(1, server.table("wxreplies").stream().filter(r -> "赞同".equals(r.get("content"))).count());
	}
}
