/*
 * Tests the me tab and the screens behind its entries after logging a user in through the login
 * screen. Most tests start with loggedInMe, tap an entry by its view id name, take the started
 * activity and then poll list rows, texts or the test server's tables, since loading is
 * asynchronous. Before each test UserApp's files-directory statics are pointed at this test's
 * external storage, so the portrait files the test writes land where the screen reads them. The
 * portrait tests answer the pick, camera and crop requests with receiveResult and write the
 * resulting images themselves.
 */
package com.lorrazo.sq_account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_account.myinfo.QrCodeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import server.StandInTest;

/** The me tab, its settings and the my pages, opened from the me tab's entries against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MePagesTest extends StandInTest {

	/** Logs 13800000001 (张三, 1001) in through the login screen and opens the me tab's screen. */
	private LrMeActivity loggedInMe() throws Exception {
		// Fields are set by their view names and the login is polled, because it completes
		// asynchronously. The me tab is then opened by its class name.
		Activity login = open(host, "app://login/");
		CtActEnvHelper.setViewValue(login, "username", "13800000001");
		CtActEnvHelper.setViewValue(login, "password", "123456");
		tap(login, "btn_login");
		waitFor(() -> UserApp.getInstance().isLoggedIn());
		return open(host, "act://" + LrMeActivity.class.getName() + "/");
	}

	private static int rows(ListView list) {
		// Counts data rows only: the adapter count less header and footer views, or 0 while no
		// adapter is set. For example, 3 rows with one header give an adapter count of 4 and a
		// result of 3.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@org.junit.Before
	public void filesOfThisTest() {
		// UserApp keeps its files directory in statics that outlive one test's storage
		UserApp.bafilesDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/bafiles";
		// appFilesDir is cleared too, so no directory left from an earlier test remains in the
		// static.
		org.robolectric.util.ReflectionHelpers.setStaticField(UserApp.class, "appFilesDir", null);
	}

	@Test
	public void meTabShowsTheUserAndChangesThePortraitThroughAnUpload() throws Exception {
		final LrMeActivity me = loggedInMe();
		assertEquals("张三", ((TextView) view(me, "tv_username")).getText().toString());
		// The fans count is loaded from the server, so its text is polled until it reads "1".
		waitFor(() -> "1".equals(((TextView) view(me, "tv_fans")).getText().toString()));

		// portrait: 相册, the picked picture cropped, uploaded and set as the user's portrait
		tap(me, "userPatrat");
		AlertDialog source = dialog("选择获取图片方式");
		assertNotNull(source);
		// Item 1 of the source dialog is the album, which starts ACTION_PICK; item 0 is the
		// camera.
		source.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Answers the pick with a media content Uri, after which the screen asks for a crop.
		shadowOf(me).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadowOf(me).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// No crop app runs, so the test writes the 150×150 crop at userlogo.jpg itself. Its width
		// of 150 is what later identifies it in the portrait view.
		File cropped = new File(DataUtils.normalizePath(UserApp.getBaFilesDir() + "/userlogo.jpg"));
		cropped.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Answering the crop starts the upload. The wait ends once user 1001 has an
		// attachSessionId and an attachment with that session exists.
		shadowOf(me).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> {
			Object session = server.table("users").stream().filter(u -> "1001".equals(u.get("ID"))).findFirst().get().get("attachSessionId");
			return session != null && server.table("attachments").stream().anyMatch(a -> session.equals(a.get("ATTSESSIONID")));
		});
		// the me tab opened again shows it
		ImageView portrait = view(open(host, "act://" + LrMeActivity.class.getName() + "/"), "userPatrat");
		// The portrait loads asynchronously, so the wait polls until the drawable is a bitmap 150
		// pixels wide.
		waitFor(() -> portrait.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 150);

		// my QR code
		tap(me, "ll_qrcode");
		// Tapping ll_qrcode shows a QrCodeDialog that contains the ewm view.
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr instanceof QrCodeDialog && qr.isShowing());
		assertNotNull(qr.findViewById(com.lorrazo.wisq_account.R.id.ewm));
	}

	@Test
	public void aCameraPortraitIsCroppedThroughTheFileProviderAndAnAnswerWithoutDataUsesTheCroppedFile() throws Exception {
		LrMeActivity me = loggedInMe();
		tap(me, "userPatrat");
		dialog("选择获取图片方式").getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult camera = shadowOf(me).getNextStartedActivityForResult();
		// Neither a camera nor a crop app runs, so both the photo and the crop file are written
		// before their results are answered.
		File photo = new File(DataUtils.normalizePath(UserApp.getBaFilesDir() + "/cap2_photo.jpg"));
		File cropped = new File(DataUtils.normalizePath(UserApp.getBaFilesDir() + "/userlogo.jpg"));
		photo.getParentFile().mkdirs();
		for (File f : new File[]{photo, cropped})
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		// The camera answers with a null intent, and the screen goes on to the crop using its own
		// photo file.
		shadowOf(me).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(me).getNextStartedActivityForResult();
		assertEquals("content", crop.intent.getData().getScheme()); // a file:// Uri handed to the crop app throws on 7.0+
		shadowOf(me).receiveResult(crop.intent, Activity.RESULT_OK, null); // a crop app that answers without an Intent
		// The upload still takes place, using the crop file written above.
		waitFor(() -> server.table("users").stream().filter(u -> "1001".equals(u.get("ID"))).findFirst().get().get("attachSessionId") != null);
	}

	@Test
	public void settingsShowThePrivacyPageAndLogOut() throws Exception {
		LrMeActivity me = loggedInMe();
		tap(me, "ll_settings");
		Activity settings = started(me);
		assertTrue(settings instanceof SettingsActivity);
		assertEquals(View.VISIBLE, view(settings, "logoutbtn").getVisibility());

		tap(settings, "yhys");
		// The text in the privacy dialog holds two clickable spans. The second opens
		// PrivateActivity with the title extra "隐私政策".
		TextView text = ShadowDialog.getLatestDialog().findViewById(com.lorrazo.wisq_account.R.id.tv_content);
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[1].onClick(text);
		Activity privacy = started(settings);
		assertTrue(privacy instanceof PrivateActivity);
		assertEquals("隐私政策", privacy.getIntent().getStringExtra("title"));

		// Logout completes asynchronously. Once it has, the settings screen shows its login
		// button.
		tap(settings, "logoutbtn");
		waitFor(() -> !UserApp.getInstance().isLoggedIn());
		assertEquals(View.VISIBLE, view(settings, "loginbtn").getVisibility());
	}

	@Test
	public void myPagesListWhatTheServerHoldsForTheUser() throws Exception {
		LrMeActivity me = loggedInMe();

		tap(me, "ll_myaccount");
		Activity account = started(me);
		assertEquals("我的账户", ((TextView) view(account, "middle_title")).getText().toString());

		// favourites: a course opens its lesson page; a long press removes one after the server agrees
		tap(me, "ll_mycollection");
		Activity favs = started(me);
		final ListView favList = view(favs, "my_collection_list");
		// The server holds three favourites for this user. Row 0 is a course, which opens
		// SqCulturalInfoActivity with Id "3001".
		waitFor(() -> rows(favList) == 3);
		favList.getAdapter().getView(0, null, favList).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent course = shadowOf(favs).getNextStartedActivity();
		assertEquals("com.lorrazo.sq_find.culture.SqCulturalInfoActivity", course.getComponent().getClassName());
		assertEquals("3001", course.getStringExtra("Id"));
		// A long press on row 1 asks for confirmation, and the row disappears once the server has
		// removed it.
		favList.getAdapter().getView(1, null, favList).performLongClick();
		dialog("删除").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(favList) == 2);

		tap(me, "ll_mymark");
		Activity marks = started(me);
		final ListView markList = view(marks, "list_view");
		waitFor(() -> rows(markList) == 1);

		tap(me, "ll_myranking");
		final Activity ranking = started(me);
		// The ranking text comes from the server and is polled until it matches.
		waitFor(() -> "第2名 用时1小时15分钟".equals(((TextView) view(ranking, "rank_text")).getText().toString()));

		tap(me, "ll_myevents");
		Activity events = started(me);
		final PullListFragment f = list(events, "frg_wxlist");
		// My events load into the fragment's header adapter. Each item map is keyed by the column
		// name "标题".
		waitFor(() -> f.headerAdapter.getCount() == 1);
		assertEquals("楼道清洁日", f.headerAdapter.getItemMap(0).get("标题"));
	}

	@Test
	public void aCommentOnAnAlbumPostShowsInMyComments() throws Exception {
		LrMeActivity me = loggedInMe();
		tap(me, "ll_myablum");
		Activity album = started(me);
		final PullListFragment posts = list(album, "frg_wxlist");
		waitFor(() -> posts.headerAdapter.getCount() == 1);
		// The comment button on the first post opens the reply bar. Sending a reply adds a
		// wxreplies row whose replyToId is 7001.
		posts.headerAdapter.getView(0, null, posts.refreshLayout).findViewById(com.lorrazo.wisq_account.R.id.tv_comment).performClick();
		assertEquals(View.VISIBLE, view(album, "banjiquan_shuru").getVisibility());
		((TextView) view(album, "et_reply")).setText("说得好");
		tap(album, "btn_reply_send");
		waitFor(() -> server.table("wxreplies").stream().anyMatch(r -> "7001".equals(r.get("replyToId"))));

		tap(me, "ll_mycomment");
		Activity comments = started(me);
		final PullListFragment list = list(comments, "comment_fragment");
		waitFor(() -> list.headerAdapter.getCount() == 1);
		// The same reply then appears under my comments, keyed "content".
		assertEquals("说得好", list.headerAdapter.getItemMap(0).get("content"));
	}

	@Test
	public void findPeopleOpensTheirPageAndAsksThemAsAFriend() throws Exception {
		loggedInMe();
		// Searching by phone number through the IME search action finds one user. Opening that
		// user gives a page for userId 1002, and adding the friend records a request with resId
		// "1002".
		Activity search = open(host, "act://com.lorrazo.sq_account.myinfo.AnSearchActivity/?checkLogin=4");
		TextView input = view(search, "search_input");
		input.setText("13800000002");
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		final ListView found = view(search, "search_list");
		waitFor(() -> rows(found) == 1);
		found.getAdapter().getView(0, null, found).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity page = started(search);
		assertEquals("1002", page.getIntent().getStringExtra("userId"));
		waitFor(() -> "李四".equals(((TextView) view(page, "realname")).getText().toString()));
		tap(page, "btn_add_friend");
		waitFor(() -> dialog("提示") != null);
		assertEquals("1002", server.table("friend_requests").get(0).get("resId"));
	}

	@Test
	public void myInfoPageEntersTheUsersOwnPage() throws Exception {
		loggedInMe();
		Activity info = open(host, "act://com.lorrazo.sq_account.myinfo.EnterInfoActivity/");
		tap(info, "ll_myhomepage");
		Activity page = started(info);
		waitFor(() -> "张三".equals(((TextView) view(page, "realname")).getText().toString()));
	}

	@Test
	public void aReadersPageListsTheirBooksAndTheTabShowsTheEmptyRanking() throws Exception {
		loggedInMe();
		// This is the user's own reader page (USERID 1001): one book is listed and no_data is
		// hidden. The tab shows an empty ranking, and following records a request with resId
		// "1001".
		Activity page = open(host, "act://com.lorrazo.sq_account.myinfo.FriendReadInfoActivity/?USERID=1001&USERNAME=13800000001");
		final ListView books = view(page, "collection_list");
		waitFor(() -> rows(books) == 1);
		assertEquals(View.GONE, view(page, "no_data").getVisibility());
		tap(page, "tab_view");
		assertEquals(View.VISIBLE, view(page, "rank_list").getVisibility());
		assertEquals(View.VISIBLE, view(page, "no_data").getVisibility());
		tap(page, "follow_button");
		waitFor(() -> dialog("提示") != null);
		assertEquals("1001", server.table("friend_requests").get(0).get("resId"));
	}

	private static PullListFragment list(Activity a, String id) {
		// Resolves the id name to a resource id at runtime. The cast requires a
		// CtFragmentActivity, and the fragment found is cast to PullListFragment.
		return (PullListFragment) ((CtFragmentActivity) a).findFragment(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}
}
