/*
 * Exercises the video detail screen, reached by its route with an item id, and the upload screen,
 * against server tables such as hits, vodvideos and daren_works. The player is read by reflection
 * from the screen's private field, and its state is compared with the raw numbers 2 and 4. Taps go
 * through view names or command tags. Which user is logged in decides what shows: the second test
 * user gets no delete button, the first gets it, and a logged-out like asks for login.
 */
package com.lorrazo.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_daren.DarenListFragment;
import com.lorrazo.sq_daren.MediaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/** Playing a daren video from its route: like and un-like, collect, vote, share, the author's page, the creator's delete, a Wi-Fi to 4G switch; uploading one. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends MediaTestSupport {

	/**
	 * Reads the private player field of AliyunPlayerActivity. It throws if the class lacks the
	 * field and yields null before the player is set, so each poll below wraps it in a try and
	 * returns false on any exception.
	 */
	private static AliVcMediaPlayer player(Activity a) throws Exception {
		Field f = AliyunPlayerActivity.class.getDeclaredField("player");
		f.setAccessible(true);
		return (AliVcMediaPlayer) f.get(a);
	}

	@Test
	public void videoPlaysPausesTakesLikeCollectVoteAndShares() throws Exception {
		logIn("13800000002");
		Activity p = open(host, "act://videoDetails/?itemId=5001");
		waitFor(() -> {
			try {
				return player(p).getPlayerState() == 2;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("vod/vod-5001.mp4", player(p).getDataSource());
		assertEquals(View.VISIBLE, view(p, "layout_function").getVisibility());
		assertEquals(View.GONE, view(p, "deleteVideo").getVisibility());
		// The viewing user is not the creator, so the function row shows while delete stays
		// hidden; the praise count starts at 3.
		assertEquals("3", ((TextView) view(p, "tv_praise")).getText().toString());

		// Tapping the surface moves the player from state 2 to 4 and shows the play button, which
		// moves it back to 2.
		tap(p, "surfaceView");
		assertEquals(4, player(p).getPlayerState());
		assertEquals(View.VISIBLE, view(p, "play").getVisibility());
		tap(p, "play");
		assertEquals(2, player(p).getPlayerState());

		// A like raises the shown count from 3 to 4 and the app's ZANCOUNT counter by one. It also
		// swaps the view's tag to the un-praise command, so the same view undoes the like on the
		// next tap.
		int zan = UserApp.getInstance().getDataUpdateCounter("ZANCOUNT");
		tap(p, "ll_praise");
		waitFor(() -> "4".equals(((TextView) view(p, "tv_praise")).getText().toString()));
		assertEquals(zan + 1, UserApp.getInstance().getDataUpdateCounter("ZANCOUNT"));
		assertEquals("cmd://wx_unpraise", view(p, "ll_praise").getTag());

		tap(p, "ll_praise");
		waitFor(() -> "3".equals(((TextView) view(p, "tv_praise")).getText().toString()));
		assertEquals("cmd://wx_praise", view(p, "ll_praise").getTag());
		tap(p, "ll_collect");
		waitFor(() -> "已收藏".equals(((TextView) view(p, "tv_collect")).getText().toString()));
		tap(p, "ll_vote");
		waitFor(() -> "13".equals(((TextView) view(p, "tv_vote")).getText().toString()));
		assertEquals("投票成功！", ShadowToast.getTextOfLatestToast());

		// Sharing puts the player in state 4 before the share board pops up; the copy-link entry
		// is found by its text and must put a link ending in the video id on the clipboard.
		CtActEnvHelper.findViewByTag(p.getWindow().getDecorView(), "cmd://share/").performClick();
		assertEquals(4, player(p).getPlayerState());
		View board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ArrayList<View> copy = new ArrayList<View>();
		board.findViewsWithText(copy, "复制链接", View.FIND_VIEWS_WITH_TEXT);
		copy.get(0).performClick();
		assertEquals("复制链接成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/aManVideo.nx?videoId=vod-5001"));
		tap(p, "iv_pic");
		Intent author = shadowOf(p).getNextStartedActivity();
		assertEquals(com.lorrazo.sq_daren.DarenUserPageActivity.class.getName(), author.getComponent().getClassName());
		assertEquals("1001", author.getStringExtra("darenId"));

		// A second open of the same item shows the saved state: still collected, and the like tag
		// back to the praise command after the un-like.
		Activity again = open(host, "act://videoDetails/?itemId=5001");
		waitFor(() -> "已收藏".equals(((TextView) view(again, "tv_collect")).getText().toString()));
		assertEquals("cmd://wx_praise", view(again, "ll_praise").getTag());
	}

	@Test
	public void creatorDeletesHerVideoAndTheGridDropsIt() throws Exception {
		logIn("13800000001");
		// The grid fragment is hosted in a bare CtFragmentActivity and polled until its adapter
		// exists with four works.
		CtFragmentActivity tab = Robolectric.buildActivity(CtFragmentActivity.class).setup().get();
		DarenListFragment grid = DarenListFragment.newInstance("6");
		tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, grid).commitNow();
		RecyclerView rv = (RecyclerView) grid.getView().findViewById(com.lorrazo.sq_daren.R.id.recyclerview);
		waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 4);

		Activity p = open(host, "act://videoDetails/?itemId=5001");
		waitFor(() -> view(p, "deleteVideo").getVisibility() == View.VISIBLE);
		tap(p, "deleteVideo");
		// Confirming the dialog deletes the work and finishes the screen; the grid changes only
		// after refreshData, from 4 items to 3.
		dialog("提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> p.isFinishing());
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		grid.refreshData();
		waitFor(() -> rv.getAdapter().getItemCount() == 3);
	}

	@Test
	public void switchingFromWifiTo4GPausesAndAsks() throws Exception {
		// Wi-Fi is made the active network before the screen opens, so the later move to a mobile
		// network is a change rather than the starting state.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Activity p = open(host, "act://videoDetails/?itemId=5001");
		waitFor(() -> {
			try {
				return player(p).getPlayerState() == 2;
			} catch (Exception e) {
				return false;
			}
		});
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The connectivity broadcast is delivered only once the main looper idles. After that the
		// player must be in state 4 with a toast and a dialog, and the dialog's positive button
		// brings it back to state 2.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(4, player(p).getPlayerState());
		assertEquals("当前网络已切换为4G", ShadowToast.getTextOfLatestToast());
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, player(p).getPlayerState());
	}

	@Test
	public void loggedOutLikeAsksForLogin() throws Exception {
		Activity p = open(host, "act://videoDetails/?itemId=5001");
		waitFor(() -> view(p, "layout_function").getVisibility() == View.VISIBLE);
		tap(p, "ll_praise");
		assertNotNull(dialog("尚未登录"));
		// No login means no request: the hits table gets no row for item 5001.
		assertFalse(server.table("hits").stream().anyMatch(h -> "5001".equals(h.get("itemId"))));
	}

	@Test
	public void uploadChecksInOrderThenRegistersAVideoThatPlays() throws Exception {
		logIn("13800000001");
		File clip = File.createTempFile("clip", ".mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			// The clip is a four-byte temp file; the frame registered for its path at time 1 gives
			// frame reads on it an 8×8 bitmap.
			out.write(new byte[]{0, 0, 0, 24});
		}
		ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// the upload credentials can't be had: the screen says so
		UserApp.setServerAddr("http://127.0.0.1:1");
		// Only the first screen starts while the server address is unreachable, so its credential
		// fetch fails with a toast; the address is restored before the second screen starts.
		start(new Intent(host, VideoUploadActivity.class).putExtra("videoPath", clip.getAbsolutePath()));
		UserApp.setServerAddr(server.address());
		waitFor(() -> ShadowToast.showedToast("获取上传凭证失败"));
		VideoUploadActivity up = (VideoUploadActivity) start(new Intent(host, VideoUploadActivity.class).putExtra("videoPath", clip.getAbsolutePath()));
		View upload = CtActEnvHelper.findViewByTag(up.getWindow().getDecorView(), "cmd://upload/");
		upload.performClick();
		assertEquals("请选择视频分类", ShadowToast.getTextOfLatestToast());
		// The category check is passed by setting the private typeId field directly; after that,
		// the title check fails until a title is typed.
		Field type = VideoUploadActivity.class.getDeclaredField("typeId");
		type.setAccessible(true);
		type.set(up, "1");
		upload.performClick();
		assertEquals("请输入视频标题", ShadowToast.getTextOfLatestToast());
		((EditText) view(up, "publish_title")).setText("新视频");
		// Upload is tapped only once the security token has arrived from the credential fetch.
		waitFor(() -> "sts-token".equals(up.securityToken));
		upload.performClick();
		waitFor(() -> ShadowToast.showedToast("上传成功！"));
		// The newest vodvideos row is the registered video. The works row whose video number
		// column matches its videoId gives the item id used to open the detail screen, and the
		// player must load that vodvideos row's videoUrl.
		Map<String, Object> vod = server.table("vodvideos").get(server.table("vodvideos").size() - 1);
		Map<String, Object> work = server.table("daren_works").stream().filter(r -> vod.get("videoId").equals(r.get("阿里云视频编号"))).findFirst().get();
		Activity p = open(host, "act://videoDetails/?itemId=" + work.get("ID"));
		waitFor(() -> {
			try {
				return player(p).getPlayerState() == 2;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(vod.get("videoUrl"), player(p).getDataSource());
	}
}
