/*
 * Tests draft reopening, the media picker and the file browser. Drafts are saved through
 * DraftHelper under a table name and key; reopen then opens SqDraftsActivity for that table, taps
 * its single row and returns the intent for the publish screen it starts. The picker reads
 * pictures through DeviceMedia, a provider registered under the MediaStore authority that answers
 * every query with the rows the test put in its static cursor. The file tests create real files
 * under external storage and drive FileManageActivity through its list.
 */
package com.lorrazo.sq_account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.selectlist.FileInfo;
import com.lorrazo.sq_common.selectlist.FileManageActivity;
import com.lorrazo.sq_common.selectlist.SelectMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.StandInTest;

/** Drafts reopening in their publish screens, the media picker over the device's media store, the file browser. */
@RunWith(RobolectricTestRunner.class)
public class DraftsAndMediaTest extends StandInTest {

	/** The device's media store, holding the rows a test gives. */
	public static class DeviceMedia extends android.content.ContentProvider {
		/**
		 * Static so a test can fill it before the provider is registered. query returns this same
		 * cursor for any Uri, projection or selection.
		 */
		static MatrixCursor rows;

		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return rows; }
		/**
		 * Type lookups and writes do nothing and return null or 0.
		 */
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Opens the drafts of table (as the publish areas do), taps the first and answers the screen it starts. */
	private Intent reopen(String table, Integer eventType) throws Exception {
		// draftTableName selects the table, and eventType narrows the sq_event1 drafts. Without it
		// the one row is e1 (eventType "0"); with 2 the one row is g1.
		Intent i = new Intent(host, SqDraftsActivity.class).putExtra("draftTableName", table);
		if (eventType != null) i.putExtra("eventType", eventType);
		SqDraftsActivity drafts = Robolectric.buildActivity(SqDraftsActivity.class, i).setup().get();
		ListView list = view(drafts, "lv_drafts");
		// Exactly one draft row is expected for the given table and eventType.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The drafts screen finishes after starting the publish screen, which is returned for its
		// extras.
		assertTrue(drafts.isFinishing());
		return shadowOf(drafts).getNextStartedActivity();
	}

	@Test
	public void draftsReopenInThePublishScreenOfTheirTable() throws Exception {
		DraftHelper.saveDraft(host, "sq_event1", "e1", Collections.<String, Object>singletonMap("eventType", "0"));
		DraftHelper.saveDraft(host, "sq_event1", "g1", Collections.<String, Object>singletonMap("eventType", "2"));
		DraftHelper.saveDraft(host, "sq_cultural", "c1", Collections.<String, Object>singletonMap("title", "剪纸课"));
		DraftHelper.saveDraft(host, "AlarmDraft", "a1", Collections.<String, Object>singletonMap("title", "楼道堆物"));

		Intent event = reopen("sq_event1", null);
		// sq_event1 drafts reopen in SqPublishEventActivity with the draft key, or in the
		// group-coupon screen for eventType 2.
		assertEquals("com.lorrazo.sq_events.publish.SqPublishEventActivity", event.getComponent().getClassName());
		assertEquals("e1", event.getStringExtra("draftKey"));
		Intent group = reopen("sq_event1", 2);
		assertEquals("com.lorrazo.sq_coupon.SqPublishGroupConponActivity", group.getComponent().getClassName());
		assertEquals("g1", group.getStringExtra("draftKey"));
		Intent cultural = reopen("sq_cultural", null);
		assertEquals("com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity", cultural.getComponent().getClassName());
		// Cultural drafts get their table name as the extra "draftTable".
		assertEquals("sq_cultural", cultural.getStringExtra("draftTable"));
		Intent alarm = reopen("AlarmDraft", null);
		assertEquals("com.lorrazo.sq_find.multi.SqPublishMultiActivity", alarm.getComponent().getClassName());
		assertEquals("a1", alarm.getStringExtra("draftKey"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mediaPickerGroupsThePicturesByFolderAndReturnsThePicked() throws Exception {
		// Two paths sit in /sdcard/DCIM and one in /sdcard/Download, so the folder list has the
		// all-pictures entry plus these two folders.
		MatrixCursor pictures = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		pictures.addRow(new Object[] {"/sdcard/DCIM/a.jpg"});
		pictures.addRow(new Object[] {"/sdcard/DCIM/b.jpg"});
		pictures.addRow(new Object[] {"/sdcard/Download/c.png"});
		DeviceMedia.rows = pictures;
		// Registered under MediaStore.AUTHORITY, so the picker's media store queries reach
		// DeviceMedia.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class,
				new Intent(host, SelectMediaActivity.class).putExtra("MAX_NUM", 2)).setup().get();
		GridView grid = view(picker, "gridview");
		// Before any folder is chosen, all three pictures show.
		assertEquals(3, grid.getAdapter().getCount());

		// the folder list: all pictures, DCIM, Download; choosing Download shows its one picture
		tap(picker, "btn_select");
		android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView dirs = popup.getContentView().findViewById(com.lorrazo.sq_common.R.id.lv_dir);
		assertEquals(3, dirs.getAdapter().getCount());
		// Position 2 is Download. The grid shrinks to its one picture, and the button shows the
		// folder path.
		dirs.performItemClick(null, 2, 2);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("/sdcard/Download", ((TextView) view(picker, "btn_select")).getText().toString());

		// Ticks the check box in row 0's view, which is c.png. btn_ok then returns the picked
		// paths as the serializable list "intent_selected_picture".
		grid.getAdapter().getView(0, null, grid).findViewById(com.lorrazo.sq_common.R.id.check).performClick();
		tap(picker, "btn_ok");
		assertTrue(picker.isFinishing());
		List<String> picked = (List<String>) shadowOf(picker).getResultIntent().getSerializableExtra("intent_selected_picture");
		assertEquals(Collections.singletonList("/sdcard/Download/c.png"), picked);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fileBrowserEntersFoldersAndReturnsTheChosenFiles() throws Exception {
		// Creates Movies with one video and one text file under external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
		dir.mkdirs();
		new File(dir, "clip.mp4").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		FileManageActivity files = Robolectric.buildActivity(FileManageActivity.class, new Intent(host, FileManageActivity.class)).setup().get();
		ListView list = view(files, "listShow");
		int movies = -1;
		// Finds the Movies row by name, since its position in the listing depends on the storage
		// contents. movies stays -1 if it is absent.
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if ("Movies".equals(((File) list.getAdapter().getItem(p)).getName())) movies = p;
		list.performItemClick(null, movies, movies);
		// Entering a folder shows its canonical path in the address bar.
		assertEquals(dir.getCanonicalPath(), ((TextView) view(files, "addressbar_local_text")).getText().toString());
		assertEquals(1, list.getAdapter().getCount()); // videos only
		// Tapping the video selects it, and the complete button counts the selection as "完成(1)".
		list.performItemClick(null, 0, 0);
		assertEquals("完成(1)", ((TextView) view(files, "btn_complete")).getText().toString());
		tap(files, "btn_complete");
		// The chosen files come back as an ArrayList of FileInfo in the extra "fileList".
		ArrayList<FileInfo> chosen = (ArrayList<FileInfo>) shadowOf(files).getResultIntent().getSerializableExtra("fileList");
		assertEquals("clip.mp4", chosen.get(0).getName());
	}

	@Test
	public void aLongPressOnAFileOpensItInAViewer() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
		dir.mkdirs();
		new File(dir, "clip.mp4").createNewFile();
		FileManageActivity files = Robolectric.buildActivity(FileManageActivity.class, new Intent(host, FileManageActivity.class)).setup().get();
		ListView list = view(files, "listShow");
		int movies = -1;
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if ("Movies".equals(((File) list.getAdapter().getItem(p)).getName())) movies = p;
		list.performItemClick(null, movies, movies);
		assertNotNull(list.getOnItemLongClickListener());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent viewer = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/*", viewer.getType());
		assertEquals("content", viewer.getData().getScheme()); // a file:// Uri throws on 7.0+
	}
}
