package com.lorrazo.ba.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * app的数据缓存：表ct_cache(name,tag,key,blob_val,expire_time)，name为缓存名（如url_json_data、ctsys_cv、
 * ct_image_cache），tag为分类（如cv的缓存类型），key为缓存键，expire_time为过期时刻（毫秒，0为不过期）。
 * 另执行本地数据表的sqldb://表名/命令 URL（init、getobj、put、remove、clear）。
 */
public class DataCache {
    private static final String TABLE = "ct_cache";
    private final SQLiteOpenHelper dbHelper;
    private final LocalDbHelper localDb;

    public DataCache(UserApp app) {
        // The primary key (name, key) makes the REPLACE in putData overwrite an entry with the
        // same name and key, while the same key may still appear under different names.
        dbHelper = new SQLiteOpenHelper(app, "ba_cache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (name TEXT NOT NULL, tag TEXT, key TEXT NOT NULL,"
                        + " blob_val BLOB, expire_time INTEGER, PRIMARY KEY (name, key))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Local tables go to a separate database file, so clearAll empties only the cache table
        // and leaves them in place.
        localDb = new LocalDbHelper(app);
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper opens or creates the file on the first call and hands back the same
        // open database after that.
        return dbHelper.getWritableDatabase();
    }

    /** 返回含 "expire_time"(Long)、"blob_val"(byte[])、"tag" 的Map，无记录时为null **/
    public synchronized Map<String, Object> queryCache(String name, String key) {
        // No expiry test here: a row that has expired is still returned, and callers such as
        // getItem and hasItem treat it as present.
        Cursor c = db().rawQuery("SELECT tag, blob_val, expire_time FROM " + TABLE + " WHERE name=? AND key=?",
                new String[]{name, key});
        try {
            if (!c.moveToFirst()) return null;
            Map<String, Object> ret = new HashMap<String, Object>();
            ret.put("tag", c.getString(0));
            ret.put("blob_val", c.getBlob(1));
            ret.put("expire_time", c.getLong(2));
            return ret;
        } finally {
            c.close();
        }
    }

    /** 保存缓存，expireTime为有效时长（毫秒），<=0为不过期 **/
    public synchronized void putData(String key, String name, String tag, Object data, long expireTime) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("tag", tag);
        cv.put("key", key);
        cv.put("blob_val", toBytes(data));
        // Example: expireTime 60000 at time T stores T+60000, while 0 or a negative value stores
        // 0; the expire_time<=0 test in getCachedData and the expire_time>0 test in purge both
        // rely on 0 meaning "never expires".
        cv.put("expire_time", expireTime > 0 ? System.currentTimeMillis() + expireTime : 0L);
        db().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 取缓存键对应的未过期数据（任意缓存名） **/
    public synchronized Object getCachedData(String key) {
        // Matches on key alone across all cache names; when several names hold the key, no ORDER
        // BY decides which row is returned first.
        Cursor c = db().rawQuery("SELECT blob_val FROM " + TABLE + " WHERE key=? AND (expire_time<=0 OR expire_time>?)",
                new String[]{key, Long.toString(System.currentTimeMillis())});
        try {
            return c.moveToFirst() ? fromBytes(c.getBlob(0)) : null;
        } finally {
            c.close();
        }
    }

    /** 是否有该名称的数据：本地数据表或缓存名 **/
    public synchronized boolean hasData(String name) {
        if (name == null) return false;
        // Local tables are checked first, so a table made by sqldb init counts as data even with
        // no cache row.
        if (localDb.hasTable(name)) return true;
        Cursor c = db().rawQuery("SELECT 1 FROM " + TABLE + " WHERE name=? LIMIT 1", new String[]{name});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** 删除缓存，name/tag/key为null的条件不限 **/
    public synchronized void removeData(String name, String tag, String key) {
        List<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        String[] cols = {"name", "tag", "key"};
        String[] vals = {name, tag, key};
        // Only non-null arguments become conditions. Example: ("a", null, "k") gives "name=? AND
        // key=?" with ["a", "k"]; all three null leave the where clause null, which deletes every
        // row.
        for (int i = 0; i < cols.length; i++) {
            if (vals[i] == null) continue;
            if (where.length() > 0) where.append(" AND ");
            where.append(cols[i]).append("=?");
            args.add(vals[i]);
        }
        db().delete(TABLE, where.length() > 0 ? where.toString() : null, args.toArray(new String[args.size()]));
    }

    public Object getItem(String key, String group) {
        Map<String, Object> m = queryCache(group, key);
        // The group is the cache name. A blob that cannot be deserialized also gives null, the
        // same as a missing row.
        return m == null ? null : fromBytes((byte[]) m.get("blob_val"));
    }

    public void saveItem(String key, String group, String value) {
        // Stored with no tag and an expiry of 0, so the item never expires.
        putData(key, group, null, value, 0);
    }

    public boolean hasItem(String key, String group) {
        return queryCache(group, key) != null;
    }

    /** 删除在time之前已过期的缓存 **/
    public synchronized void purge(long time) {
        // Example: time T deletes rows whose expiry lies between 0 and T; rows stored with 0 are
        // kept.
        db().delete(TABLE, "expire_time>0 AND expire_time<?", new String[]{Long.toString(time)});
    }

    public synchronized void clearAll() {
        db().delete(TABLE, null, null);
    }

    public synchronized void close() {
        dbHelper.close();
        localDb.close();
    }

    /**
     * 执行 sqldb://表名/命令?参数：init（按参数名建表）、getobj?id=（返回该行Map或null）、
     * put（params或URL参数为一行，插入或替换）、remove?id=、clear[?droptable=YES]（同时清除同名缓存）。
     */
    public Object getData(String url, Map<String, Object> params) {
        if (url == null || !url.startsWith("sqldb://")) return null;
        String path = url.substring(8);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int s = path.indexOf('/');
        String table = s >= 0 ? path.substring(0, s) : path;
        String cmd = s >= 0 ? path.substring(s + 1) : "";
        Map<String, Object> prms = NetUtil.parseUrlParams(url);
        if ("init".equals(cmd)) {
            // Only the parameter names are used here, and they become the columns; the values are
            // ignored.
            localDb.createTable(table, prms.keySet());
        } else if ("getobj".equals(cmd)) {
            // The copy is needed because queryRecords takes a HashMap parameter.
            HashMap<String, Object> where = new HashMap<String, Object>(prms);
            List<Map<String, Object>> rows = localDb.queryRecords(table, where);
            return rows.size() > 0 ? rows.get(0) : null;
        } else if ("put".equals(cmd)) {
            Map<String, Object> row = new HashMap<String, Object>(prms);
            // Entries from params are added after the URL parameters, so they win when a name
            // appears in both.
            if (params != null) row.putAll(params);
            localDb.saveRecord(table, row);
        } else if ("remove".equals(cmd)) {
            localDb.deleteRecords(table, prms);
        } else if ("clear".equals(cmd)) {
            if ("YES".equals(prms.get("droptable")))
                localDb.dropTable(table);
            else
                localDb.deleteRecords(table, null);
            // Cache rows named after the table are removed in both cases.
            removeData(table, null, null);
        }
        return null;
    }

    public static byte[] toBytes(Object data) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // data must be serializable; if it is not, the exception is wrapped in a
            // RuntimeException, so putData fails and nothing is written.
            ObjectOutputStream os = new ObjectOutputStream(bo);
            os.writeObject(data);
            os.close();
            return bo.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object fromBytes(byte[] bts) {
        // Null is returned for a null blob and for any failure to read, so callers cannot tell a
        // stored null from an unreadable blob.
        if (bts == null) return null;
        try {
            ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bts));
            try {
                return is.readObject();
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
