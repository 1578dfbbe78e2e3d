/*
 * Covers the board posting form, which keeps its title and pictures in the fabubanjiquaninfo
 * shared preferences between openings. The form clears them on a post or a confirmed close, and it
 * can post a shared link as a card. The file also drives the board list into a post, the reply
 * fragment with its URL event swapped for a recorder, and a chat screen's send. Pictures come from
 * temp files fed back as picker results.
 */
package com.lorrazo.weixun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_daren.MediaTestSupport;
import com.lorrazo.weixun.photo.PhotoPicker;
import com.lorrazo.weixun.wxbbs.msgs.WxBbsMsgListFragment;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Posting to a board (form kept and restored, a picture removed, the form cleared on close), the board list, a post and a reply. */
@RunWith(RobolectricTestRunner.class)
public class WeixunTest extends MediaTestSupport {

	/**
	 * Finds a view by its command tag anywhere in the activity's decor view; the poll on the post
	 * screen treats a null result as not loaded yet.
	 */
	private static View tagged(Activity a, String tag) {
		return CtActEnvHelper.findViewByTag(a.getWindow().getDecorView(), tag);
	}

	@Test
	public void boardPostNeedsTextIsStoredItsFormIsRestoredAndALinkIsPostedAsACard() throws Exception {
		logIn("13800000001");
		Activity pub = open(host, "act://wxpub/?bbsType=1");
		tagged(pub, "cmd://dopub/").performClick();
		assertEquals("内容不可以为空", ShadowToast.getTextOfLatestToast());

		((EditText) view(pub, "txtTitle")).setText("周末活动");
		File file = File.createTempFile("pic", ".jpg");
		Uri pic = Uri.parse(file.getAbsolutePath());
		tagged(pub, "cmd://click_photo/?no=1").performClick();
		// The picker started by slot 1 is answered with the temp file's Uri; the form is saved at
		// once, so the title and pic0 are in the preferences before any post.
		shadowOf(pub).receiveResult(shadowOf(pub).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pic));
		assertEquals("周末活动", pub.getSharedPreferences("fabubanjiquaninfo", Context.MODE_PRIVATE).getString("txtTitle", null));
		assertEquals(pic.toString(), pub.getSharedPreferences("fabubanjiquaninfo", Context.MODE_PRIVATE).getString("pic0", null));

		Activity again = open(host, "act://wxpub/?bbsType=1");
		assertEquals("周末活动", ((EditText) view(again, "txtTitle")).getText().toString());
		// The picture counter shows the slots left: 9 with no picture, 8 after one restored
		// picture.
		assertEquals("8", ((TextView) view(again, "tupian_sum")).getText().toString());
		((EditText) view(again, "txtContent")).setText("一起去公园");
		tagged(again, "cmd://dopub/").performClick();
		waitFor(() -> again.isFinishing());
		// Exactly one wxposts row carries the content with type 1, the bbsType of the route, and
		// the kept title is cleared after posting.
		assertEquals(1, server.table("wxposts").stream().filter(r -> "一起去公园".equals(r.get("content")) && "1".equals(r.get("type"))).count());
		assertNull(again.getSharedPreferences("fabubanjiquaninfo", Context.MODE_PRIVATE).getString("txtTitle", null));

		// A route with clicklink, stitle and scontent shows the share card instead of the picture
		// area. The post gets publishType 15, a title of stitle, a newline and scontent, and the
		// link.
		Activity link = open(host, "act://wxpub/?clicklink=" + Uri.encode("http://127.0.0.1/aManVideo.nx?videoId=vod-5001") + "&stitle=社区广场舞&scontent=周末晚上");
		assertEquals(View.VISIBLE, view(link, "share").getVisibility());
		assertEquals(View.GONE, view(link, "pic_tl").getVisibility());
		((EditText) view(link, "txtContent")).setText("推荐一下");
		tagged(link, "cmd://dopub/").performClick();
		waitFor(() -> link.isFinishing());
		assertEquals(1, server.table("wxposts").stream().filter(r -> "15".equals(String.valueOf(r.get("publishType")))
				&& "社区广场舞\n周末晚上".equals(r.get("title")) && String.valueOf(r.get("shareLink")).endsWith("videoId=vod-5001")).count());
	}

	@Test
	public void aRestoredPictureOpensTheViewerAndTheAddSlotThePicker() throws Exception {
		logIn("13800000001");
		Activity pub = open(host, "act://wxpub/?bbsType=1");
		((EditText) view(pub, "txtTitle")).setText("周末活动");
		tagged(pub, "cmd://click_photo/?no=1").performClick();
		Uri pic = Uri.parse(File.createTempFile("pic", ".jpg").getAbsolutePath());
		shadowOf(pub).receiveResult(shadowOf(pub).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pic));

		Activity again = open(host, "act://wxpub/?bbsType=1");
		tagged(again, "cmd://click_photo/?no=1").performClick();
		// A slot holding a picture opens the image viewer, while the next empty slot starts an
		// ACTION_PICK picker.
		assertEquals(new ComponentName(again, ImageActivity.class), shadowOf(again).getNextStartedActivity().getComponent());
		tagged(again, "cmd://click_photo/?no=2").performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(again).getNextStartedActivity().getAction());
		again.onBackPressed();
		dialog("关闭发布").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // clears the kept form
		waitFor(again::isFinishing);
	}

	@Test
	public void aRemovedPictureStaysGoneAndClosingClearsTheForm() throws Exception {
		logIn("13800000001");
		Activity pub = open(host, "act://wxpub/?bbsType=1");
		((EditText) view(pub, "txtTitle")).setText("周末活动");
		tagged(pub, "cmd://click_photo/?no=1").performClick();
		Uri pic = Uri.parse(File.createTempFile("pic", ".jpg").getAbsolutePath());
		shadowOf(pub).receiveResult(shadowOf(pub).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pic));
		// Long-pressing the first picture and confirming removes it, taking the counter from 8
		// back to 9. A new opening still shows 9, so the removal was saved with the form.
		CtActEnvHelper.findViewOfCtName(pub, "locate_pic1").performLongClick();
		dialog("是否删除图片").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("9", ((TextView) view(pub, "tupian_sum")).getText().toString());

		Activity again = open(host, "act://wxpub/?bbsType=1");
		assertEquals("周末活动", ((EditText) view(again, "txtTitle")).getText().toString());
		assertEquals("9", ((TextView) view(again, "tupian_sum")).getText().toString());
		again.onBackPressed();
		dialog("关闭发布").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> again.isFinishing());
		assertNull(again.getSharedPreferences("fabubanjiquaninfo", Context.MODE_PRIVATE).getString("txtTitle", null));
	}

	@Test
	public void boardListOpensAPostAndAReplyTellsTheHost() throws Exception {
		logIn("13800000001");
		CtFragmentActivity board = Robolectric.buildActivity(CtFragmentActivity.class).setup().get();
		WxBbsMsgListFragment list = new WxBbsMsgListFragment();
		board.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
		// The board type is set before the forced refresh, and the list is polled until it has one
		// post.
		list.setExtraParams("type=1");
		list.refreshData(true);
		waitFor(() -> list.headerAdapter.getCount() == 1);
		View row = list.headerAdapter.getView(0, null, list.listView);
		row.performClick();
		// Tapping the row only records a started intent on the board activity; that intent is
		// started here and polled until the return tag and the content text have loaded.
		Activity post = start(shadowOf(board).getNextStartedActivity());
		waitFor(() -> tagged(post, "cmd://return/") != null && "大家好，欢迎交流".equals(
				String.valueOf(((TextView) CtActEnvHelper.findViewByTag(post.getWindow().getDecorView(), "ct_value=${content}")).getText())));

		WxReplyFragment reply = new WxReplyFragment();
		board.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reply).commitNow();
		// A one-slot array lets the lambda record the fired URL; the swapped handler also calls
		// resetReply, which is what empties the input box.
		final String[] fired = new String[1];
		// The reply target is set straight on the helper, and the stored reply row must carry it.
		reply.replyHelper.replyToId = "7001";
		reply.replyHelper.urlExecEvent = (act, v, url) -> {
			fired[0] = url;
			reply.resetReply();
			return true;
		};
		((EditText) reply.getView().findViewById(R.id.et_reply)).setText("赞同");
		reply.getView().findViewById(R.id.btn_reply_send).performClick();
		waitFor(() -> fired[0] != null);
		assertEquals("cmd://doReplyMsgPubbed/", fired[0]);
		assertEquals("", ((EditText) reply.getView().findViewById(R.id.et_reply)).getText().toString());
		assertEquals(1, server.table("wxreplies").stream().filter(r -> "7001".equals(r.get("replyToId")) && "赞同".equals(r.get("content"))).count());
	}

	@Test
	public void aChatShowsItsMessagesAndATextSentToIt() throws Exception {
		logIn("13800000001");
		// The chat route passes a title, chatId 601 and an empty groupId; the title shows in the
		// header and one message loads.
		com.lorrazo.weixun.chat.ChatMsgsActivity chat = open(host, "act://showChatMsgs/?title=阳光社区&chatId=601&groupId=");
		assertEquals("阳光社区", ((TextView) chat.findViewById(R.id.middle_title)).getText().toString());
		final android.widget.ListView msgs = (android.widget.ListView) chat.findViewById(R.id.lv_msgs);
		waitFor(() -> msgs.getCount() == 1);
		tap(chat, "btn_send");
		assertEquals("内容不可以为空", ShadowToast.getTextOfLatestToast());
		((EditText) chat.findViewById(R.id.et_msg)).setText("大家好");
		tap(chat, "btn_send");
		// A sent text is appended as a second item, a map holding the text and the logged-in
		// sender's name, and the input box is cleared.
		waitFor(() -> msgs.getCount() == 2);
		java.util.Map<?, ?> sent = (java.util.Map<?, ?>) msgs.getItemAtPosition(1);
		assertEquals("大家好", sent.get("内容"));
		assertEquals("张三", sent.get("发送人"));
		assertEquals("", ((EditText) chat.findViewById(R.id.et_msg)).getText().toString());
	}
}
