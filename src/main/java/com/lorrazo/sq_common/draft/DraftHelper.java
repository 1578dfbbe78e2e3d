package com.lorrazo.sq_common.draft;

import android.content.Context;

import com.lorrazo.ba.app.LocalDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local drafts of the publish screens, one table each ("sq_event1", "sq_instruction", ...), in the
 * app's local database. A draft row is keyed by "keyId" and carries "title", "cover" and
 * "updateTime", which SqDraftsActivity lists, plus the fields of its screen.
 */
public class DraftHelper {

	public static boolean hasDraft(Context ctx, String table) {
		return new LocalDbHelper(ctx).queryRecords(table, new HashMap()).size() > 0;
	}

	/** Whether table holds a draft matching prm ("WhereClause" and column values, as LocalDbHelper takes them). */
	public static boolean hasDrafts(Context ctx, String table, Map<String, Object> prm) {
		return new LocalDbHelper(ctx).queryRecords(table, new HashMap<String, Object>(prm)).size() > 0;
	}

	/** Saves the shop sign-up form (SqPublishBusinessActivity) as draft key of "sq_business". */
	public static void saveBusinessDraft(Context ctx, String key, String cover, String sqId, String sqName,
			String businessType, String title, String address, String lat, String lng, String startTime,
			String endTime, String phone, String hasWifi, String canPark, String intro,
			List<Map<String, Object>> pics, String licence) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("cover", cover);
		row.put("sqId", sqId);
		row.put("sqName", sqName);
		row.put("businessType", businessType);
		row.put("title", title);
		row.put("address", address);
		row.put("lat", lat);
		row.put("lng", lng);
		row.put("startTime", startTime);
		row.put("endTime", endTime);
		row.put("phone", phone);
		row.put("ishasWifi", hasWifi);
		row.put("iscanPart", canPark);
		row.put("intro", intro);
		Map<String, Object> items = new HashMap<String, Object>();
		items.put("picItems", pics);
		row.put("listItems", com.lorrazo.ba.app.DataUtils.toJson(items));
		row.put("otherData", licence);
		saveDraft(ctx, "sq_business", key, row);
	}

	/**
	 * Saves the daren article form (DarenPublishArticleActivity) as draft key of "DarenDraft": cover,
	 * title, content, rangeLevel, type, and the steps as JSON {"listdata": items} under "data".
	 */
	public static void saveDraft(Context ctx, String key, List<Map<String, Object>> items, List<Map<String, Object>> attachments,
			String cover, String title, String content, String rangeLevel, String typeId, String typeName) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("cover", cover);
		row.put("title", title);
		row.put("content", content);
		row.put("rangeLevel", rangeLevel);
		row.put("typeId", typeId);
		row.put("typeName", typeName);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("listdata", items);
		row.put("data", com.lorrazo.ba.app.DataUtils.toJson(data));
		saveDraft(ctx, "DarenDraft", key, row);
	}

	/** The draft of table whose keyId is key, or null. */
	public static Map<String, Object> loadDraft(Context ctx, String table, String key) {
		HashMap<String, Object> prm = new HashMap<String, Object>();
		prm.put("keyId", key);
		List<Map<String, Object>> rows = new LocalDbHelper(ctx).queryRecords(table, prm);
		return rows.size() > 0 ? rows.get(0) : null;
	}

	/** Saves values as the draft key of table (replacing it), stamped with the time. */
	public static void saveDraft(Context ctx, String table, String key, Map<String, Object> values) {
		Map<String, Object> row = new HashMap<String, Object>(values);
		row.put("keyId", key);
		row.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		deleteDraft(ctx, table, "keyId", key);
		new LocalDbHelper(ctx).saveRecord(table, row);
	}

	/** Deletes the drafts of table whose column keyColumn equals key. */
	public static void deleteDraft(Context ctx, String table, String keyColumn, String key) {
		HashMap<String, Object> prm = new HashMap<String, Object>();
		prm.put(keyColumn, key);
		new LocalDbHelper(ctx).deleteRecords(table, prm);
	}
}
