/*
 * Robolectric tests that drive community-life screens against the test server's tables: alarms,
 * ratings, mails, elder_videos and others are seeded before a screen opens or read back after it
 * submits. Each test logs in when the screen needs a user, opens the screen by route URL or
 * Intent, polls with waitFor until asynchronous loads land, then checks views, toasts, started
 * intents and saved rows. Two tests fix the device location, and the @After hook clears it so no
 * later test inherits a fix. The find and rows helpers locate lists nested inside pagers and count
 * only their data rows.
 */
package com.lorrazo.sq_life;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.ad.BannerViewBuilder;
import com.lorrazo.sq_life.ad.BannerViewPager;
import com.lorrazo.sq_life.alarm.SqAlarmCommentActivity;
import com.lorrazo.sq_life.alarm.SqAlarmRecordInfoActivity;
import com.lorrazo.sq_life.committee.ElderVideoUploadActivity;
import com.lorrazo.sq_life.committee.SqGjCommitteeActivity;
import com.lorrazo.sq_life.quntuan.SqGjGroupTeamInfoActivity;
import com.lorrazo.sq_life.secretary.SqSendSecretaryMsgActivity;
import com.lorrazo.sq_life.txservice.SqTXServiceDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Alarm records and rating, groups map, united-front members, and the screens started by class. */
@RunWith(RobolectricTestRunner.class)
public class SqLifeMoreTest extends LifeTestBase {

	/**
	 * Runs after every test and clears any fixed location, so a later test that expects no fix
	 * does not see one left by an earlier test.
	 */
	@After
	public void noFix() {
		LocationClient.setFixedLocation(null);
	}

	/**
	 * Depth-first search that checks a node before its children and returns the first view of the
	 * type, or null if there is none. For example, it finds the ListView a ViewPager tab holds.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Returns 0 while the list has no adapter, so waitFor can poll before the data arrives. For
	 * example, a count of 3 with one header and one footer gives 1.
	 */
	private static int rows(ListView l) {
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/**
	 * Seeds one alarm row for user 1001. The test below uses state "0" for the record in the first
	 * tab and state "1" for the handled record.
	 */
	private void alarm(String id, String state) {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("ID", id);
		a.put("USERID", "1001");
		a.put("state", state);
		a.put("CREATETIME", "2026-12-01 10:00:00");
		server.table("alarms").add(a);
	}

	@Test
	public void alarmRecordsListByStateAndAHandledOneIsRatedOnce() throws Exception {
		logIn("13800000001");
		alarm("1501", "0");
		alarm("1502", "1");
		Activity records = open(host, "app://sq_alarmList/");
		ListView[] tab = new ListView[1];
		// The one-slot array lets the lambda keep the list it found. The wait ends only when the
		// first tab's list exists and holds a single row, which the test then shows to be alarm
		// 1501.
		waitFor(() -> (tab[0] = find(view(records, "viewpager"), ListView.class)) != null && rows(tab[0]) == 1);
		ListView pending = tab[0];
		// The row index is offset by the header count because the ListView's adapter includes
		// header rows.
		pending.getAdapter().getView(pending.getHeaderViewsCount(), null, pending).performClick();
		// Runs the work the click posted, so the started Intent is there to read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1501", shadowOf(records).getNextStartedActivity().getStringExtra("itemId"));

		// Alarm 1502 was seeded with state "1", so its detail page should show the handled state
		// and offer the comment button.
		SqAlarmRecordInfoActivity info = open(host, "act://sq_alarm_info/?itemId=1502");
		waitFor(() -> "已处理".equals(text(info, "tv_state")));
		assertEquals(View.VISIBLE, view(info, "btn_comment").getVisibility());
		tap(info, "btn_comment");
		Intent toRate = shadowOf(info).getNextStartedActivity();
		SqAlarmCommentActivity rate = (SqAlarmCommentActivity) start(toRate);
		AdapterView<?> tags = view(rate, "gv_span");
		// Waits until both rating tags have loaded before the form is submitted.
		waitFor(() -> tags.getAdapter() != null && tags.getAdapter().getCount() == 2);
		// Submit checks its fields in order: the missing tag is reported first, then the missing
		// rating.
		tap(rate, "btn_submit");
		assertEquals("请选择评论标签！", ShadowToast.getTextOfLatestToast());
		tags.performItemClick(tags.getAdapter().getView(0, null, tags), 0, 0);
		tap(rate, "btn_submit");
		assertEquals("请选择满意度", ShadowToast.getTextOfLatestToast());
		((RatingBar) view(rate, "ratingbar")).setRating(4);
		// The ampersand in the comment checks that the text reaches the server unchanged, as the
		// assertion on the saved content shows.
		CtActEnvHelper.setViewValue(rate, "et_context", "来得很快 & 态度好");
		tap(rate, "btn_submit");
		waitFor(rate::isFinishing);
		assertEquals("评价成功！", ShadowToast.getTextOfLatestToast());
		// The newest row in ratings is the one this submit created.
		Map<String, Object> saved = server.table("ratings").get(server.table("ratings").size() - 1);
		assertEquals("来得很快 & 态度好", saved.get("content"));
		// Hands the rating screen's result code back to the detail page, which must then hide its
		// comment button.
		shadowOf(info).receiveResult(toRate, shadowOf(rate).getResultCode(), null);
		waitFor(() -> view(info, "btn_comment").getVisibility() == View.GONE);
	}

	@Test
	public void aGroupPageDialsItsLeaderAndTheMapSaysWhenNoGroupIsNear() throws Exception {
		// the page a group's marker opens
		SqGjGroupTeamInfoActivity info = open(host, "act://" + SqGjGroupTeamInfoActivity.class.getName() + "/?id=9102");
		waitFor(() -> "夕阳红合唱团".equals(text(info, "middle_title")));
		tap(info, "btn_team_dial");
		// The dial button starts a tel: Intent with the leader's number.
		assertEquals("tel:13800000002", shadowOf(info).getNextStartedActivity().getData().toString());

		// With a fixed location and an empty groupteams table, the map's nearby search finds
		// nothing and must show the toast checked below.
		LocationClient.setFixedLocation(new double[]{121.476, 31.231});
		server.table("groupteams").clear();
		open(host, "act://alliance/");
		waitFor(() -> "附近没有群团组织".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unitedFrontServiceListsMembersAndARowOpensTheMember() throws Exception {
		Activity list = open(host, "act://txservice/");
		ListView members = view(list, "lv_committee");
		// Waits for the single seeded member row.
		waitFor(() -> rows(members) == 1);
		members.getAdapter().getView(members.getHeaderViewsCount(), null, members).performClick();
		SqTXServiceDetailActivity detail = next(list);
		waitFor(() -> "02788880009".equals(text(detail, "tv_contact")));
		assertEquals("陈明", text(detail, "tv_manager"));
	}

	@Test
	public void committeePageHandsTheUserIdentityToItsOwnPagesOnlyAndReturnCloses() throws Exception {
		logIn("13800000001");
		// Built directly with setup rather than by route, so the page and its WebView exist once
		// the main looper idles.
		SqGjCommitteeActivity page = Robolectric.buildActivity(SqGjCommitteeActivity.class,
				new Intent(host, SqGjCommitteeActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = find(page.getWindow().getDecorView(), WebView.class);
		// Simulates the first page finishing, which should make the page load a javascript: URL
		// carrying the user's identity as JSON with community_id "1".
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		String js = shadowOf(web).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:getBaUserIdentity('{"));
		assertTrue(js, js.contains("\"community_id\":\"1\""));
		// After a blank page loads, a finish reported for a page on another host must load nothing
		// more, so the last URL stays about:blank.
		web.loadUrl("about:blank");
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://elsewhere.example/");
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.btn_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void elderVideoChecksItsFiveFieldsThenUploads() throws Exception {
		logIn("13800000001");
		// A four-byte temp file is enough for a video path. With no frame registered for it, the
		// screen has no cover.
		File clip = File.createTempFile("elder", ".mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[]{0, 0, 0, 24});
		}
		ElderVideoUploadActivity noCover = (ElderVideoUploadActivity) start(new Intent(host, ElderVideoUploadActivity.class).putExtra("videoPath", clip.getAbsolutePath()));
		tap(noCover, "btn_upload");
		assertEquals("视频封面为空", ShadowToast.getTextOfLatestToast());

		// Registers a frame at time 1 for this path, so screens started after this line get a
		// cover image.
		ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// the upload credentials can't be had: the screen says so
		UserApp.setServerAddr("http://127.0.0.1:1");
		start(new Intent(host, ElderVideoUploadActivity.class).putExtra("videoPath", clip.getAbsolutePath()));
		UserApp.setServerAddr(server.address());
		waitFor(() -> ShadowToast.showedToast("获取上传凭证失败"));
		ElderVideoUploadActivity up = (ElderVideoUploadActivity) start(new Intent(host, ElderVideoUploadActivity.class).putExtra("videoPath", clip.getAbsolutePath()));
		// Each step taps upload, expects the toast for the first empty field, then fills that
		// field, so the order is name, age, address and description.
		String[][] steps = {{"name", "王奶奶", "老人姓名不能为空"}, {"age", "80", "老人年龄不能为空"},
				{"address", "东湖路1号", "现居住地址不能为空"}, {"desc", "日常生活", "视频描述不能为空"}};
		for (String[] step : steps) {
			tap(up, "btn_upload");
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
			((EditText) view(up, step[0])).setText(step[1]);
		}
		// Reads the private securityToken field by reflection, so the final upload waits until
		// credentials are in hand.
		waitFor(() -> "sts-token".equals(org.robolectric.util.ReflectionHelpers.getField(up, "securityToken")));
		tap(up, "btn_upload");
		waitFor(() -> ShadowToast.showedToast("上传成功！"));
		Map<String, Object> saved = server.table("elder_videos").get(0);
		assertEquals("王奶奶", saved.get("老人名称"));
		// The saved record's video id must equal the videoId of the newest vodvideos row.
		assertEquals(String.valueOf(server.table("vodvideos").get(server.table("vodvideos").size() - 1).get("videoId")), saved.get("阿里云视频编号"));
	}

	@Test
	public void secretaryMessageChecksFourFieldsThenSends() throws Exception {
		logIn("13800000001");
		SqSendSecretaryMsgActivity form = (SqSendSecretaryMsgActivity) start(new Intent(host, SqSendSecretaryMsgActivity.class));
		// Waits for the committee name to load before the form is submitted.
		waitFor(() -> "东湖社区居委会".equals(text(form, "tv_select_community")));
		// As in the video test, each step expects the toast for the first empty field and then
		// fills that field, in the order name, contact, title and content.
		String[][] steps = {{"et_name", "张三", "请填写您的名字"}, {"et_contact", "13800000001", "请正确填写您的联系方式"},
				{"et_msg_title", "求助", "请填写求助主题"}, {"et_msg_content", "家中老人需要照护", "请填写求助详细内容后发送"}};
		for (String[] step : steps) {
			tap(form, "btn_submit");
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
			CtActEnvHelper.setViewValue(form, step[0], step[1]);
		}
		tap(form, "btn_submit");
		waitFor(form::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> sent = server.table("mails").get(server.table("mails").size() - 1);
		// The message goes to committee 11, the committee the form selected.
		assertEquals("11", sent.get("committee_id"));
		assertEquals("求助", sent.get("post_title"));
	}

	@Test
	public void homeBannerRollsByItselfAndReportsTheClickedAd() throws Exception {
		BannerViewPager banner = new BannerViewPager(host);
		host.setContentView(banner);
		BannerViewBuilder builder = new BannerViewBuilder() {
			@Override
			protected List<View> createViews() {
				List<View> views = new ArrayList<View>();
				for (String s : new String[]{"甲", "乙", "丙"}) {
					TextView v = new TextView(host);
					v.setText(s);
					views.add(v);
				}
				return views;
			}
		};
		// ADD_CHILD_VIEW mode is set before setBuilder, which builds the pages.
		builder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
		List<Integer> clicked = new ArrayList<Integer>();
		banner.setBuilder(builder, (v, position) -> clicked.add(position));
		// Three views give five adapter pages and a start at item 1. That is one more page at each
		// end, with item 1 being the first real view.
		assertEquals(5, banner.viewPager.getAdapter().getCount());
		assertEquals(1, banner.viewPager.getCurrentItem());
		// Advances the main looper's clock by 4.1 s, which is enough for exactly one automatic
		// step from item 1 to item 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		assertEquals(2, banner.viewPager.getCurrentItem());
		// Starts from the first TextView found, then picks the pager child showing the second
		// label. Every child is cast to TextView.
		View shown = find(banner.viewPager, TextView.class);
		for (int i = 0; i < banner.viewPager.getChildCount(); i++)
			if ("乙".equals(((TextView) banner.viewPager.getChildAt(i)).getText().toString())) shown = banner.viewPager.getChildAt(i);
		shown.performClick();
		// A click on the second of the three views reports position 2 to the listener.
		assertEquals(java.util.Arrays.asList(2), clicked);
	}
}
