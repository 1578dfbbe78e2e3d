/*
 * Keeps tables in ba_local.db that are created on demand, with every column TEXT and named after
 * the keys of the data given. Table and column names are written into the SQL text through
 * checkName, and equality values are bound as ? arguments collected by buildWhere. queryRecords
 * and deleteRecords return an empty list or 0 when the table does not exist, and saveRecord
 * creates its table from the row's keys before inserting. onCreate and onUpgrade do nothing, since
 * no table exists until a caller asks for one.
 */
package com.lorrazo.ba.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据表（草稿箱、sqldb://表等），表按需创建，所有列均为文本。
 * 查询参数中 "WhereClause"/"OrderBy" 为调用方给出的SQL片段，其余键值作为等值条件（参数化）。
 */
public class LocalDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "ba_local.db";

    public LocalDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 表名、列名只能是字母数字下划线（不能作为SQL参数传入） **/
    public static String checkName(String name) {
        // The name must start with a letter or underscore and go on with letters, digits or
        // underscores; "2col", "a-b", an empty string and null all throw.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new CtRuntimeException("invalid db name: " + name);
        return name;
    }

    public synchronized boolean hasTable(String table) {
        // Looks the name up in sqlite_master as a bound argument, so this check needs no
        // checkName.
        Cursor c = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** 建表（已存在则不变），有id列时id为主键 **/
    public synchronized void createTable(String table, Iterable<String> columns) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(checkName(table)).append(" (");
        boolean first = true;
        for (String col : columns) {
            if (!first) sb.append(", ");
            sb.append(checkName(col)).append(" TEXT");
            // Making id the primary key lets the REPLACE in saveRecord overwrite a row with the
            // same id; a table without an id column gains a new row on each save.
            if ("id".equals(col)) sb.append(" PRIMARY KEY");
            first = false;
        }
        // Because of IF NOT EXISTS an existing table keeps its columns, so a later row with a
        // column the table lacks makes the insert fail, and saveRecord then throws.
        getWritableDatabase().execSQL(sb.append(")").toString());
    }

    public synchronized List<Map<String, Object>> queryRecords(String table, HashMap params) {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        if (!hasTable(checkName(table)))
            return ret;
        List<String> args = new ArrayList<String>();
        String where = buildWhere(params, args);
        // OrderBy is taken out here and skipped by buildWhere, so it never becomes an equality
        // condition.
        Object orderBy = params == null ? null : params.get("OrderBy");
        String sql = "SELECT * FROM " + table + where
                + (orderBy != null && orderBy.toString().length() > 0 ? " ORDER BY " + orderBy : "");
        Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[args.size()]));
        try {
            while (c.moveToNext()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.getString(i));
                ret.add(row);
            }
        } finally {
            c.close();
        }
        return ret;
    }

    public synchronized int deleteRecords(String table, Map params) {
        if (!hasTable(checkName(table)))
            return 0;
        List<String> args = new ArrayList<String>();
        String where = buildWhere(params, args);
        // substring(7) removes the leading " WHERE " that buildWhere adds, because delete adds
        // WHERE itself; empty params give a null clause, which deletes all rows.
        return getWritableDatabase().delete(table, where.length() > 0 ? where.substring(7) : null,
                args.toArray(new String[args.size()]));
    }

    /** 插入或替换一行（表不存在时按这些列建表） **/
    public synchronized void saveRecord(String table, Map<String, Object> values) {
        createTable(table, values.keySet());
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Object> e : values.entrySet())
            cv.put(checkName(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
        long rowId = getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 when the insert fails.
        if (rowId == -1)
            throw new CtRuntimeException("insert failed: " + table);
    }

    public synchronized void dropTable(String table) {
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + checkName(table));
    }

    private static String buildWhere(Map params, List<String> args) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                String k = String.valueOf(e.getKey());
                // Example: {id: "5", OrderBy: "title"} gives " WHERE id=?" with args ["5"].
                // Conditions follow the map's iteration order, and a null value is bound as "".
                if ("OrderBy".equals(k)) continue;
                sb.append(sb.length() == 0 ? "" : " AND ");
                if ("WhereClause".equals(k)) {
                    // A WhereClause value is put in parentheses and gets no bound argument.
                    sb.append("(").append(e.getValue()).append(")");
                } else {
                    sb.append(checkName(k)).append("=?");
                    args.add(e.getValue() == null ? "" : e.getValue().toString());
                }
            }
        }
        return sb.length() == 0 ? "" : " WHERE " + sb;
    }
}
