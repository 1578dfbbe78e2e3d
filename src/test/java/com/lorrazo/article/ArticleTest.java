/*
 * Exercises the article screens end to end against the shared test server and host from
 * MediaTestSupport. The tests read and act on an article, publish with ordered checks and uploads,
 * place pictures after a cancelled replace, edit an existing article, and reopen a saved draft.
 * Private fields of the publish and modify activities are read or set through reflection to reach
 * states that would otherwise need a picker. Most steps click a view, then waitFor the
 * asynchronous server answer to show in the UI or in a server table.
 */
package com.lorrazo.article;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_daren.MediaTestSupport;
import com.lorrazo.sq_events.publish.BPublishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reading an article (steps, HTML, follow, collect, vote, author page, delete rule and delete) and composing one (checks, uploads, drafts). */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends MediaTestSupport {

	/**
	 * Text of the TextView that view finds by its id name.
	 */
	private static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	@Test
	public void articleShowsStepsTakesFollowCollectVoteAndOnlyItsOwnerDeletes() throws Exception {
		logIn("13800000001");
		Activity a = open(host, "act://articleDetail/?Id=5002");
		waitFor(() -> "垃圾分类小妙招".equals(text(a, "tv_title")));
		ListView steps = (ListView) view(a, "contentlist");
		// Article 5002 has two steps, and the list's header rows are not counted.
		assertEquals(2, steps.getAdapter().getCount() - steps.getHeaderViewsCount());
		// The logged-in user does not own 5002, so delete stays hidden.
		assertEquals(View.GONE, view(a, "btn_delete").getVisibility());
		Button follow = (Button) view(a, "btn_attent");
		waitFor(() -> "+关注".equals(follow.getText().toString()));
		settle(); // the follow state's own load (711169) answers first, so it can't undo the click's label
		follow.performClick();
		waitFor(() -> "已关注".equals(follow.getText().toString()));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		// A fresh screen on the same article loads the followed state back from the server, so the
		// follow was stored and not just relabelled.
		Activity reopened = open(host, "act://articleDetail/?Id=5002");
		waitFor(() -> "已关注".equals(((Button) view(reopened, "btn_attent")).getText().toString()));

		view(a, "iv_hit").performClick();
		// After collecting, the collect icon's tag switches to the uncollect command.
		waitFor(() -> "cmd://wx_hit_uncollect/".equals(view(a, "iv_hit").getTag()));
		view(a, "iv_vote").performClick();
		waitFor(() -> "6票".equals(text(a, "tv_vote")));
		// The author link starts the author's page with the author's id, 1002, as darenId.
		CtActEnvHelper.findViewByTag(a.getWindow().getDecorView(), "cmd://daren_pager/").performClick();
		Intent author = shadowOf(a).getNextStartedActivity();
		assertEquals("1002", author.getStringExtra("darenId"));
		Button pageFollow = (Button) view(start(author), "btn_attent");
		waitFor(() -> "已关注".equals(pageFollow.getText().toString()));
		pageFollow.performClick(); // unfollowed on the author's page
		waitFor(() -> "+关注".equals(pageFollow.getText().toString()));
		((DarenArticleDetailActivity) a).refresh(); // back on the article: its onResume
		// Reloading the article picks up the unfollow made on the author's page.
		waitFor(() -> "+关注".equals(follow.getText().toString()));

		// Article 5005 belongs to the logged-in user, so delete is offered; confirming it finishes
		// the screen and removes its daren_works row.
		Activity own = open(host, "act://articleDetail/?Id=5005");
		waitFor(() -> "旧衣改造".equals(text(own, "tv_title")));
		assertEquals(View.VISIBLE, view(own, "btn_delete").getVisibility());
		tap(own, "btn_delete");
		dialog("删除提醒").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> own.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(server.table("daren_works").stream().anyMatch(r -> "5005".equals(r.get("ID"))));
		// Article 5003 has HTML content, shown in its own layout, and is not the user's, so delete
		// stays hidden.
		Activity html = open(host, "act://articleDetail/?Id=5003");
		waitFor(() -> view(html, "layout_html_content").getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(html, "btn_delete").getVisibility());
	}

	@Test
	public void publishChecksInOrderThenCreatesOnlyAfterEveryUpload() throws Exception {
		logIn("13800000001");
		DarenPublishArticleActivity p = open(host, "act://publsh_daren_article/");
		// Baseline count, so uploads are measured as growth of the attachments table.
		int attachments = server.table("attachments").size();
		View publish = CtActEnvHelper.findViewByTag(p.getWindow().getDecorView(), "cmd://publish/");
		// Each click stops at the first unmet check, in this order: cover, title, category, then a
		// picture in the content steps.
		publish.performClick();
		assertEquals("请设置封面", ShadowToast.getTextOfLatestToast());
		File cover = File.createTempFile("cover", ".jpg");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			out.write(new byte[]{1, 2, 3});
		}
		// Sets the cover state directly, as the image picker would.
		p.imagePicked = true;
		p.coverPath = cover.getAbsolutePath();
		publish.performClick();
		assertEquals("标题不可以为空", ShadowToast.getTextOfLatestToast());
		((TextView) view(p, "tv_title")).setText("新文章");
		publish.performClick();
		assertEquals("分类不可以为空", ShadowToast.getTextOfLatestToast());
		// sortId is private, so reflection sets the category.
		Field sort = DarenPublishArticleActivity.class.getDeclaredField("sortId");
		sort.setAccessible(true);
		sort.set(p, "1");
		// Request code 10007 returns text content, which adds a text step with no picture; that
		// step trips the picture check.
		p.onActivityResult(10007, Activity.RESULT_OK, new Intent().putExtra("content", "一段文字"));
		publish.performClick();
		assertEquals("请在内容项中添加图片", ShadowToast.getTextOfLatestToast());

		// Emptying the steps leaves only the cover, so the next click publishes.
		Field items = DarenPublishArticleActivity.class.getDeclaredField("dataList");
		items.setAccessible(true);
		((List<?>) items.get(p)).clear();
		publish.performClick();
		waitFor(() -> "创建成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(p.isFinishing());
		// Only the cover was uploaded, giving one new attachment and one new daren_works row with
		// TYPE 2, state 0 and category 1.
		assertEquals(attachments + 1, server.table("attachments").size());
		assertEquals(1, server.table("daren_works").stream().filter(r -> "2".equals(r.get("TYPE")) && "0".equals(r.get("state"))
				&& "1".equals(r.get("typeId"))).count());

		// With picture steps the article is created once the cover and every step picture are uploaded.
		DarenPublishArticleActivity q = open(host, "act://publsh_daren_article/");
		q.imagePicked = true;
		q.coverPath = cover.getAbsolutePath();
		((TextView) view(q, "tv_title")).setText("第二篇");
		sort.set(q, "1");
		ArrayList<String> pics = new ArrayList<String>();
		for (int n = 0; n < 2; n++) {
			File step = File.createTempFile("step", ".jpg");
			try (FileOutputStream out = new FileOutputStream(step)) {
				out.write(new byte[]{4, 5, 6});
			}
			pics.add(step.getAbsolutePath());
		}
		// Request code 10003 returns picked pictures, and each becomes a picture step.
		q.onActivityResult(10003, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", pics));
		CtActEnvHelper.findViewByTag(q.getWindow().getDecorView(), "cmd://publish/").performClick();
		waitFor(() -> q.isFinishing());
		// One cover and two step pictures add three more attachments: 1 from the first article
		// plus 3 gives the baseline plus 4.
		assertEquals(attachments + 4, server.table("attachments").size());
		List<Map<String, Object>> works = server.table("daren_works");
		long created = Long.parseLong(String.valueOf(works.get(works.size() - 1).get("ID")));
		// Taking IDs to grow as rows are added, every attachment ID below the new article's ID
		// shows the uploads finished before the article was created.
		assertTrue(server.table("attachments").stream().allMatch(r -> Long.parseLong(String.valueOf(r.get("ID"))) < created));
		List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : server.table("daren_lessonatts"))
			if (String.valueOf(created).equals(String.valueOf(r.get("LESSONID")))) steps.add(r);
		assertEquals(2, steps.size());
		// The article's two steps in daren_lessonatts each point at an attachment created before
		// the article.
		assertTrue(steps.stream().allMatch(r -> Long.parseLong(String.valueOf(r.get("内容ATTID"))) < created));
	}

	@Test
	public void picturesAddedFromTheHeaderAfterAnAbandonedReplaceAreAdded() throws Exception {
		logIn("13800000001");
		DarenPublishArticleActivity p = open(host, "act://publsh_daren_article/");
		p.onActivityResult(10007, Activity.RESULT_OK, new Intent().putExtra("content", "一段文字"));
		p.onItemAction(4, 0, null); // the step's picture: replace it, then back out of the picker
		// The cancelled result must leave no replace pending, so the later pick adds pictures
		// rather than replacing one.
		p.onActivityResult(10003, Activity.RESULT_CANCELED, null);
		view(p, "btn_add").performClick();
		Field popup = DarenPublishArticleActivity.class.getDeclaredField("typePopup");
		popup.setAccessible(true);
		((BasePopup) popup.get(p)).getContentView().findViewById(com.lorrazo.sq_daren.R.id.ll_pic).performClick();
		ArrayList<String> pics = new ArrayList<String>();
		for (int n = 0; n < 2; n++)
			pics.add(File.createTempFile("step", ".jpg").getAbsolutePath());
		p.onActivityResult(10003, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", pics));
		Field items = DarenPublishArticleActivity.class.getDeclaredField("dataList");
		items.setAccessible(true);
		List<Map<String, Object>> steps = (List<Map<String, Object>>) items.get(p);
		// Both new pictures are added as steps at the front, so the text step moves to index 2 and
		// keeps an empty path.
		assertEquals(3, steps.size());
		assertEquals(pics.get(0), steps.get(0).get("path"));
		assertEquals("", steps.get(2).get("path"));
	}

	@Test
	public void modifyingAnArticleUploadsItsNewPicturesAndKeepsItsDeletesAndDescriptionsForTheSave() throws Exception {
		logIn("13800000001");
		ArrayList<Map<String, Object>> atts = new ArrayList<Map<String, Object>>();
		for (String id : new String[]{"7001", "7002"}) {
			Map<String, Object> att = new HashMap<String, Object>();
			att.put("ID", id);
			att.put("文件类型", "1");
			att.put("文件备注", "第" + id + "步");
			atts.add(att);
		}
		HashMap<String, Object> article = new HashMap<String, Object>();
		article.put("ID", "5002");
		article.put("课程名", "垃圾分类小妙招");
		article.put("封面ID", "1");
		article.put("REL_ATT", atts);
		// Starts the modify screen with an article map holding two picture attachments, 7001 and
		// 7002, passed in dataMap.
		DarenModifyArticleActivity m = Robolectric.buildActivity(DarenModifyArticleActivity.class,
				new Intent(host, DarenModifyArticleActivity.class).putExtra("dataMap", article)).setup().get();
		File pic = File.createTempFile("step", ".jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			out.write(new byte[]{4, 5, 6});
		}
		ArrayList<String> pics = new ArrayList<String>();
		pics.add(pic.getAbsolutePath());
		m.onActivityResult(10003, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", pics)); // goes to the top
		// The new picture went to the top, so the steps are new, 7001, 7002; index 2 is 7002 and
		// index 1 is 7001.
		m.onItemAction(2, 2, null); // deletes 7002
		m.onItemAction(3, 1, null); // edits 7001's description
		// Request code 10005 returns the edited description for the step chosen by the last edit
		// action.
		m.onActivityResult(10005, Activity.RESULT_OK, new Intent().putExtra("content", "新的说明"));
		CtActEnvHelper.findViewByTag(m.getWindow().getDecorView(), "cmd://publish/").performClick();
		// the stand-in has no save of an edited article (cvId 12021), so the save ends in its error
		waitFor(() -> dialog("发布出错") != null);
		// Only the new picture was uploaded under this screen's session id; the kept attachments
		// are not uploaded again.
		assertEquals(1, server.table("attachments").stream().filter(r -> m.sessionId.equals(r.get("ATTSESSIONID"))).count());
		// The delete and the description edit are held in deletedItems and updatedItems as the
		// original attachment maps, ready for the save.
		Field deleted = DarenModifyArticleActivity.class.getDeclaredField("deletedItems");
		deleted.setAccessible(true);
		assertEquals(Collections.singletonList(atts.get(1)), deleted.get(m));
		Field updated = DarenModifyArticleActivity.class.getDeclaredField("updatedItems");
		updated.setAccessible(true);
		assertEquals(Collections.singletonList(atts.get(0)), updated.get(m));
		// The new description is written into 7001's map under describe.
		assertEquals("新的说明", atts.get(0).get("describe"));
	}

	@Test
	public void aDraftFromTheDraftsListReopensCompleteAndIsSavedOnLeaving() throws Exception {
		File cover = File.createTempFile("cover", ".jpg");
		Map<String, Object> step = new HashMap<String, Object>();
		step.put("type", "1");
		step.put("path", cover.getAbsolutePath());
		step.put("describe", "第一步");
		step.put("orderno", 1);
		step.put("filename", cover.getName());
		List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
		steps.add(step);
		// Stores a draft under key d1 with one picture step whose file is also the cover, plus a
		// title; the remaining arguments are left empty or -1.
		DraftHelper.saveDraft(host, "d1", steps, null, cover.getAbsolutePath(), "旧标题", "", "-1", "", "");

		String url = "act://publsh_daren_article/?draftKey=d1&draftTable=DarenDraft";
		// Opening with draftKey and draftTable loads that draft, so the title and cover come back.
		DarenPublishArticleActivity p = open(host, url);
		assertEquals("旧标题", text(p, "tv_title"));
		assertEquals(cover.getAbsolutePath(), p.coverPath);
		((TextView) view(p, "tv_title")).setText("新标题");
		// Leaving through the return command asks whether to save, and confirming saves the draft
		// under the same key.
		CtActEnvHelper.findViewByTag(p.getWindow().getDecorView(), "cmd://return/").performClick();
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> p.isFinishing());

		DarenPublishArticleActivity again = open(host, url);
		// The reopened draft carries the edited title and a picked cover, and its step list
		// adapter reports two items.
		assertEquals("新标题", text(again, "tv_title"));
		assertTrue(again.imagePicked);
		RecyclerView list = (RecyclerView) view(again, "recycleView");
		assertEquals(2, list.getAdapter().getItemCount());
	}
}
