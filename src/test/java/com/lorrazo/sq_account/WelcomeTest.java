/*
 * Drives the welcome screen, the web-to-app link screen, the file downloader and the web file
 * cache under Robolectric, checking each against tables and files the server object provides. The
 * first test depends on order: a first WelcomeActivity start goes on to MainActivity, whose setup
 * writes the ad image to the cache, and only then does a second start show the ad with its
 * countdown. The downloader and cache tests compare saved file lengths with the same file under
 * stubs/server/files, so a partly written file fails them.
 */
package com.lorrazo.sq_account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebFileLoader;

import cn.selritro.aisq.main.AdImageCache;
import cn.selritro.aisq.main.FileDownloader;
import cn.selritro.aisq.main.MainActivity;
import cn.selritro.aisq.main.WebToAppActivity;
import cn.selritro.aisq.main.WelcomeActivity;
import server.StandInTest;

/** The start's welcome ad, links into the app, the downloader and the web file cache, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends StandInTest {

	@Test
	public void theNextStartShowsTheAdTheMainScreenCachedItsTapOpensTheAdPageAndSkipOpensTheMainScreen() throws Exception {
		// Takes the first home_ads row whose type is "2" and rewrites its image path and click URL
		// in that row map; get() throws NoSuchElementException if no row has that type.
		Map<String, Object> ad = server.table("home_ads").stream().filter(r -> "2".equals(r.get("type"))).findFirst().get();
		ad.put("AD_IMAGE_URL", "/welcome_ad.png");
		// The click URL is absolute, built from server.address(), and the ad page intent's url
		// extra must later equal exactly this string.
		ad.put("CLICKURL", server.address() + "/week.html");
		// Grants these permissions on the application shadow before any activity is built, so the
		// screens under test find them already granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);

		// first start of this version: no guide pictures are set, so it goes on to the main screen, which caches the ads
		WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Runs the queued main-looper tasks so the welcome screen's posted work is done before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, main).setup();
		// The cached image path is derived from host and the ad's image path; the test holds here
		// until MainActivity has written that file, since the second start below expects the ad to
		// show.
		File cached = new File(AdImageCache.getCachedImagePath(host, "/welcome_ad.png"));
		waitFor(cached::exists);

		// next start: the ad counts down from 3 s; a tap opens the main screen and the ad's page over it
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The ad view must be visible and the countdown must start at "3s"; waiting for "2s"
		// confirms the countdown ticks before the tap.
		assertEquals(View.VISIBLE, view(welcome, "iv_ad").getVisibility());
		assertEquals("3s", ((TextView) view(welcome, "tv_time")).getText().toString());
		waitFor(() -> "2s".equals(((TextView) view(welcome, "tv_time")).getText().toString()));
		tap(welcome, "iv_ad");
		Set<String> opened = new HashSet<String>();
		Intent web = null;
		// Drains every started intent, since one tap starts more than one activity; the one whose
		// class name ends with SqWebViewActivity is kept so its url extra can be checked.
		for (Intent i; (i = shadowOf(welcome).getNextStartedActivity()) != null; ) {
			opened.add(i.getComponent().getClassName());
			if (i.getComponent().getClassName().endsWith("SqWebViewActivity")) web = i;
		}
		assertTrue(opened.contains(MainActivity.class.getName()));
		assertNotNull(web);
		assertEquals(server.address() + "/week.html", web.getStringExtra("url"));
		assertTrue(welcome.isFinishing());

		// 跳过 opens the main screen before the countdown ends
		WelcomeActivity skipped = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping tv_jump before the countdown ends must start MainActivity and finish the welcome
		// screen.
		tap(skipped, "tv_jump");
		assertEquals(MainActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
		assertTrue(skipped.isFinishing());
	}

	@Test
	public void aLinkOpensTheAppUrlItCarries() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/e?app_click_url=" + Uri.encode("act://culturalinfo/?Id=3001")));
		WebToAppActivity web = Robolectric.buildActivity(WebToAppActivity.class, link).setup().get();
		Intent next = shadowOf(web).getNextStartedActivity();
		assertEquals("com.lorrazo.sq_find.culture.SqCulturalInfoActivity", next.getComponent().getClassName());
		assertEquals("3001", next.getStringExtra("Id"));
		assertTrue(web.isFinishing());
	}

	@Test
	public void downloaderFetchesTheFileWithItsProgressAndOpensIt() throws Exception {
		// saveDir is a private static field read by reflection; the old file is deleted first so
		// the length check can only pass from this download.
		File saved = new File((String) ReflectionHelpers.getStaticField(FileDownloader.class, "saveDir"), "sydoor.apk");
		saved.delete();
		// The fourth argument names the file kind; for "apk" the finished download must start an
		// intent with the Android package-archive MIME type.
		new FileDownloader(host, "/aisq-update.apk", "sydoor.apk", "apk", false).start();
		assertTrue(dialog("文件下载中.....").isShowing());
		// The progress dialog closing marks the end of the download.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(new File("stubs/server/files/aisq-update.apk").length(), saved.length());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());

		// a zip is saved whole too
		File zip = new File(saved.getParentFile(), "pack.zip");
		zip.delete();
		// The same source file saved under a zip name and kind must match the source length, so
		// the zip is stored as a whole file.
		new FileDownloader(host, "/aisq-update.apk", "pack.zip", "zip", false).start();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(new File("stubs/server/files/aisq-update.apk").length(), zip.length());
	}

	@Test
	public void webFileCacheGivesOnlyFinishedDownloads() throws Exception {
		String url = server.address() + "/aisq-update.apk";
		// Mounted external storage with 1 << 20 blocks, 1 << 19 free and 1 << 19 available is
		// registered for the storage directory, so storage reads as present with room.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		CtWebFileLoader loader = new CtWebFileLoader();
		// With no loading message and dontUseAsyncTask set, the cache is read right after init
		// returns, so the download must already be complete by then.
		loader.loadingMessage = null;
		loader.dontUseAsyncTask = true;
		loader.init(host, null, url);
		// loadFilesFromCache takes a map holding FILEURL and returns a map from that URL to the
		// cached file's path.
		Object file = CtWebFileLoader.loadFilesFromCache(Collections.singletonMap("FILEURL", url)).get(url);
		assertEquals(new File("stubs/server/files/aisq-update.apk").length(), new File((String) file).length());
		// while a download runs, or after one failed midway, its record holds the start time
		Map<String, Object> running = new HashMap<String, Object>();
		running.put("id", url);
		running.put("cache_file", file);
		running.put("download_time", System.currentTimeMillis());
		UserApp.getInstance().getCacheData("sqldb://" + CtWebFileLoader.TABLE_CT_FILE_CACHE + "/put", running);
		assertNull(CtWebFileLoader.loadFilesFromCache(Collections.singletonMap("FILEURL", url)).get(url));
	}
}
