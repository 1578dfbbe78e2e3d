/*
 * Drives the Find area's jobs under Robolectric. It covers lesson pages with their favourite and
 * staff delete, the honour wall, instruction tabs with search and lesson publishing, and resident
 * services. It also covers a service item's members and sign-up, course and alarm posts with their
 * cover, video and recorder results, and the course and meeting lists' community filter. Screens
 * open through app URLs, and picker results are fed straight into onActivityResult or passed back
 * with receiveResult. Outcomes are read from toasts, started intents, dialogs and the server's
 * lessons table.
 */
package com.lorrazo.sq_find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;
import com.lorrazo.sq_find.culture.pinlun.LessonInfoWxBbsActivity;
import com.lorrazo.sq_find.honor.SqHonorWallActivity;
import com.lorrazo.sq_find.instruction.InstructionListFragment;
import com.lorrazo.sq_find.instruction.SqInstructionsActivity;
import com.lorrazo.sq_find.culture.SqCulturalSearchActivity;
import com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity;
import com.lorrazo.sq_find.lifeservice.SqLifeServiceSubListActivity;
import com.lorrazo.sq_find.multi.SqPublishMultiActivity;
import com.lorrazo.sq_find.multi.SqPublishSafetyCourseActivity;
import com.lorrazo.sq_find.multi.SqSafetyCourseActivity;
import com.lorrazo.sq_find.multi.SqSafetyCourseInfoActivity;
import com.lorrazo.sq_find.multi.SqVideoConferencesActivity;
import com.lorrazo.sq_find.service.SqModifyServiceActivity;
import com.lorrazo.sq_find.service.SqServiceInfoActivity;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_message.contacts.ContactInfoActivity;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_events.SqEventMemberListActivity;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.sq_events.SqWisqEventInfoActivity;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.CtListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** The Find jobs from the app's own URLs and screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FindTest extends StandInTest {

	/**
	 * Unlike tap, this clicks btn_login directly, then waits for UserApp to report a login.
	 */
	private void logIn(String user) throws Exception {
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", user);
		CtActEnvHelper.setViewValue(login, "password", "123456");
		view(login, "btn_login").performClick();
		waitFor(() -> UserApp.getInstance().isLoggedIn());
	}

	@Test
	public void lessonPageShowsTheLessonAndKeepsTheFavourite() throws Exception {
		logIn("13800000031");
		// noshow=true keeps delete hidden, and lesson 601 shows its HTML content.
		SqCulturalInfoActivity page = open(host, "act://culturalinfo/?Id=601&Title=x&noshow=true");
		waitFor(() -> "如何办理居住证".equals(((TextView) view(page, "lesson_name")).getText().toString()));
		assertEquals(View.VISIBLE, view(page, "layout_html_content").getVisibility());
		assertEquals(View.GONE, view(page, "btn_delete").getVisibility());
		View fav = view(page, "iv_hit");
		// The favourite icon holds its next command in its tag: wx_hit_fav before favouriting,
		// wx_hit_unfav after.
		waitFor(() -> "cmd://wx_hit_fav/".equals(fav.getTag()));
		settle(); // the favourite state's own load answers first, so it can't undo the click's tag
		fav.performClick();
		waitFor(() -> "cmd://wx_hit_unfav/".equals(fav.getTag()));

		// Reopening the page shows the favourite was kept. Its reply button starts the comment
		// screen with WXID 701, a value different from the lesson Id 601.
		SqCulturalInfoActivity again = open(host, "act://culturalinfo/?Id=601&Title=x&noshow=true");
		waitFor(() -> "cmd://wx_hit_unfav/".equals(view(again, "iv_hit").getTag()));
		view(again, "btn_reply").performClick();
		Intent comments = shadowOf(again).getNextStartedActivity();
		assertEquals(LessonInfoWxBbsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("701", comments.getStringExtra("WXID"));
	}

	@Test
	public void staffDeleteALessonButNotWhenOpenedWithNoshow() throws Exception {
		// This is a staff account. noshow hides delete, and without noshow delete appears;
		// confirming it leaves one row in lessons.
		logIn("13800000032");
		SqCulturalInfoActivity hidden = open(host, "act://culturalinfo/?Id=602&Title=x&noshow=true");
		waitFor(() -> "家庭消防安全".equals(((TextView) view(hidden, "lesson_name")).getText().toString()));
		assertEquals(View.GONE, view(hidden, "btn_delete").getVisibility());
		SqCulturalInfoActivity page = open(host, "act://culturalinfo/?Id=602&Title=x");
		waitFor(() -> view(page, "btn_delete").getVisibility() == View.VISIBLE);
		view(page, "btn_delete").performClick();
		dialog("删除活动").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(page::isFinishing);
		assertEquals("删除成功", toast());
		assertEquals(1, server.table("lessons").size());
	}

	@Test
	public void honourWallRanksReadingTimeWithTheOwnRowInRed() throws Exception {
		logIn("13800000031");
		SqHonorWallActivity wall = open(host, "act://" + SqHonorWallActivity.class.getName() + "/");
		ListView list = view(wall, "listview");
		// The rows checked are position 1, another reader, and position 2, the logged-in user's
		// own row, whose name alone is in lr_red.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View first = list.getAdapter().getView(1, null, list);
		View own = list.getAdapter().getView(2, null, list);
		// Reading time is shown in hours and minutes, here 2小时30分钟.
		assertEquals("2小时30分钟", ((TextView) first.findViewById(R.id.read_time)).getText().toString());
		int red = wall.getResources().getColor(R.color.lr_red);
		assertNotEquals(red, ((TextView) first.findViewById(R.id.rank_pname)).getCurrentTextColor());
		assertEquals(red, ((TextView) own.findViewById(R.id.rank_pname)).getCurrentTextColor());
		assertEquals(View.GONE, view(wall, "nodata").getVisibility());
	}

	@Test
	public void honourWallWithoutARankingSaysNoData() throws Exception {
		// With nobody logged in, the wall ends with its nodata view visible.
		SqHonorWallActivity wall = open(host, "act://" + SqHonorWallActivity.class.getName() + "/");
		waitFor(() -> view(wall, "nodata").getVisibility() == View.VISIBLE);
	}

	private static String text(View v) {
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Saves community 1 as the current one in OrgStore, with an empty area chain.
	 */
	private static void chooseCommunity() {
		OrgStore.saveOrg(RuntimeEnvironment.getApplication(), "1", "1", "社区1", "社区1", null, null, "0", new SparseArray<String>());
	}

	/** The shown list of InstructionListFragment pages that has rows, or null. */
	/** The rows of the tab of that category, once it has some. */
	private static CtListAdapter lessonRows(SqInstructionsActivity page, String typeId) {
		// Returns the adapter of the first InstructionListFragment whose typeId argument matches
		// and that has rows. null covers both a missing tab and an empty one, so callers wait on
		// it.
		for (Fragment f : page.getSupportFragmentManager().getFragments())
			if (f instanceof InstructionListFragment && typeId.equals(f.getArguments().getString("typeId"))
					&& ((InstructionListFragment) f).headerAdapter.getCount() > 0)
				return ((InstructionListFragment) f).headerAdapter;
		return null;
	}

	@Test
	public void instructionTabsListLessonsAndSearchFindsThem() throws Exception {
		logIn("13800000032");
		SqInstructionsActivity page = open(host, "act://" + SqInstructionsActivity.class.getName() + "/");
		TabLayout tabs = view(page, "tabs");
		// The page has three tabs with 全部 first, and this staff account sees iv_add.
		waitFor(() -> tabs.getTabCount() == 3);
		assertEquals("全部", tabs.getTabAt(0).getText().toString());
		assertEquals(View.VISIBLE, view(page, "iv_add").getVisibility());
		waitFor(() -> lessonRows(page, "81") != null); // 全部 lists its categories' lessons
		// The first row opens lesson 601 with Category Instruction.
		lessonRows(page, "81").getView(0, null, null).performClick();
		Intent lesson = shadowOf(page).getNextStartedActivity();
		assertEquals("601", lesson.getStringExtra("Id"));
		assertEquals("Instruction", lesson.getStringExtra("Category"));

		// Search lists matches as the text changes; the single hit for 居住证 is opened.
		tap(page, "iv_search");
		SqCulturalSearchActivity search = started(page);
		ListView hits = view(search, "searchlist");
		((TextView) view(search, "et_search")).setText("居住证");
		waitFor(() -> hits.getAdapter() != null && hits.getAdapter().getCount() == 1);
		hits.getAdapter().getView(0, null, hits).performClick();
		Intent found = shadowOf(search).getNextStartedActivity();
		assertEquals("Instruction", found.getStringExtra("Category")); // the detail's admin delete reads both
		assertNotNull(found.getStringExtra("jurisdiction"));
	}

	@Test
	public void publishingALessonChecksCoverTitleAndCategoryThenCreatesIt() throws Exception {
		logIn("13800000032");
		// Community 1 is saved before the list page opens.
		chooseCommunity();
		SqInstructionsActivity page = open(host, "act://" + SqInstructionsActivity.class.getName() + "/");
		tap(page, "iv_add");
		SqPublishCulturalActivity form = started(page);
		// The form's fields sit in the first adapter row of contentlist. The test writes into the
		// view built by getView(0), and the toasts show that the form's checks read it.
		View header = ((ListView) view(form, "contentlist")).getAdapter().getView(0, null, null);
		tap(form, "btn_publish");
		assertEquals("请设置封面", toast());
		// Request code 10004 with a small bitmap under data sets the cover, which passes the first
		// check.
		form.onActivityResult(10004, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)));
		tap(form, "btn_publish");
		assertEquals("标题不可以为空", toast());
		((TextView) header.findViewById(R.id.et_name)).setText("垃圾分类指南");
		tap(form, "btn_publish");
		assertEquals("请选择分类", toast());
		header.findViewById(R.id.select_sort).performClick();
		// The category picker is a BottomMenuDialog whose rows sit in the first child of its
		// content view. Row 1 is 办事指南, stored on the server as category 82.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomMenuDialog && ShadowDialog.getLatestDialog().isShowing());
		ViewGroup rows = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		rows.getChildAt(1).performClick();
		assertEquals("办事指南", text(header.findViewById(R.id.select_sort)));
		((TextView) header.findViewById(R.id.et_name)).setText("如何办理居住证");
		tap(form, "btn_publish");
		waitFor(() -> dialog("发布出错") != null);
		assertEquals("课程名已存在", String.valueOf(shadowOf(dialog("发布出错")).getMessage()));
		dialog("发布出错").dismiss();

		((TextView) header.findViewById(R.id.et_name)).setText("垃圾分类指南");
		tap(form, "btn_publish");
		waitFor(form::isFinishing);
		assertEquals("创建成功!", toast());
		List<Map<String, Object>> lessons = server.table("lessons");
		Map<String, Object> created = lessons.get(lessons.size() - 1);
		assertEquals("垃圾分类指南", created.get("课程名"));
		assertEquals("82", created.get("课程分类"));
		assertFalse(DraftHelper.hasDraft(form, "sq_instruction"));

		// Back on the list page, tab 1 (办事指南) shows the new lesson as its second row.
		waitFor(() -> ((TabLayout) view(page, "tabs")).getTabCount() == 3);
		((ViewPager) view(page, "viewpager")).setCurrentItem(1); // 办事指南
		waitFor(() -> lessonRows(page, "82") != null && lessonRows(page, "82").getCount() == 2);
		assertEquals("垃圾分类指南", lessonRows(page, "82").getItemMap(1).get("课程名"));
	}

	@Test
	public void residentServicesOpenATypesEventsAndTheEventPage() throws Exception {
		logIn("13800000001");
		Activity services = open(host, "act://sixLifeService/");
		ListView sorts = view(services, "lv_sort");
		// The services screen has three sorts. The third opens a sub list with typeId 13, whose
		// single event 504 opens the event page.
		waitFor(() -> sorts.getAdapter() != null && sorts.getAdapter().getCount() == 3);
		sorts.getAdapter().getView(2, null, sorts).performClick();
		SqLifeServiceSubListActivity sub = started(services);
		assertEquals("13", sub.getIntent().getStringExtra("typeId"));
		SqEventsListFragment list = (SqEventsListFragment) sub.findFragment(com.lorrazo.sq_events.R.id.frg_wxlist);
		waitFor(() -> list.headerAdapter.getCount() == 1);
		list.headerAdapter.getView(0, null, list.refreshLayout).performClick();
		Intent event = shadowOf(sub).getNextStartedActivity();
		assertEquals(SqWisqEventInfoActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("504", event.getStringExtra("itemId"));
	}

	@Test
	public void serviceItemShowsItsMembersSignsUpAndTheAuthorDeletesIt() throws Exception {
		logIn("13800000031");
		SqServiceInfoActivity page = open(host, "act://sq_serviceinfo/?itemId=504&title=x");
		// The service body is a header in the ListView of the reply list fragment.
		ListView list = ((SqEventsListFragment) page.findFragment(com.lorrazo.sq_events.R.id.frg_wxreplylist)).refreshLayout;
		View header = list.getAdapter().getView(1, null, list); // after the pull-down header
		// Seven people have signed up, yet the header grid holds only six cells. Clicking cell 1
		// opens that member's page.
		waitFor(() -> "已7人报名".equals(text(header.findViewById(R.id.signedNum))) && "立即报名".equals(text(view(page, "signUp"))));
		assertEquals("法律咨询志愿服务", text(header.findViewById(R.id.title)));
		GridView grid = (GridView) header.findViewById(R.id.lv_signed_member);
		assertEquals(6, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		assertMemberPage(page, "吴燕");
		// 更多 opens the full list of seven, titled with the count. Its last cell, index 6, opens
		// that member's page.
		SqEventMemberListActivity members = moreMembers(page, header, "已报名(7)");
		GridView all = (GridView) view(members, "grid_members");
		assertEquals(7, all.getAdapter().getCount());
		all.performItemClick(null, 6, 6);
		assertMemberPage(members, "卫东");

		// Signing up turns the button to 取消报名 and adds this user as the eighth member. Cancelling
		// brings the list back to seven, with settle run before 更多 each time.
		tap(page, "signUp");
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "取消报名".equals(text(view(page, "signUp"))));
		assertEquals("报名成功", toast());
		settle(); // the members load again
		members = moreMembers(page, header, "已报名(8)");
		assertEquals("王五", ((Map<?, ?>) ((GridView) view(members, "grid_members")).getAdapter().getItem(7)).get("USERNAME"));
		tap(page, "signUp");
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "立即报名".equals(text(view(page, "signUp"))));
		settle();
		moreMembers(page, header, "已报名(7)");

		// The author sees modify, which starts SqModifyServiceActivity, and delete, which finishes
		// the page once confirmed.
		header.findViewById(R.id.btn_modify).performClick();
		assertEquals(SqModifyServiceActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		header.findViewById(R.id.btn_delete).performClick();
		dialog("删除").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(page::isFinishing);
		assertEquals("活动删除成功", toast());
	}

	/** The member list that the service page's 更多 opens, with its title. */
	private static SqEventMemberListActivity moreMembers(Activity page, View header, String title) throws Exception {
		// Clicks 更多 in the service header and checks that the started list's title, which carries
		// the count, matches.
		header.findViewById(R.id.ll_moreNum).performClick();
		SqEventMemberListActivity members = started(page);
		assertEquals(title, text(view(members, "tv_title")));
		return members;
	}

	/** A member cell opened act://showUserInfo/: the member's page with the member's name. */
	private static void assertMemberPage(Activity from, String name) throws Exception {
		// The cell started the contact page, which must show the member's name in its realname
		// field.
		Activity member = started(from);
		assertEquals(ContactInfoActivity.class, member.getClass());
		waitFor(() -> name.equals(text(member.findViewById(com.lorrazo.wisq_account.R.id.realname))));
	}

	@Test
	public void courseAndAlarmPostsCheckTheirFormsThenPost() throws Exception {
		logIn("13800000032");
		// The course form checks the video first and the title second.
		SqPublishSafetyCourseActivity course = open(host, "act://public_course/");
		tap(course, "btn_publish");
		assertEquals("请选择上传视频", toast());
		// An empty mp4 in the cache directory is enough for the picker result, sent with request
		// code 10008 and the file's path under intent_selected_picture.
		File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fire.mp4");
		new FileOutputStream(video).close();
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(video.getPath());
		course.onActivityResult(10008, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
		tap(course, "btn_publish");
		assertEquals("标题不可以为空", toast());
		((TextView) view(course, "et_name")).setText("家庭消防");
		course.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The negative answer leaves the form open, so publishing carries on with the title
		// already set.
		dialog("提示").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Back offers the draft
		tap(course, "btn_publish");
		waitFor(course::isFinishing);
		assertEquals("创建成功!", toast());
		// The new course is the third lessons row, at index 2.
		assertEquals("家庭消防", server.table("lessons").get(2).get("课程名"));

		// The multi post needs a cover instead of a video. Its fields, like the lesson form's, sit
		// in the list header.
		SqPublishMultiActivity post = open(host, "act://public_multi/?draftTable=sq_multi");
		View header = ((ListView) view(post, "contentlist")).getAdapter().getView(0, null, null);
		tap(post, "btn_publish");
		assertEquals("请设置封面", toast());
		post.onActivityResult(10004, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)));
		tap(post, "btn_publish");
		assertEquals("标题不可以为空", toast());
		((TextView) header.findViewById(R.id.et_name)).setText("家庭消防");
		tap(post, "btn_publish");
		waitFor(() -> dialog("发布出错") != null); // the name is taken; a second try uploads afresh
		// The positive button closes the error; a fresh name is then created as the fourth lessons
		// row.
		dialog("发布出错").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((TextView) header.findViewById(R.id.et_name)).setText("楼道火情");
		tap(post, "btn_publish");
		waitFor(post::isFinishing);
		assertEquals("楼道火情", server.table("lessons").get(3).get("课程名"));
	}

	@Test
	public void recordingAsksTheCameraForTheVideoAndACancelSaysNoVideoWasGot() throws Exception {
		logIn("13800000033");
		// addparam_typeId brings in category 115, which is stored as the new course's 课程分类.
		SqPublishSafetyCourseActivity course = open(host, "act://public_course/?addparam_typeId=115");
		File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "charging.mp4");
		new FileOutputStream(video).close();
		// The record path runs twice. A cancelled camera answer ends in a 视频获取失败 toast, while an
		// OK answer gives the form its video.
		for (int answer : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			tap(course, "mainview");
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0); // 录制视频
			// The form starts the recorder for a result, and the recorder starts the system video
			// capture for a result. Each result is passed back by hand with receiveResult.
			Intent toRecorder = shadowOf(course).getNextStartedActivityForResult().intent;
			Activity recorder = start(toRecorder);
			Intent camera = shadowOf(recorder).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
			shadowOf(recorder).receiveResult(camera, answer, new Intent().setData(Uri.fromFile(video)));
			// The recorder finishes after either answer, and its result code and intent are handed
			// on to the form.
			assertTrue(recorder.isFinishing());
			shadowOf(course).receiveResult(toRecorder, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
			if (answer == Activity.RESULT_CANCELED) assertEquals("视频获取失败", toast());
		}
		((TextView) view(course, "et_name")).setText("电动车充电安全");
		tap(course, "btn_publish");
		waitFor(course::isFinishing);
		assertEquals("创建成功!", toast());
		assertEquals("115", String.valueOf(server.table("lessons").get(2).get("课程分类")));
	}

	@Test
	public void courseListShowsTheCoursesAndACoursePageItsTitle() throws Exception {
		// The course list, a course page and the meetings page open without a login. After
		// settling, the course page must show no 错误 dialog.
		SqSafetyCourseActivity list = open(host, "act://" + SqSafetyCourseActivity.class.getName() + "/");
		CommCtPgListFragment courses = (CommCtPgListFragment) list.findFragment(R.id.frg_wxlist);
		waitFor(() -> courses.headerAdapter.getCount() == 1);
		assertEquals("家庭消防安全", courses.headerAdapter.getItemMap(0).get("课程名"));
		SqSafetyCourseInfoActivity info = open(host, "act://" + SqSafetyCourseInfoActivity.class.getName() + "/?Id=602&Title=家庭消防安全");
		assertEquals("家庭消防安全", text(view(info, "middle_title")));
		settle();
		assertNull(dialog("错误"));
		Activity meetings = open(host, "act://" + SqVideoConferencesActivity.class.getName() + "/");
		assertEquals("视频会议", text(view(meetings, "middle_title")));
	}

	@Test
	public void courseAndMeetingListsFollowACommunityChosenMeanwhile() throws Exception {
		// Each list is set up while community 2 is saved, so its loader's extraParams end with
		// addparam_SQID=2. Choosing community 1 while the list is paused must change this to 1 by
		// the time resume returns.
		for (Class<? extends CtFragmentActivity> c : java.util.Arrays.asList(SqSafetyCourseActivity.class, SqVideoConferencesActivity.class)) {
			OrgStore.saveOrg(RuntimeEnvironment.getApplication(), "2", "2", "社区2", "社区2", null, null, "0", new SparseArray<String>());
			ActivityController<? extends CtFragmentActivity> list = Robolectric.buildActivity(c, new Intent(host, c)).setup();
			CommCtPgListFragment rows = (CommCtPgListFragment) list.get().findFragment(R.id.frg_wxlist);
			assertTrue(rows.listLoader.extraParams.endsWith("&addparam_SQID=2"));
			list.pause();
			chooseCommunity();
			list.resume();
			assertTrue(rows.listLoader.extraParams.endsWith("&addparam_SQID=1"));
		}
	}
}
