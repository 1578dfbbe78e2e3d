/*
 * Tests the share board and the share dialog that ShareHelper opens. Board entries are found by
 * their visible text in every window held by the host's window manager. ShareAction.answerShared
 * is a static switch that makes the Umeng share answer as shared instead of cancelled, and it is
 * reset before and after each test. Platform entries stay hidden until their keys are set as city
 * info. With no link or no platform left, sharing falls back to an ACTION_CHOOSER intent. Outcomes
 * are checked through started intents, toasts, broadcasts and the test server's hits table.
 */
package com.lorrazo.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActivity;
import com.lorrazo.common.helpers.ShareHelper;
import com.lorrazo.share.datatype.ShareExtraContent;
import com.lorrazo.share.model.ShareContent;
import com.umeng.socialize.ShareAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.StandInTest;

/** The share board and the share dialog, as the screens reach them (common ShareHelper, app://share/). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends StandInTest {

	@Before
	public void setUp() throws Exception {
		// answerShared is static, so it is reset on both sides of every test.
		ShareAction.answerShared = false;
	}

	@After
	public void tearDown() {
		ShareAction.answerShared = false;
	}

	/** The shown share board entry with that text, or null. */
	private TextView entry(String text) {
		// The board shows in its own window, so every root view the shadow window manager holds is
		// searched, not just the host's layout.
		ShadowWindowManagerImpl wm = Shadow.extract(host.getWindowManager());
		for (View root : wm.getViews()) {
			TextView t = find(root, text);
			if (t != null) return t;
		}
		return null;
	}

	private static TextView find(View v, String text) {
		// Requires an exact text match and isShown(), so views that are not on screen are skipped.
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && v.isShown()) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	private ShareContent content() {
		ShareContent sc = new ShareContent();
		// The link points at the test server's /invite path.
		sc.setUrl("http://" + server.address() + "/invite");
		sc.setTitle("分享爱社区APP");
		return sc;
	}

	@Test
	public void boardDropsPlatformsWithoutKeysAndSystemShareOpensTheChooser() throws Exception {
		// With no platform keys set, the four app entries are absent. "更多" opens a chooser titled
		// "请选择分享方式" whose inner ACTION_SEND intent carries the message as EXTRA_TEXT and the
		// content title as EXTRA_SUBJECT.
		ShareHelper.share(host, "share", "分享", "Hi，一起加入", content());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(entry("微信"));
		assertNull(entry("朋友圈"));
		assertNull(entry("QQ"));
		assertNull(entry("微博"));
		entry("更多").performClick();
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("请选择分享方式", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hi，一起加入", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("分享爱社区APP", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// a picture file goes to the other app through the app's FileProvider, readable by it
		File picture = new File(host.getFilesDir(), "share.png");
		// Copies a picture from the stubs folder into the app's files directory, so the shared
		// file exists on disk.
		java.nio.file.Files.copy(new File("stubs/server/files/clip.png").toPath(), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ShareContent withPicture = content();
		withPicture.setImage(picture.getPath());
		ShareHelper.share(host, "share", "分享", "Hi", withPicture);
		shadowOf(Looper.getMainLooper()).idle();
		entry("更多").performClick();
		Intent sendPicture = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content", ((android.net.Uri) sendPicture.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		assertTrue((sendPicture.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void platformWithKeysSharesThroughUmengCancelledUnlessTheTestSaysShared() throws Exception {
		// With the WeiXin id and secret set, the "微信" and "朋友圈" entries show, while QQ stays
		// hidden.
		UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_ID_WEIXIN", "wxid");
		UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_SECRET_WEIXIN", "wxsecret");
		ShareContent sc = content();
		// Item id 77 is what identifies this share's hit in the server's hits table.
		sc.setItemId("77");
		ShareHelper.share(host, "share", "分享", "Hi", sc);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(entry("QQ"));
		entry("微信").performClick();
		// While answerShared is false the share is cancelled, so no hit is recorded for item 77.
		assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
		assertFalse(server.table("hits").stream().anyMatch(h -> "77".equals(h.get("itemId"))));

		// Shared: the board is opened anew, "朋友圈" succeeds, a SHARE_SUCCESS broadcast names
		// platform "4", and the server records a hit with hitType "3".
		ShareAction.answerShared = true;
		ShareHelper.share(host, "share", "分享", "Hi", sc);
		shadowOf(Looper.getMainLooper()).idle();
		entry("朋友圈").performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		Intent done = shadowOf(UserApp.getInstance()).getBroadcastIntents().stream()
				.filter(i -> "SHARE_SUCCESS".equals(i.getAction())).findFirst().get();
		assertEquals("4", done.getStringExtra("platform"));
		waitFor(() -> server.table("hits").stream().anyMatch(h -> "77".equals(h.get("itemId")) && "3".equals(h.get("hitType"))));
	}

	@Test
	public void sinaWithoutALinkFallsBackToTheChooser() {
		UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_ID_SINA", "sinaid");
		UserApp.getInstance().setCityInfo("APP_SETTINGS.SHARE_KEY_SINA", "sinakey");
		// The content has no URL, so tapping "微博" shows a toast and falls back to the chooser even
		// though the Sina keys are set.
		ShareContent sc = new ShareContent();
		sc.setTitle("无链接");
		ShareHelper.share(host, "share", "分享", "Hi", sc);
		shadowOf(Looper.getMainLooper()).idle();
		entry("微博").performClick();
		assertEquals("没有分享链接，使用默认分享功能", ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivity().getAction());
	}

	@Test
	public void nothingToShareIsToldAndShowsNoBoard() {
		UserApp.gotoUrlWithContext(host, "app://share/?title=&msg=");
		assertEquals("没有可分享的内容", ShadowToast.getTextOfLatestToast());
		assertNull(entry("更多"));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void shareDialogListsTheExtraContentsPlatformsAndSharesOnTheChosenOne() {
		ShareExtraContent content = new ShareExtraContent();
		content.setUrl("http://" + server.address() + "/page");
		content.setTitle("页面");
		// The dialog lists the content's platforms, three by default with "微信" first. Item 0 goes
		// through ShareAction, which cancels because answerShared is false, and ShareAction.last
		// records the message text.
		ShareHelper.showShare(host, "share", "分享", "页面简介", content);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分享", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		assertEquals("微信", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
		assertEquals("页面简介", ShareAction.last.text);

		// With WeiXin and QQQZone removed, the first item left starts the system chooser.
		content.removePlatform(ShareExtraContent.Platform.WeiXin);
		content.removePlatform(ShareExtraContent.Platform.QQQZone);
		ShareHelper.showShare(host, "share", "分享", "页面简介", content);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivity().getAction());
	}
}
