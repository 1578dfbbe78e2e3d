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

import java.util.HashMap;
import java.util.Map;

import server.StandInTest;

/** The messages screens from the me tab's entries, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends StandInTest {

	private void login() throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		login.findViewById(com.lorrazo.wisq_account.R.id.btn_login).performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void aChatOfMyMessagesShowsItsTitleAndMembers() throws Exception {
		login();
		Activity chats = open(host, "act://com.lorrazo.sq_message.chats.MyChatsActivity/?checkLogin=4");
		final ListView list = (ListView) chats.findViewById(R.id.lv_chats);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		final Activity chat = started(chats);
		assertEquals("com.lorrazo.sq_message.chats.ChatsInfoActivity", chat.getClass().getName());
		waitFor(() -> "欢迎使用".equals(((TextView) chat.findViewById(R.id.middle_title)).getText().toString()));
		final GridView members = (GridView) chat.findViewById(R.id.chat_member_grid);
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
		assertEquals("李四", ((Map<?, ?>) members.getAdapter().getItem(1)).get("成员名称"));
		assertEquals(android.view.View.GONE, chat.findViewById(R.id.group_member_panel).getVisibility());
	}

	@Test
	public void mySecretaryWorkListsWaitingLettersAndOpensTheHandledOnes() throws Exception {
		Map<String, Object> letter = new HashMap<String, Object>();
		letter.put("ID", "71");
		letter.put("TYPE", "1");
		letter.put("PID", "0");
		letter.put("警情状态", "0");
		letter.put("内容", "楼道灯不亮");
		server.table("letters").add(letter);
		login();
		UserApp.getInstance().setCityInfo("IS_SECRETARY", true);
		Activity job = open(host, "act://com.lorrazo.sq_message.myjob.MyJobActivity/?checkLogin=4");
		assertEquals(1, ((ViewPager) job.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals("找书记", ((ViewPager) job.findViewById(R.id.viewpager)).getAdapter().getPageTitle(0));
		final ListView list = findList(job.findViewById(R.id.viewpager));
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		Object row = list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals("楼道灯不亮", ((Map<?, ?>) row).get("内容"));

		job.findViewById(R.id.btn_history).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("com.lorrazo.sq_message.myjob.MyJobHistoryActivity",
				shadowOf(job).getNextStartedActivity().getComponent().getClassName());
	}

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
