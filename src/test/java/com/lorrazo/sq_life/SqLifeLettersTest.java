/*
 * Checks the letter forms that post text with pictures, and the letter detail screen with its
 * joined replies, pictures, recording and ratings. Tests fill form fields, feed picture results,
 * tap buttons, then read back both the views and the server tables. Pictures are small temporary
 * files whose paths go in as a picker result, and server rows are found by filtering a table on
 * one column. Detail screens are opened by URL, and their buttons' visibility is checked against
 * the user's role flag and the letter's state.
 */
package com.lorrazo.sq_life;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.grid.SqGjApplyGridActivity;
import com.lorrazo.sq_life.mailbox.SqCommentActivity;
import com.lorrazo.sq_life.mailbox.SqGjAssignListActivity;
import com.lorrazo.sq_life.mailbox.SqMailboxInfoActivity;
import com.lorrazo.sq_life.mailbox.SqReplyMailboxActivity;
import com.lorrazo.sq_life.property.SqGjApplyPropertyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Letter forms with pictures and the letter detail with its joined replies, pictures and ratings. */
@RunWith(RobolectricTestRunner.class)
public class SqLifeLettersTest extends LifeTestBase {

	private static String picture(String name) throws Exception {
		// Writes three bytes to a new temporary .jpg and returns its path. The content is not an
		// image, only a file to upload.
		File f = File.createTempFile(name, ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[]{1, 2, 3});
		}
		return f.getAbsolutePath();
	}

	private List<Map<String, Object>> rows(String table, String col, Object value) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : server.table(table))
			if (String.valueOf(value).equals(String.valueOf(r.get(col)))) out.add(r);
		return out;
	}

	@Test
	public void propertyLetterPostsOnceAfterAllItsPicturesAndTheGridFormTakesItsExtras() throws Exception {
		logIn("13800000001");
		SqGjApplyPropertyActivity form = open(host, "act://send_property/?wuyeid=301");
		assertEquals("报事报修", text(form, "middle_title"));
		CtActEnvHelper.setViewValue(form, "et_name", "张三");
		CtActEnvHelper.setViewValue(form, "et_phonenum", "13800000001");
		CtActEnvHelper.setViewValue(form, "et_content", "水管漏水");
		CtActEnvHelper.setViewValue(form, "et_address", "东湖路1号");
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(picture("pica"));
		picked.add(picture("picb"));
		// Hands both picture paths to the form as if they had come back from picking.
		form.onActivityResult(10003, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
		tap(form, "btn_send");
		waitFor(form::isFinishing);
		assertEquals("发送成功!", ShadowToast.getTextOfLatestToast());
		settle();
		List<Map<String, Object>> sent = rows("letters", "内容", "水管漏水");
		// Exactly one matching letter row, and two attachments sharing its ATTSESSIONID, show that
		// the letter posted once with both pictures tied to it.
		assertEquals(1, sent.size());
		assertEquals("301", sent.get(0).get("wuyeId"));
		assertEquals(2, rows("attachments", "ATTSESSIONID", sent.get(0).get("ATTSESSIONID")).size());

		// The grid form takes its title and WGID from the intent extras, and WGID ends up in the
		// stored row.
		SqGjApplyGridActivity grid = (SqGjApplyGridActivity) start(new Intent(host, SqGjApplyGridActivity.class)
				.putExtra("title", "网格求助").putExtra("WGID", "88"));
		assertEquals("网格求助", text(grid, "middle_title"));
		CtActEnvHelper.setViewValue(grid, "et_name", "张三");
		CtActEnvHelper.setViewValue(grid, "et_phonenum", "13800000001");
		CtActEnvHelper.setViewValue(grid, "et_content", "楼道堆物");
		CtActEnvHelper.setViewValue(grid, "et_address", "东湖路1号");
		tap(grid, "btn_send");
		waitFor(grid::isFinishing);
		assertEquals("88", rows("gridletters", "内容", "楼道堆物").get(0).get("WGID"));
	}

	private static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	private static int count(View list) {
		android.widget.AdapterView<?> l = (android.widget.AdapterView<?>) list;
		// A list with no adapter yet counts as 0, so the helper can be polled before the load.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	@Test
	public void handlerRepliesThenMarksTheLetterHandledAndTheReportNeedsAnIdCard() throws Exception {
		logIn("13800000002");
		// The secretary flag is what makes the handler buttons appear.
		UserApp.getInstance().setCityInfo("IS_SECRETARY", true);
		SqMailboxInfoActivity info = open(host, "act://mailbox_info/?itemId=1401&mailboxType=1");
		waitFor(() -> "处理中".equals(((TextView) view(info, "alarm_status")).getText().toString()));
		// the letter's picture and recording come joined to it
		assertEquals(View.VISIBLE, view(info, "gv_pic").getVisibility());
		assertEquals(1, count(view(info, "gv_pic")));
		assertEquals(View.VISIBLE, view(info, "record").getVisibility());
		for (String b : new String[]{"btn_reply", "btn_assign", "btn_shangbao", "btn_changeStatus"})
			assertEquals(b, View.VISIBLE, view(info, b).getVisibility());
		assertEquals(View.GONE, view(info, "btn_comment").getVisibility());

		tap(info, "btn_changeStatus");
		// Changing the status before any reply only shows a notice in the status dialog.
		assertEquals("请回复意见后再修改状态", String.valueOf(shadowOf(dialog("修改状态")).getMessage()));
		dialog("修改状态").dismiss();

		tap(info, "btn_assign");
		assertEquals(SqGjAssignListActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		tap(info, "btn_shangbao");
		Dialog report = ShadowDialog.getLatestDialog();
		// Pressing OK on the report dialog without an ID card leaves the dialog showing.
		report.findViewById(id(info, "btn_ok")).performClick();
		assertTrue(report.isShowing());
		report.dismiss();

		tap(info, "btn_reply");
		Intent toReply = shadowOf(info).getNextStartedActivity();
		SqReplyMailboxActivity reply = (SqReplyMailboxActivity) start(toReply);
		assertEquals("1401", reply.getIntent().getStringExtra("PID"));
		CtActEnvHelper.setViewValue(reply, "et_content", "已联系维修");
		tap(reply, "btn_send");
		waitFor(reply::isFinishing);
		assertEquals("回复成功!", ShadowToast.getTextOfLatestToast());
		// Passes the reply screen's result code back so the detail screen reloads its replies.
		shadowOf(info).receiveResult(toReply, shadowOf(reply).getResultCode(), null);
		waitFor(() -> count(view(info, "lv_reply")) == 1);

		tap(info, "btn_changeStatus");
		dialog("修改状态").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "已处理".equals(((TextView) view(info, "alarm_status")).getText().toString()));
		// The letter's status column becomes "2" in the server table, and the reply button is then
		// hidden.
		assertEquals("2", rows("letters", "ID", "1401").get(0).get("警情状态"));
		assertEquals(View.GONE, view(info, "btn_reply").getVisibility());
	}

	@Test
	public void aLetterRowShowsItsContentTimeAndStatusSideBySide() throws Exception {
		logIn("13800000001");
		Activity box = open(host, "act://mailbox/?mailboxType=1");
		// the first tab lists the waiting letters (none), the second those in hand
		waitFor(() -> view(box, "msg_item_title") != null && "东湖路路灯不亮".equals(((TextView) view(box, "msg_item_title")).getText().toString()));
		// Two levels up from the title view is the row that also holds the time and status views.
		View row = (View) view(box, "msg_item_title").getParent().getParent();
		TextView time = row.findViewById(id(box, "msg_item_time")), status = row.findViewById(id(box, "msg_item_status"));
		assertEquals("2026年12月02日 08:30:00", time.getText().toString());
		assertEquals("处理中", status.getText().toString());
		// The title and time are both wider than the status, which means the three sit side by
		// side rather than stacked.
		assertTrue(view(box, "msg_item_title").getWidth() > status.getWidth() && time.getWidth() > status.getWidth());
	}

	@Test
	public void theWriterRatesAHandledLetterOnce() throws Exception {
		logIn("13800000001");
		SqMailboxInfoActivity rated = open(host, "act://mailbox_info/?itemId=1404&mailboxType=1");
		// An already rated letter shows its single rating, with the rate and reply buttons hidden.
		waitFor(() -> count(view(rated, "lv_comment")) == 1);
		assertEquals(View.GONE, view(rated, "btn_comment").getVisibility());
		assertEquals(View.GONE, view(rated, "btn_reply").getVisibility());

		SqMailboxInfoActivity notYet = open(host, "act://mailbox_info/?itemId=1406&mailboxType=1");
		waitFor(() -> view(notYet, "btn_comment").getVisibility() == View.VISIBLE);
		tap(notYet, "btn_comment");
		Intent rate = shadowOf(notYet).getNextStartedActivity();
		assertEquals(SqCommentActivity.class.getName(), rate.getComponent().getClassName());
		// The rating screen gets the id of the reply being rated as a String extra.
		assertEquals("1002", rate.getStringExtra("replyId"));
	}

	@Test
	public void aLetterOpenedByItsIdAloneTakesItsTypeFromItsCategory() throws Exception {
		logIn("13800000001");
		// Without mailboxType in the URL, the rate button still appears once the letter loads.
		SqMailboxInfoActivity info = open(host, "act://mailbox_info/?itemId=1406");
		waitFor(() -> view(info, "btn_comment").getVisibility() == View.VISIBLE);
	}
}
