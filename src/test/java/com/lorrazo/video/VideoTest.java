package com.lorrazo.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_daren.MediaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Playing a daren video from its route, with like and collect. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends MediaTestSupport {

	private static AliVcMediaPlayer player(Activity a) throws Exception {
		Field f = AliyunPlayerActivity.class.getDeclaredField("player");
		f.setAccessible(true);
		return (AliVcMediaPlayer) f.get(a);
	}

	@Test
	public void videoPlaysPausesAndTakesLikeAndCollect() throws Exception {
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
		assertEquals("3", ((TextView) view(p, "tv_praise")).getText().toString());

		tap(p, "surfaceView");
		assertEquals(4, player(p).getPlayerState());
		assertEquals(View.VISIBLE, view(p, "play").getVisibility());
		tap(p, "play");
		assertEquals(2, player(p).getPlayerState());

		int zan = UserApp.getInstance().getDataUpdateCounter("ZANCOUNT");
		tap(p, "ll_praise");
		waitFor(() -> "4".equals(((TextView) view(p, "tv_praise")).getText().toString()));
		assertEquals(zan + 1, UserApp.getInstance().getDataUpdateCounter("ZANCOUNT"));
		assertEquals("cmd://wx_unpraise", view(p, "ll_praise").getTag());

		tap(p, "ll_collect");
		waitFor(() -> "已收藏".equals(((TextView) view(p, "tv_collect")).getText().toString()));
		Activity again = open(host, "act://videoDetails/?itemId=5001");
		waitFor(() -> "已收藏".equals(((TextView) view(again, "tv_collect")).getText().toString()));
	}

	@Test
	public void loggedOutLikeAsksForLogin() throws Exception {
		Activity p = open(host, "act://videoDetails/?itemId=5001");
		waitFor(() -> view(p, "layout_function").getVisibility() == View.VISIBLE);
		tap(p, "ll_praise");
		assertNotNull(dialog("尚未登录"));
		assertEquals(0, server.table("hits").size());
	}

	@Test
	public void uploadChecksInOrderThenRegistersTheUploadedVideo() throws Exception {
		logIn("13800000001");
		File clip = File.createTempFile("clip", ".mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[]{0, 0, 0, 24});
		}
		ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		VideoUploadActivity up = (VideoUploadActivity) start(new Intent(host, VideoUploadActivity.class).putExtra("videoPath", clip.getAbsolutePath()));
		View upload = CtActEnvHelper.findViewByTag(up.getWindow().getDecorView(), "cmd://upload/");
		upload.performClick();
		assertEquals("请选择视频分类", ShadowToast.getTextOfLatestToast());
		Field type = VideoUploadActivity.class.getDeclaredField("typeId");
		type.setAccessible(true);
		type.set(up, "1");
		upload.performClick();
		assertEquals("请输入视频标题", ShadowToast.getTextOfLatestToast());
		((EditText) view(up, "publish_title")).setText("新视频");
		waitFor(() -> "sts-token".equals(up.securityToken));
		upload.performClick();
		waitFor(() -> ShadowToast.showedToast("上传成功！"));
		String videoId = String.valueOf(server.table("vodvideos").get(server.table("vodvideos").size() - 1).get("videoId"));
		assertEquals(1, server.table("daren_works").stream().filter(r -> videoId.equals(r.get("阿里云视频编号"))).count());
	}
}
