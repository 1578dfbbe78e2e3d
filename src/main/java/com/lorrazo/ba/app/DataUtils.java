package com.lorrazo.ba.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Value conversions used on server data maps (values parsed from JSON), intent extras and settings.
 */
public class DataUtils {

    /** Text of a value; null gives "". */
    public static String toStr(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Text of a value; null stays null. */
    public static String toNullableStr(Object o) {
        return o == null ? null : o.toString();
    }

    public static int toInt(Object o) {
        return toInt(o, 0);
    }

    /** Whole number of a value (number or numeric text, "3.0" gives 3); defValue when there is none. */
    public static int toInt(Object o, int defValue) {
        if (o instanceof Number) return ((Number) o).intValue();
        String s = toStr(o).trim();
        if (s.length() == 0) return defValue;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return defValue;
            }
        }
    }

    public static long toLong(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        String s = toStr(o).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) toDouble(s, 0);
        }
    }

    public static double toDouble(Object o) {
        return toDouble(o, 0);
    }

    public static double toDouble(Object o, double defValue) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        String s = toStr(o).trim();
        if (s.length() == 0) return defValue;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** true when s parses as a decimal number (Double.valueOf). */
    public static boolean isDouble(String s) {
        try {
            Double.valueOf(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** true when s parses as an int (Integer.valueOf). */
    public static boolean isInt(String s) {
        try {
            Integer.valueOf(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** true for Boolean true, a non-zero number, or the text "true"/"yes"/a non-zero number. */
    public static boolean objToBool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        String s = toStr(o).trim();
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || toDouble(s, 0) != 0;
    }

    /** A Map value as is, or a JSON object (or its text) as a Map; null otherwise. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        return jsonToMap(o);
    }

    /** A List value as is, or a JSON array (or its text) as a List; null otherwise. */
    @SuppressWarnings("unchecked")
    public static <K, V> List<Map<K, V>> toMapList(Object o) {
        if (o instanceof List) return (List<Map<K, V>>) o;
        o = parseValue(o);
        return o instanceof List ? (List<Map<K, V>>) o : null;
    }

    /**
     * Rows of a table in dataMap as one map per row. The rows are the list under listKey (rows are maps,
     * or lists of values named by the list under colNamesKey; without that list such rows are left out).
     * When parent names a Map inside dataMap, the table is read from that Map. A missing row list gives an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getMapList(Map<String, ?> dataMap, Object parent, String listKey, String colNamesKey) {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        if (dataMap == null) return ret;
        if (parent instanceof String && ((String) parent).length() > 0 && dataMap.get(parent) instanceof Map)
            dataMap = (Map<String, ?>) dataMap.get(parent);
        Object rows = parseValue(dataMap.get(listKey));
        if (rows instanceof Map) return getMapList((Map<String, Object>) rows, null, "itemList", "colNameList");
        Object names = colNamesKey == null || colNamesKey.length() == 0 ? null : parseValue(dataMap.get(colNamesKey));
        if (!(rows instanceof List)) return ret;
        List<?> cols = names instanceof List ? (List<?>) names : null;
        for (Object row : (List<?>) rows) {
            if (row instanceof Map) {
                ret.add(new LinkedHashMap<String, Object>((Map<String, Object>) row));
            } else if (row instanceof List && cols != null) {
                List<?> vals = (List<?>) row;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                for (int i = 0; i < cols.size() && i < vals.size(); i++)
                    m.put(toStr(cols.get(i)), vals.get(i));
                ret.add(m);
            }
        }
        return ret;
    }

    /** A JSON object (JSONObject or its text) as a Map, nested objects and arrays converted too; null if it is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> jsonToMap(Object json) {
        if (json instanceof Map) return (Map<String, Object>) json;
        if (json == null || json instanceof List) return null;
        try {
            if (!(json instanceof JSONObject)) json = new JSONObject(json.toString());
            return (Map<String, Object>) fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** A value with JSON (or JSON text) turned into Maps and Lists. */
    private static Object parseValue(Object v) {
        if (v instanceof String) {
            try {
                v = new JSONTokener((String) v).nextValue();
            } catch (Exception e) {
                return null;
            }
        }
        return fromJson(v);
    }

    private static Object fromJson(Object v) {
        if (v instanceof JSONObject) {
            JSONObject jo = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(jo.opt(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray ja = (JSONArray) v;
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < ja.length(); i++) l.add(fromJson(ja.opt(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** JSON text of a value (maps, lists and arrays converted recursively). */
    public static String toJson(Object o) {
        return String.valueOf(toJsonValue(o));
    }

    private static Object toJsonValue(Object o) {
        try {
            if (o instanceof Map) {
                JSONObject jo = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    jo.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
                return jo;
            }
            if (o instanceof Collection || (o != null && o.getClass().isArray())) {
                JSONArray ja = new JSONArray();
                if (o instanceof Collection) {
                    for (Object v : (Collection<?>) o) ja.put(toJsonValue(v));
                } else {
                    for (int i = 0; i < Array.getLength(o); i++) ja.put(toJsonValue(Array.get(o, i)));
                }
                return ja;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return o == null ? JSONObject.NULL : JSONObject.wrap(o);
    }

    public static int dpToPx(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A new unique id (32 hex digits), e.g. for the attachment session of an upload. */
    public static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A multipart/form-data boundary. */
    public static String newBoundary() {
        return "----CtFormBoundary" + newSessionId();
    }

    /** The path with repeated '/' collapsed; its parent directory is created if missing. */
    public static String normalizePath(String path) {
        if (path == null) return null;
        path = path.replaceAll("/{2,}", "/");
        File dir = new File(path).getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        return path;
    }

    /** Deletes a directory with all it holds (or a single file). */
    public static boolean deleteDirectory(String path) {
        return path != null && deleteFile(new File(path));
    }

    private static boolean deleteFile(File f) {
        File[] subs = f.listFiles();
        if (subs != null) for (File s : subs) deleteFile(s);
        return f.delete();
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String currentTimeStr() {
        return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /** "k1=v1;k2=v2" split at sep into a map (names and values trimmed; a part without '=' maps to ""). */
    public static Map<String, Object> parseKeyValues(String text, String sep) {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        if (text == null) return ret;
        for (String part : text.split(java.util.regex.Pattern.quote(sep))) {
            int p = part.indexOf('=');
            String k = (p < 0 ? part : part.substring(0, p)).trim();
            if (k.length() > 0) ret.put(k, p < 0 ? "" : part.substring(p + 1).trim());
        }
        return ret;
    }

    /**
     * The text between start and end ("GPARAM[x]" with "GPARAM[", "]" gives "x"); lastEnd searches end from
     * the back of the text. null when either is not found.
     */
    public static String extractBetween(String text, String start, String end, boolean lastEnd) {
        if (text == null) return null;
        int s = text.indexOf(start);
        if (s < 0) return null;
        s += start.length();
        int e = lastEnd ? text.lastIndexOf(end) : text.indexOf(end, s);
        return e < s ? null : text.substring(s, e);
    }
}
