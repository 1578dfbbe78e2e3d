package com.lorrazo.article;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_daren.MediaTestSupport;
import com.lorrazo.sq_events.publish.BPublishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Reading an article (steps, HTML, delete rule, follow) and composing one. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends MediaTestSupport {

	private static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	@Test
	public void articleShowsStepsAndFollowsItsAuthor() throws Exception {
		logIn("13800000001");
		Activity a = open(host, "act://articleDetail/?Id=5002");
		waitFor(() -> "垃圾分类小妙招".equals(text(a, "tv_title")));
		ListView steps = (ListView) view(a, "contentlist");
		assertEquals(2, steps.getAdapter().getCount() - steps.getHeaderViewsCount());
		assertEquals(View.GONE, view(a, "btn_delete").getVisibility());
		Button follow = (Button) view(a, "btn_attent");
		waitFor(() -> "+关注".equals(follow.getText().toString()));
		settle(); // the follow state's own load (711169) answers first, so it can't undo the click's label
		follow.performClick();
		waitFor(() -> "已关注".equals(follow.getText().toString()));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		view(a, "iv_hit").performClick();
		waitFor(() -> "cmd://wx_hit_uncollect/".equals(view(a, "iv_hit").getTag()));

		Activity own = open(host, "act://articleDetail/?Id=5005");
		waitFor(() -> "旧衣改造".equals(text(own, "tv_title")));
		assertEquals(View.VISIBLE, view(own, "btn_delete").getVisibility());
		Activity html = open(host, "act://articleDetail/?Id=5003");
		waitFor(() -> view(html, "layout_html_content").getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(html, "btn_delete").getVisibility());
	}

	@Test
	public void publishChecksInOrderThenCreatesAfterTheCoverUpload() throws Exception {
		logIn("13800000001");
		DarenPublishArticleActivity p = open(host, "act://publsh_daren_article/");
		View publish = CtActEnvHelper.findViewByTag(p.getWindow().getDecorView(), "cmd://publish/");
		publish.performClick();
		assertEquals("请设置封面", ShadowToast.getTextOfLatestToast());
		File cover = File.createTempFile("cover", ".jpg");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			out.write(new byte[]{1, 2, 3});
		}
		p.imagePicked = true;
		p.coverPath = cover.getAbsolutePath();
		publish.performClick();
		assertEquals("标题不可以为空", ShadowToast.getTextOfLatestToast());
		((TextView) view(p, "tv_title")).setText("新文章");
		publish.performClick();
		assertEquals("分类不可以为空", ShadowToast.getTextOfLatestToast());
		Field sort = DarenPublishArticleActivity.class.getDeclaredField("sortId");
		sort.setAccessible(true);
		sort.set(p, "1");
		p.onActivityResult(10007, Activity.RESULT_OK, new Intent().putExtra("content", "一段文字"));
		publish.performClick();
		assertEquals("请在内容项中添加图片", ShadowToast.getTextOfLatestToast());

		Field items = DarenPublishArticleActivity.class.getDeclaredField("dataList");
		items.setAccessible(true);
		((java.util.List<?>) items.get(p)).clear();
		publish.performClick();
		waitFor(() -> "创建成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(p.isFinishing());
		assertEquals(1, server.table("attachments").size());
		assertEquals(1, server.table("daren_works").stream().filter(r -> "2".equals(r.get("TYPE")) && "0".equals(r.get("state"))
				&& "1".equals(r.get("typeId"))).count());
	}
}
