/*
 * Stand-in for the app's own back end (the server behind UserApp.getServerUrl / getCurrentBaseUrl).
 * A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that stores what the app sends and
 * answers from what it stores, starting from seed.json. mapping.json beside it says which table a
 * cvId, cvtId, api_act or action reads or writes (see its "_about"). Each area may add its own
 * mapping-AREA.json and seed-AREA.json beside them; all are merged at start.
 * Replies: one JSON object; resultCode "0" on success, lists under itemList (table form with
 * colNameList where the mapping says "table": true), errors as resultCode "-1" with errorMsg.
 * A verifyCode is checked the way stubs/native/nettedba.c signs: FNV-1a 64 of SIGN_KEY and the raw
 * query text before "&verifyCode=". Text messages that a real server would send (SMS codes) are
 * printed and kept in the "smscodes" table.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    public static final String SIGN_KEY = "nettedba-standin-key";
    private static final Set<String> RESERVED = new LinkedHashSet<String>(java.util.Arrays.asList("cvId", "cvtId", "itemId",
            "ctAction", "isWM", "isPost", "dataType", "tk", "verifyCode", "api_act", "action", "pageNo", "pageSize",
            "page", "limit", "hash", "cacheKey", "m", "command", "useInAjax"));
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create();
    private final HttpServer http;
    private final Map<String, Object> mapping;
    private final Map<String, List<Map<String, Object>>> tables;
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final File dir;
    private long nextId = 100000;

    /** Starts a server on a free loopback port with the mapping and seed data of dir (stubs/server). */
    public static StandInServer start(File dir) throws IOException {
        return new StandInServer(dir);
    }

    /** stubs/server of this project, from the working directory or the "standin.dir" property. */
    public static StandInServer start() throws IOException {
        return start(new File(System.getProperty("standin.dir", "stubs/server")));
    }

    private StandInServer(File dir) throws IOException {
        this.dir = dir;
        mapping = new HashMap<String, Object>();
        tables = new HashMap<String, List<Map<String, Object>>>();
        File[] all = dir.listFiles();
        java.util.Arrays.sort(all);
        for (File f : all) {
            if (f.getName().startsWith("mapping") && f.getName().endsWith(".json")) {
                Map<String, Object> m = gson.fromJson(read(f), new TypeToken<Map<String, Object>>() {}.getType());
                for (Map.Entry<String, Object> e : m.entrySet())
                    if (e.getValue() instanceof Map) {
                        if (!mapping.containsKey(e.getKey())) mapping.put(e.getKey(), new HashMap<String, Object>());
                        map(mapping.get(e.getKey())).putAll(map(e.getValue()));
                    }
            } else if (f.getName().startsWith("seed") && f.getName().endsWith(".json")) {
                Map<String, List<Map<String, Object>>> t = gson.fromJson(read(f), new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
                for (Map.Entry<String, List<Map<String, Object>>> e : t.entrySet()) {
                    if (!tables.containsKey(e.getKey())) tables.put(e.getKey(), new ArrayList<Map<String, Object>>());
                    tables.get(e.getKey()).addAll(e.getValue());
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 200, "application/json", json(error("服务出错: " + t)).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** http://127.0.0.1:port, the form UserApp.setServerAddr and SwitchServerAddrActivity take. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The rows of a table (created empty when missing); callers may read and change them. */
    public synchronized List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> t = tables.get(name);
        if (t == null) tables.put(name, t = new ArrayList<Map<String, Object>>());
        return t;
    }

    /** Ends every login session, as a server restart or a timeout would. */
    public void expireSessions() {
        for (Map<String, Object> s : sessions.values()) s.remove("user");
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        // a web server merges repeated slashes in a path: the "ct" of "//ct/cv.nx" is no host
        String path = ((uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getAuthority() : "") + uri.getPath()).replaceAll("/{2,}", "/");
        String rawQuery = uri.getRawQuery();
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseForm(rawQuery, p);
        List<Object[]> uploads = new ArrayList<Object[]>();
        byte[] body = readAll(ex.getRequestBody());
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, ctype, p, uploads);
        else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), p);
        Map<String, Object> session = session(ex);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith("/ct/utf8cv.nx") || path.endsWith("/ct/cv.nx")) name = "cv";
        else if (path.endsWith("/ct/cvt.nx")) name = "cvt";
        else if (path.endsWith("/ct/ctlogin.nx")) name = "login";

        if (rawQuery != null && rawQuery.contains("verifyCode=") && !verify(rawQuery)) {
            reply(ex, error("校验码错误"));
            return;
        }
        if ("ctweixun.nx".equals(name) && "getPic".equals(p.get("action"))) {
            byte[] data = files.get(String.valueOf(p.get("picId")));
            if (data == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "image/jpeg", data);
            return;
        }
        Map<String, Object> route;
        if ("cv".equals(name)) route = route("cv", p.get("cvId"));
        else if ("cvt".equals(name)) route = route("cvt", p.get("cvtId"));
        else if ("login".equals(name)) route = kind("login");
        else {
            String act = p.containsKey("api_act") ? p.get("api_act") : p.get("action");
            route = route("nx", act == null ? name : name + "?" + act);
            for (Map.Entry<String, String> e : p.entrySet())
                if (route == null) route = route("nx", name + "?" + e.getKey() + "=" + e.getValue());
            if (route == null) route = route("nx", name);
        }
        if (route == null) {
            String file = name.length() > 0 ? name : null;
            File f = file == null ? null : new File(new File(dir, "files"), file);
            if (f != null && f.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            else reply(ex, error("未知的请求: " + path + (rawQuery == null ? "" : "?" + rawQuery)));
            return;
        }
        if (Boolean.TRUE.equals(route.get("login")) && session.get("user") == null) {
            reply(ex, error("会话已过期，请重新登录"));
            return;
        }
        if ("qrcode".equals(route.get("kind"))) {
            send(ex, 200, "image/png", qrcode(str(route.get("text")), p));
            return;
        }
        if ("portrait".equals(route.get("kind"))) {
            byte[] data = portrait(p.get("userId"));
            send(ex, data == null ? 404 : 200, "image/jpeg", data == null ? new byte[0] : data);
            return;
        }
        reply(ex, run(route, p, session, uploads));
    }

    /** A PNG of the QR code of text, each ${NAME} in it replaced by the request's parameter NAME. */
    private static byte[] qrcode(String text, Map<String, String> p) throws IOException {
        for (Map.Entry<String, String> e : p.entrySet()) text = text.replace("${" + e.getKey() + "}", e.getValue());
        try {
            com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (com.google.zxing.WriterException e) {
            throw new IOException(e);
        }
    }

    /** The picture uploaded under the attachSessionId that the user's portrait change recorded, or null. */
    private synchronized byte[] portrait(String userId) {
        for (Map<String, Object> u : table("users"))
            if (same(u.get("ID"), userId) && u.get("attachSessionId") != null)
                for (Map<String, Object> a : table("attachments"))
                    if (same(a.get("ATTSESSIONID"), u.get("attachSessionId"))) return files.get(str(a.get("ID")));
        return null;
    }

    private Map<String, Object> run(Map<String, Object> route, Map<String, String> p, Map<String, Object> session, List<Object[]> uploads) {
        String kind = str(route.get("kind"));
        String ctAction = p.get("ctAction");
        if (ctAction != null && !"".equals(ctAction)) kind = ctAction;
        if (kind == null || kind.length() == 0) kind = "list";
        Map<String, Object> r = dispatch(kind, route, p, session, uploads);
        if ("0".equals(r.get("resultCode")))
            for (Map.Entry<String, Object> e : map(route.get("answer")).entrySet())
                r.put(e.getKey(), "${ID}".equals(e.getValue()) ? r.get("ID") : e.getValue());
        return r;
    }

    private Map<String, Object> dispatch(String kind, Map<String, Object> route, Map<String, String> p, Map<String, Object> session, List<Object[]> uploads) {
        switch (kind) {
            case "login": return login(p, session);
            case "logout": session.remove("user"); return ok();
            case "version": return version(p);
            case "smscode": return smsCode(p);
            case "register": return register(p);
            case "bind": return bind(p, session);
            case "upload": return upload(p, uploads);
            case "hit": return hit(route, p, session);
            case "getHit": return getHit(route, p);
            case "NewAndSave": case "insert": return insert(route, p, session);
            case "rows": return rows(route, p, session);
            case "upsert": return upsert(route, p, session);
            case "unupload": return unupload(p);
            case "ModifyAndSave": case "update": return update(route, p, session);
            case "Delete": case "delete": return delete(route, p, session);
            case "record": return record(route, p, session);
            default: return list(route, p, session);
        }
    }

    // ---- generic table access ----

    private synchronized Map<String, Object> list(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        List<Map<String, Object>> rows = select(route, p, session);
        String order = str(route.get("order"));
        if (order != null && order.length() > 0) {
            final String col = order.replace("-", "");
            Comparator<Map<String, Object>> c = (a, b) -> compare(a.get(col), b.get(col));
            rows.sort(order.startsWith("-") ? c.reversed() : c);
        }
        int size = toInt(p.containsKey("pageSize") ? p.get("pageSize") : p.get("limit"), 0);
        int page = toInt(p.containsKey("pageNo") ? p.get("pageNo") : p.get("page"), 1);
        if (size > 0) {
            int from = Math.max(0, (page - 1) * size);
            rows = rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
        }
        Map<String, Object> r = ok();
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) out.add(answer(route, row, p, session));
        if (Boolean.TRUE.equals(route.get("cols"))) {
            Set<String> cols = new LinkedHashSet<String>();
            for (Map<String, Object> row : out) cols.addAll(row.keySet());
            List<List<Object>> vals = new ArrayList<List<Object>>();
            for (Map<String, Object> row : out) {
                List<Object> v = new ArrayList<Object>();
                for (String c : cols) v.add(row.get(c));
                vals.add(v);
            }
            r.put("colNameList", new ArrayList<String>(cols));
            r.put(listKey(route), vals);
        } else {
            r.put(listKey(route), out);
        }
        r.put("totalCount", String.valueOf(select(route, p, session).size()));
        for (Map.Entry<String, Object> e : map(route.get("lists")).entrySet()) {
            Map<String, Object> sub = new HashMap<String, Object>(map(e.getValue()));
            sub.put("under", e.getKey());
            r.put(e.getKey(), list(sub, p, session).get(e.getKey()));
        }
        return r;
    }

    private static String listKey(Map<String, Object> route) {
        return route.containsKey("under") ? str(route.get("under")) : "itemList";
    }

    private synchronized Map<String, Object> record(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        List<Map<String, Object>> rows = select(route, p, session);
        Map<String, Object> found = null;
        String key = route.containsKey("key") ? str(route.get("key")) : "ID";
        for (Map<String, Object> row : rows)
            if (key.length() == 0 || same(row.get(key), p.get(idParam(route)))) { found = row; break; }
        if (found == null) return Boolean.TRUE.equals(route.get("optional")) ? ok() : error("记录不存在或已删除");
        Map<String, Object> rec = answer(route, found, p, session);
        for (Map.Entry<String, Object> rel : map(route.get("related")).entrySet()) {
            List<Map<String, Object>> kids = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> kid : related(map(rel.getValue()), found, new HashMap<String, String>(), session)) kids.add(visible(kid));
            if (!kids.isEmpty() || !rec.containsKey(rel.getKey())) rec.put(rel.getKey(), kids);
        }
        Map<String, Object> r = ok();
        if (route.containsKey("under")) r.put(str(route.get("under")), rec);
        else r.putAll(rec);
        return r;
    }

    private synchronized Map<String, Object> insert(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        fill(route, row, p);
        for (Map.Entry<String, Object> u : map(route.get("unique")).entrySet())
            for (Map<String, Object> other : table(str(route.get("table"))))
                if (same(other.get(u.getKey()), row.get(u.getKey()))) return error(str(u.getValue()));
        row.put("ID", String.valueOf(++nextId));
        table(str(route.get("table"))).add(row);
        // also: a row made in another table ("cols": its column -> the saved row's column, and its own "set"); its ID goes into the saved row's "id" column
        if (route.get("also") instanceof List)
            for (Object a : (List<?>) route.get("also")) {
                Map<String, Object> how = map(a), made = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, Object> col : map(how.get("cols")).entrySet()) made.put(col.getKey(), row.get(str(col.getValue())));
                stamp(how, made, session);
                made.put("ID", String.valueOf(++nextId));
                table(str(how.get("table"))).add(made);
                row.put(str(how.get("id")), made.get("ID"));
            }
        // items: rows made in another table as kind rows makes them (from, list, columns, set), each with "cols" of the saved row
        if (route.get("items") instanceof List)
            for (Object i : (List<?>) route.get("items")) {
                Map<String, Object> how = map(i);
                Map<String, String> q = new LinkedHashMap<String, String>();
                q.put(str(how.get("from")), p.get(str(how.get("from"))));
                for (Map.Entry<String, Object> col : map(how.get("cols")).entrySet()) q.put(col.getKey(), str(row.get(str(col.getValue()))));
                rows(how, q, session);
            }
        return saved(route, row, session);
    }

    /** Inserts one row per element of the JSON list that parameter "from" holds under "list", with the other parameters. */
    private synchronized Map<String, Object> rows(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        Map<String, String> rest = new LinkedHashMap<String, String>(p);
        Map<String, Object> json = gson.fromJson(rest.remove(str(route.get("from"))), new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, Object> columns = map(route.get("columns"));
        if (json == null || !(json.get(str(route.get("list"))) instanceof List)) return error("数据格式错误");
        for (Object item : (List<?>) json.get(str(route.get("list")))) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            fill(route, row, rest);
            for (Map.Entry<String, Object> e : map(item).entrySet())
                row.put(columns.containsKey(e.getKey()) ? str(columns.get(e.getKey())) : e.getKey(), e.getValue());
            row.put("ID", String.valueOf(++nextId));
            table(str(route.get("table"))).add(row);
            saved(route, row, session);
        }
        return ok();
    }

    /** Updates the row whose "keys" columns equal the request's (and the route's "set") values, or inserts it. */
    private synchronized Map<String, Object> upsert(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        Map<String, Object> probe = new LinkedHashMap<String, Object>();
        fill(route, probe, p);
        stamp(route, probe, session);
        for (Map<String, Object> row : table(str(route.get("table")))) {
            boolean all = true;
            for (Object k : (List<?>) route.get("keys")) all &= same(row.get(str(k)), probe.get(str(k)));
            if (all) {
                fill(route, row, p);
                return saved(route, row, session);
            }
        }
        return insert(route, p, session);
    }

    /** Request parameters as columns: reserved ones left out, a "main." prefix dropped, renamed by the route's "columns". */
    private static void fill(Map<String, Object> route, Map<String, Object> row, Map<String, String> p) {
        Map<String, Object> columns = map(route.get("columns"));
        for (Map.Entry<String, String> e : p.entrySet())
            if (!RESERVED.contains(e.getKey()) && !e.getKey().startsWith("addparam_")) {
                String k = e.getKey().startsWith("main.") ? e.getKey().substring(5) : e.getKey();
                row.put(columns.containsKey(k) ? str(columns.get(k)) : k, e.getValue());
            }
    }

    /** Stamps the route's "set" columns and answers the row's ID with them. */
    private Map<String, Object> saved(Map<String, Object> route, Map<String, Object> row, Map<String, Object> session) {
        if (route.get("copy") instanceof List)
            for (Object c : (List<?>) route.get("copy")) copyFirst(map(c), row, row, new HashMap<String, String>(), session);
        stamp(route, row, session);
        Map<String, Object> r = ok();
        for (String k : map(route.get("set")).keySet()) r.put(k, row.get(k));
        r.put("ID", row.get("ID"));
        r.put("itemId", row.get("ID"));
        return r;
    }

    /** r's column col ("A|B": B where A is empty), after its parents' in how.table (how.up: the column naming the parent's ID). */
    private Object chain(Map<String, Object> how, Map<String, Object> r, String col) {
        Object v = null;
        for (String c : col.split("\\|")) if (v == null || str(v).length() == 0) v = r.get(c);
        if (how.containsKey("up"))
            for (Map<String, Object> parent : table(str(how.get("table"))))
                if (same(parent.get("ID"), r.get(str(how.get("up")))) && parent != r) return chain(how, parent, col) + (v == null ? "" : str(v));
        return v;
    }

    private synchronized Map<String, Object> update(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        if (!route.containsKey("id") && (route.containsKey("filter") || route.containsKey("where"))) {
            List<Map<String, Object>> rows = select(route, p, session);
            for (Map<String, Object> row : rows) stamp(route, row, session);
            Map<String, Object> r = ok();
            r.put("count", rows.size());
            return r;
        }
        Map<String, Object> row = byId(route, p.get(idParam(route)));
        if (row == null) return error("记录不存在或已删除");
        fill(route, row, p);
        return saved(route, row, session);
    }

    private synchronized Map<String, Object> delete(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        if (!route.containsKey("id") && (route.containsKey("filter") || route.containsKey("where"))) {
            List<Map<String, Object>> rows = select(route, p, session);
            if (rows.isEmpty()) return error("记录不存在或已删除");
            table(str(route.get("table"))).removeAll(rows);
            return ok();
        }
        if (route.get("tables") instanceof List)
            for (Object t : (List<?>) route.get("tables")) {
                Map<String, Object> one = new HashMap<String, Object>(route);
                one.put("table", t);
                Map<String, Object> row = byId(one, p.get(idParam(route)));
                if (row != null) {
                    table(str(t)).remove(row);
                    return ok();
                }
            }
        Map<String, Object> row = byId(route, p.get(idParam(route)));
        if (row == null) return error("记录不存在或已删除");
        table(str(route.get("table"))).remove(row);
        return ok();
    }

    /** The request parameter naming the row: the route's "id", else itemId. */
    private static String idParam(Map<String, Object> route) {
        return route.containsKey("id") ? str(route.get("id")) : "itemId";
    }

    private Map<String, Object> byId(Map<String, Object> route, String id) {
        for (Map<String, Object> row : table(str(route.get("table"))))
            if (same(row.get("ID"), id)) return row;
        return null;
    }

    /** Rows of the route's table that match it (see matches), nearest first when it says "near". */
    private List<Map<String, Object>> select(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : table(str(route.get("table"))))
            if (matches(route, row, p, session)) out.add(row);
        final Map<String, Object> near = map(route.get("near"));
        if (!near.isEmpty()) {
            // "within": rows farther than that many km (a degree taken as 111 km) are left out
            if (route.containsKey("within")) out.removeIf(row -> distance(near, row, p) * 111 > toDouble(str(route.get("within"))));
            out.sort(Comparator.comparingDouble(row -> distance(near, row, p)));
        }
        return out;
    }

    /** Degrees between the request's "near" parameters and the row's columns (MAX_VALUE when one is missing). */
    private static double distance(Map<String, Object> near, Map<String, Object> row, Map<String, String> p) {
        double d = 0;
        for (Map.Entry<String, Object> n : near.entrySet()) {
            if (row.get(str(n.getValue())) == null || p.get(n.getKey()) == null) return Double.MAX_VALUE;
            double x = toDouble(str(row.get(str(n.getValue())))) - toDouble(p.get(n.getKey()));
            if (Double.isNaN(x)) return Double.MAX_VALUE;
            d += x * x;
        }
        return Math.sqrt(d);
    }

    /**
     * Whether row matches the route's filters (param -> column, applied when the parameter is sent; "tree" widens
     * the value to its parents or children in another table, "any" names the row value that matches every value),
     * where (column -> value), in (column -> the values of a column of another table's matching rows), either
     * (a list of such conditions, one of which must hold) and when (parameter -> {its value -> such a condition}).
     */
    private boolean matches(Map<String, Object> route, Map<String, Object> row, Map<String, String> p, Map<String, Object> session) {
        Map<String, Object> any = map(route.get("any"));
        for (Map.Entry<String, Object> f : map(route.get("filter")).entrySet()) {
            String v = p.get(f.getKey()), col = str(f.getValue());
            if (v == null || v.length() == 0 || v.equals(map(route.get("all")).get(f.getKey()))) continue;
            if (col.startsWith("~")) {
                if (row.get(col.substring(1)) == null || !str(row.get(col.substring(1))).contains(v)) return false;
            } else if (!same(row.get(col), any.get(col)) && !tree(map(map(route.get("tree")).get(f.getKey())), v).contains(str(row.get(col))))
                return false;
        }
        for (Map.Entry<String, Object> w : map(route.get("where")).entrySet())
            if (!same(row.get(w.getKey()), expand(str(w.getValue()), session))) return false;
        for (Map.Entry<String, Object> in : map(route.get("in")).entrySet()) {
            Set<String> vals = new LinkedHashSet<String>();
            for (Map<String, Object> other : select(map(in.getValue()), p, session)) vals.add(str(other.get(str(map(in.getValue()).get("col")))));
            if (!vals.contains(str(row.get(in.getKey())))) return false;
        }
        for (Map.Entry<String, Object> w : map(route.get("when")).entrySet()) {
            Object c = map(w.getValue()).get(p.get(w.getKey()));
            if (c != null && !matches(map(c), row, p, session)) return false;
        }
        if (!(route.get("either") instanceof List)) return true;
        for (Object c : (List<?>) route.get("either"))
            if (matches(map(c), row, p, session)) return true;
        return false;
    }

    /** v with its parents (how.up) or children in how.table, by its ID and how.parent columns; v alone without a table. */
    private Set<String> tree(Map<String, Object> how, String v) {
        Set<String> vals = new LinkedHashSet<String>();
        vals.add(v);
        if (!how.containsKey("table")) return vals;
        String parent = str(how.get("parent"));
        boolean up = Boolean.TRUE.equals(how.get("up"));
        for (int n = -1; n != vals.size(); ) {
            n = vals.size();
            for (Map<String, Object> r : table(str(how.get("table"))))
                if (up ? vals.contains(str(r.get("ID"))) && r.get(parent) != null : vals.contains(str(r.get(parent))))
                    vals.add(str(r.get(up ? parent : "ID")));
        }
        return vals;
    }

    /** A row as answered: without PASSWORD, with the route's "join" columns (from the first matching row of another table) and "count"s. */
    private Map<String, Object> answer(Map<String, Object> route, Map<String, Object> row, Map<String, String> p, Map<String, Object> session) {
        Map<String, Object> m = visible(row);
        if (route.get("join") instanceof List)
            for (Object j : (List<?>) route.get("join")) copyFirst(map(j), row, m, p, session);
        for (Map.Entry<String, Object> c : map(route.get("count")).entrySet())
            m.put(c.getKey(), String.valueOf(related(map(c.getValue()), row, p, session).size()));
        return m;
    }

    /** Puts how.cols (its column -> into's column, read by chain) of the first row related to row (see related) into into. */
    private void copyFirst(Map<String, Object> how, Map<String, Object> row, Map<String, Object> into, Map<String, String> p, Map<String, Object> session) {
        for (Map<String, Object> other : related(how, row, p, session)) {
            for (Map.Entry<String, Object> col : map(how.get("cols")).entrySet()) into.put(str(col.getValue()), chain(how, other, col.getKey()));
            return;
        }
    }

    /** The rows of how.table that match how (see matches) and whose how.match columns equal row's. */
    private List<Map<String, Object>> related(Map<String, Object> how, Map<String, Object> row, Map<String, String> p, Map<String, Object> session) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        next:
        for (Map<String, Object> other : select(how, p, session)) {
            for (Map.Entry<String, Object> m : map(how.get("match")).entrySet())
                if (!same(other.get(m.getKey()), row.get(str(m.getValue())))) continue next;
            out.add(other);
        }
        return out;
    }

    /** The route's "set": columns filled from the session (${USERID}, ${USERNAME}, ...) or ${NOW}. */
    private void stamp(Map<String, Object> route, Map<String, Object> row, Map<String, Object> session) {
        for (Map.Entry<String, Object> e : map(route.get("set")).entrySet())
            row.put(e.getKey(), "${ID}".equals(e.getValue()) ? row.get("ID") : expand(str(e.getValue()), session));
    }

    private String expand(String v, Map<String, Object> session) {
        if (v == null || !v.startsWith("${") || !v.endsWith("}")) return v;
        String k = v.substring(2, v.length() - 1);
        if ("NOW".equals(k)) return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        Map<String, Object> user = map(session.get("user"));
        return user.get(k) == null ? "" : str(user.get(k));
    }

    private static Map<String, Object> visible(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<String, Object>(row);
        m.remove("PASSWORD");
        return m;
    }

    // ---- account ----

    private synchronized Map<String, Object> login(Map<String, String> p, Map<String, Object> session) {
        String name = p.get("username");
        Map<String, Object> user = null;
        for (Map<String, Object> u : table("users"))
            if (name != null && (name.equals(str(u.get("USERNAME"))) || name.equals(str(u.get("TEL"))))) user = u;
        String pwd = decode(p.get("password"));
        if ("1".equals(p.get("isAutoLogin"))) pwd = decode(pwd);
        if (user == null || !md5(str(user.get("PASSWORD"))).equals(pwd))
            return error("登录失败：用户名或密码错误");
        session.put("user", user);
        Map<String, Object> r = ok();
        Map<String, Object> info = visible(user);
        // the user's token and open id for the app's web pages: one token per login
        if (info.get("WISQTOKEN") == null) info.put("WISQTOKEN", UUID.randomUUID().toString().replace("-", ""));
        if (info.get("WISQOPENID") == null) info.put("WISQOPENID", "openid-" + user.get("ID"));
        r.put("USERINFO", info);
        int lastUp = toInt(p.get("P_LASTUPID"), 0);
        List<Map<String, Object>> ups = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> u : table("cacheuprec")) if (toInt(u.get("ID"), 0) > lastUp) ups.add(u);
        r.put("CACHEUPREC", ups);
        Map<String, Object> v = version(p);
        if (v.containsKey("UPDATEINFO")) r.put("UPDATEINFO", v.get("UPDATEINFO"));
        return r;
    }

    /** UPDATEINFO when the "appversion" table offers a version above P_CURVER. */
    private synchronized Map<String, Object> version(Map<String, String> p) {
        Map<String, Object> r = ok();
        double cur = toDouble(p.get("P_CURVER"));
        for (Map<String, Object> v : table("appversion"))
            if (toDouble(str(v.get("VERSIONSTR"))) > cur) r.put("UPDATEINFO", new LinkedHashMap<String, Object>(v));
        return r;
    }

    private synchronized Map<String, Object> smsCode(Map<String, String> p) {
        String tel = p.containsKey("tel") ? p.get("tel") : p.get("phone");
        if (tel == null || tel.length() == 0) return status(1001, "请输入手机号");
        if ("register".equals(p.get("type")) && userByTel(tel) != null) return status(90101, "该手机号码已被注册");
        String code = String.format("%06d", new Random().nextInt(1000000));
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("TEL", tel);
        row.put("TYPE", p.get("type"));
        row.put("CODE", code);
        table("smscodes").add(row);
        System.out.println("[stand-in server] SMS to " + tel + ": 验证码 " + code);
        return status(0, "success");
    }

    private synchronized Map<String, Object> register(Map<String, String> p) {
        String tel = p.get("tel");
        if (tel == null || tel.length() == 0 || p.get("password") == null || p.get("password").length() == 0) return status(1001, "提交失败");
        if (userByTel(tel) != null) return status(90101, "该手机号码已被注册");
        int bad = checkCode(tel, p.get("code"));
        if (bad != 0) return status(bad, bad == 90103 ? "验证码过期或不存在" : "错误的验证码");
        Map<String, Object> u = newUser(tel, p.get("password"));
        u.put("NICKNAME", p.get("nickname") == null ? tel : p.get("nickname"));
        u.put("SQID", p.get("community_id"));
        return status(0, "success");
    }

    /**
     * cvId 10521: links a phone, proven by its SMS code, to the logged-in user (its PHONENUM), or without a login to the
     * user of that phone (created when new), and answers its account.
     */
    private synchronized Map<String, Object> bind(Map<String, String> p, Map<String, Object> session) {
        String tel = p.get("phone");
        int bad = tel == null ? 90103 : checkCode(tel, p.get("vercode"));
        if (bad != 0) return error(bad == 90103 ? "验证码过期或不存在" : "错误的验证码");
        Map<String, Object> u = session.get("user") != null ? map(session.get("user")) : userByTel(tel);
        if (u == null) u = newUser(tel, "");
        if (session.get("user") != null) u.put("PHONENUM", tel);
        if (p.get("wxopenid") != null && p.get("wxopenid").length() > 0) u.put("WXOPENID", p.get("wxopenid"));
        Map<String, Object> r = ok();
        r.put("account", u.get("USERNAME"));
        r.put("USERID", u.get("USERID"));
        return r;
    }

    /** 0 when code is the last SMS code sent to tel, 90103 when none was sent, 90104 when it differs. */
    private int checkCode(String tel, String given) {
        String code = null;
        for (Map<String, Object> c : table("smscodes")) if (tel.equals(c.get("TEL"))) code = str(c.get("CODE"));
        if (code == null) return 90103;
        return code.equals(given) ? 0 : 90104;
    }

    private Map<String, Object> newUser(String tel, String password) {
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        String id = String.valueOf(++nextId);
        u.put("ID", id);
        u.put("USERID", id);
        u.put("USERNAME", tel);
        u.put("PASSWORD", password);
        u.put("TEL", tel);
        u.put("NICKNAME", tel);
        table("users").add(u);
        return u;
    }

    private Map<String, Object> userByTel(String tel) {
        for (Map<String, Object> u : table("users"))
            if (tel.equals(str(u.get("TEL"))) || tel.equals(str(u.get("USERNAME")))) return u;
        return null;
    }

    // ---- attachments and hits ----

    private synchronized Map<String, Object> upload(Map<String, String> p, List<Object[]> uploads) {
        if (uploads.isEmpty()) return error("没有上传文件");
        List<Map<String, Object>> ids = new ArrayList<Map<String, Object>>();
        for (Object[] u : uploads) {
            String id = String.valueOf(++nextId);
            files.put(id, (byte[]) u[1]);
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("ID", id);
            row.put("FILENAME", u[0]);
            row.put("ATTSESSIONID", p.get("sessionId"));
            table("attachments").add(row);
            ids.add(row);
        }
        Map<String, Object> r = ok();
        r.put("ID", ids.get(0).get("ID"));
        r.put("picId", ids.get(0).get("ID"));
        r.put("itemList", ids);
        return r;
    }

    /** attachManager.nx?action=remove: drops the index-th attachment (from 0) uploaded under sessionId. */
    private synchronized Map<String, Object> unupload(Map<String, String> p) {
        List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> a : table("attachments")) if (same(a.get("ATTSESSIONID"), p.get("sessionId"))) mine.add(a);
        int i = toInt(p.get("index"), -1);
        if (i < 0 || i >= mine.size()) return error("附件不存在");
        table("attachments").remove(mine.get(i));
        files.remove(str(mine.get(i).get("ID")));
        return ok();
    }

    /** action=hit: the user's hit of hitType on itemId; a second hit of the same kind, or hitType -N, takes it back. */
    private synchronized Map<String, Object> hit(Map<String, Object> route, Map<String, String> p, Map<String, Object> session) {
        String user = str(map(session.get("user")).get("USERID"));
        if (user == null) user = p.get("userId");
        List<Map<String, Object>> hits = table("hits");
        String type = p.get("hitType");
        boolean undo = type != null && type.startsWith("-");
        if (undo) type = type.substring(1);
        Map<String, Object> mine = null;
        for (Map<String, Object> h : hits)
            if (same(h.get("itemId"), p.get("itemId")) && same(h.get("hitType"), type) && same(h.get("userId"), user)) mine = h;
        if (mine != null || undo) hits.remove(mine);
        else {
            mine = new LinkedHashMap<String, Object>();
            mine.put("itemId", p.get("itemId"));
            mine.put("hitType", type);
            mine.put("userId", user);
            hits.add(mine);
        }
        Map<String, String> q = new HashMap<String, String>(p);
        q.put("hitType", type);
        return getHit(route, q);
    }

    /** action=getHit: hitCount of hitType on itemId, of the given userId only when one is sent. */
    private synchronized Map<String, Object> getHit(Map<String, Object> route, Map<String, String> p) {
        int n = 0;
        String user = p.get("userId");
        for (Map<String, Object> h : table("hits"))
            if (same(h.get("itemId"), p.get("itemId")) && same(h.get("hitType"), p.get("hitType"))
                    && (user == null || same(h.get("userId"), user))) n++;
        Map<String, Object> r = ok();
        r.put("hitCount", String.valueOf(n));
        return r;
    }

    // ---- protocol helpers ----

    private Map<String, Object> route(String group, String key) {
        Object r = map(mapping.get(group)).get(key);
        return r instanceof Map ? map(r) : null;
    }

    private static Map<String, Object> kind(String kind) {
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("kind", kind);
        return r;
    }

    private static boolean verify(String rawQuery) {
        int i = rawQuery.indexOf("&verifyCode=");
        if (i < 0) return false;
        String code = rawQuery.substring(i + 12);
        int e = code.indexOf('&');
        if (e >= 0) code = code.substring(0, e);
        return sign(rawQuery.substring(0, i)).equals(code);
    }

    /** The signature of stubs/native/nettedba.c: FNV-1a 64 of SIGN_KEY then the text, 16 hex digits. */
    public static String sign(String text) {
        long h = 0xcbf29ce484222325L;
        for (byte b : (SIGN_KEY + text).getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    private Map<String, Object> session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String sid = null;
        if (cookie != null)
            for (String c : cookie.split(";")) if (c.trim().startsWith("JSESSIONID=")) sid = c.trim().substring(11);
        if (sid == null || !sessions.containsKey(sid)) {
            sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, new ConcurrentHashMap<String, Object>());
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        }
        return sessions.get(sid);
    }

    private static void parseForm(String text, Map<String, String> p) throws IOException {
        if (text == null || text.length() == 0) return;
        for (String kv : text.split("&")) {
            if (kv.length() == 0) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            put(p, k, v);
        }
    }

    /** addparam_X=v and addparam=P_X:v both give the parameter X / P_X; a plain X does not replace an addparam_X. */
    private static void put(Map<String, String> p, String k, String v) {
        if (k.startsWith("addparam_")) {
            p.put(k, v);
            k = k.substring(9);
        } else if (p.containsKey("addparam_" + k)) return;
        else if ("addparam".equals(k) && v.indexOf(':') > 0) {
            k = v.substring(0, v.indexOf(':'));
            v = v.substring(v.indexOf(':') + 1);
        }
        p.put(k, v);
    }

    private static void parseMultipart(byte[] body, String ctype, Map<String, String> p, List<Object[]> uploads) throws IOException {
        String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name");
            String file = attr(head, "filename");
            if (file != null) uploads.add(new Object[]{new String(file.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), content.getBytes(StandardCharsets.ISO_8859_1)});
            else if (name != null) put(p, name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) i = head.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int s = i + name.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private void reply(HttpExchange ex, Map<String, Object> r) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", json(r).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(data);
        }
    }

    private String json(Object o) {
        return gson.toJson(o);
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("resultCode", "0");
        return r;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("resultCode", "-1");
        r.put("errorMsg", msg);
        return r;
    }

    /** The wisq_apidata reply form: status success/error, code, message. */
    private static Map<String, Object> status(int code, String msg) {
        Map<String, Object> r = ok();
        r.put("status", code == 0 ? "success" : "error");
        r.put("code", code);
        r.put("message", msg);
        return r;
    }

    private static String decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) return "";
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return "";
            b[i] = (byte) ((hi << 4) | lo);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
    }

    private static String str(Object o) {
        if (o == null) return null;
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && str(a).equals(str(b));
    }

    private static int compare(Object a, Object b) {
        double x = toDouble(str(a)), y = toDouble(str(b));
        if (!Double.isNaN(x) && !Double.isNaN(y)) return Double.compare(x, y);
        return String.valueOf(str(a)).compareTo(String.valueOf(str(b)));
    }

    private static int toInt(Object o, int def) {
        try {
            return Integer.parseInt(str(o).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** Runs the server on its own: prints the address to give SwitchServerAddrActivity or UserApp.setServerAddr. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? new File(args[0]) : new File("stubs/server"));
        System.out.println("stand-in server at " + s.address());
        Thread.currentThread().join();
    }
}
