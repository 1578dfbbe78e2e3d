/*
 * Performs the app's HTTP traffic and keeps the state that supports it: a bounded in-memory
 * request log, a registry of open connections that other threads can kill, URL query helpers, and
 * a debounced copy of session cookies into the WebView cookie store. The main path runs from
 * request or requestString, which builds a form body, into doRequest. doRequest resolves the URL,
 * lets UserApp.beforeNetRequest short-circuit the call, and opens an HttpURLConnection carrying
 * the app's cookies and headers. It then reads the whole body, hands it to
 * UserApp.afterNetRequest, and makes another pass after a redirect or an empty reply.
 * requestJsonCore adds a cache keyed by the URL without its hash and verifyCode parameters, and
 * requestJsonWithRelogin retries it once after a blocking auto-login. Cookies captured from
 * responses are stored on UserApp, and resyncWebviewCookie later pushes them to the WebView.
 */
package com.lorrazo.ba.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.login.AutoLoginDataLoader;
import com.lorrazo.ba.util.ArrayMap;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
    /**
     * Completed log entries, oldest first; each entry is one flushed logBuffer holding every line
     * written for one request. flushLog keeps the list near 100 entries, and getLogDump prints it
     * newest first.
     */
    public static List<String> logLines = new ArrayList<String>();
    /**
     * Charset used to encode a plain POST body in doRequest; responses are decoded with the
     * charset taken from the response headers instead.
     */
    public static String charsetName = "UTF-8";
    /**
     * Lines of the request being logged now, each ending in a newline; appendLog grows it and
     * flushLog moves it into logLines as one entry.
     */
    public static String logBuffer = "";
    /**
     * Guards logBuffer and logLines in appendLog, flushLog, clearLog and getLogDump.
     */
    private static final Object logLock = new Object();
    /**
     * Defaults to true, so the request log is kept unless this flag is turned off and
     * UserApp.pubModeAllowed is false.
     */
    public static boolean debugMode = true;
    /**
     * Every request-log write in doRequest and requestJsonCore checks this first, so the log runs
     * when either the debug flag or UserApp.pubModeAllowed is on.
     */
    public static boolean isLogEnabled() {
        return debugMode || UserApp.pubModeAllowed;
    }

    public static void appendLog(String str) {
        synchronized(logLock) {
            str += "\n";
            // String concatenation rebuilds the buffer on each call, so one request's log stays a
            // single growing string until the next flushLog.
            logBuffer += str;
        }
    }

    /**
     * Closes the current entry by trimming the list first and appending afterwards, so it can hold
     * 101 entries: with 101 present, one is dropped to reach 100 and the new one brings it back to
     * 101. An empty buffer adds nothing.
     */
    public static void flushLog() {
        synchronized(logLock) {
            while (logLines.size() > 100) {
                logLines.remove(0);
            }
            if (logBuffer.length()>0)
                logLines.add(logBuffer);
            logBuffer = "";
        }
    }

    public static void clearLog() {
        synchronized(logLock) {
            logLines.clear();
            logBuffer = "";
        }
    }

    /**
     * Pairs an open connection with the URL it was registered under and the thread using it, so
     * another thread can abort requests by URL or all at once.
     */
    public static class ConnectionHandle {
        String url;
        Object connection;
        Thread thread;
        /**
         * Disconnecting makes the worker's blocked I/O fail, and the interrupt also wakes the
         * thread if it is sleeping or waiting; objects that are not an HttpURLConnection are left
         * alone.
         */
        public void kill() {
            if (connection instanceof HttpURLConnection) {
                Log.d("ba_net", "kill http " + url);
                ((HttpURLConnection)connection).disconnect();
                thread.interrupt();
            }
        }
    }
    /**
     * Connections that doRequest has opened and not yet released; it is only read or changed
     * inside the synchronized static methods below.
     */
    private static List<ConnectionHandle> activeConnections = new ArrayList<ConnectionHandle>();
    /**
     * Adds a handle unless the same connection object, compared by identity, is already present;
     * the loop ends with i equal to the list size only when no match was found.
     */
    public synchronized static void registerConnection(String url, Object connection, Thread thread) {
        int i = -1;
        for (i = 0; i < activeConnections.size(); i++) {
            ConnectionHandle ch = activeConnections.get(i);
            if (ch.connection == connection)
                break;
        }
        if (i < activeConnections.size())
            return;
        ConnectionHandle cn = new ConnectionHandle();
        cn.url = url; cn.connection = connection; cn.thread = thread;
        activeConnections.add(cn);
    }
    /**
     * Removes the first handle holding this exact connection object; a connection that was never
     * registered is ignored.
     */
    public synchronized static void unregisterConnection(Object connection) {
        int i = -1;
        for (i = 0; i < activeConnections.size(); i++) {
            ConnectionHandle ch = activeConnections.get(i);
            if (ch.connection == connection)
                break;
        }
        if (i < activeConnections.size())
            activeConnections.remove(i);
    }
    /**
     * Kills every registered connection and swallows each failure so one bad handle doesn't stop
     * the rest, then empties the registry. The owning threads still call unregisterConnection
     * afterwards, and it finds nothing to remove.
     */
    public synchronized static void killAllConnections() {
        try {
            for (ConnectionHandle conn : activeConnections) {
                try {
                    conn.kill();
                } catch (Throwable err) {}
            }
            activeConnections.clear();
        } catch (Throwable err) {}
    }
    /**
     * Kills only the handles whose URL equals the given string exactly, which for doRequest is the
     * fully resolved URL. The handles stay in the list and are removed when their own doRequest
     * call unregisters them.
     */
    public synchronized static void killConnections(String url) {
        try {
            for (int i = 0; i < activeConnections.size(); i++) {
                ConnectionHandle ch = activeConnections.get(i);
                if (ch.url.equals(url)) {
                    try {
                        ch.kill();
                    } catch (Throwable err) {}
                }
            }
        } catch (Throwable err) {}
    }

    /** app退出：断开所有进行中的连接 **/
    public static void shutdown() {
        killAllConnections();
        // The flush turns any half-written request log into a stored entry so getLogDump still
        // shows it.
        flushLog();
    }

    /** 当前移动网络的APN名称（小写），非移动网络或未知时为"" **/
    public static String getApnName(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getExtraInfo() == null)
            return "";
        return info.getExtraInfo().toLowerCase();
    }

    /**
     * Captures printStackTrace output in memory and decodes it with the platform default charset;
     * the request log uses it to hold full traces.
     */
    public static String stackTraceToString(Throwable t) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(bo));
        return new String(bo.toByteArray());
    }

    /**
     * Produces the verification value for a URL. resolveUrl expands placeholders and makes the URL
     * absolute, and anything of 4000 characters or more is rejected. Only the text after the first
     * '?' is passed to the native call, or the whole URL when there is no '?'; for example
     * 'x.do?a=1&b=2' sends 'a=1&b=2'. requestJsonCore appends the result as verifyCode.
     */
    public static String signUrl(String url) {
        String url2 = resolveUrl(url, null);
        if (url2.length()>=4000)
            throw new CtRuntimeException("BaJni: url is too long");
        int p = url2.indexOf('?');
        if (p>=0) {
            url2 = url2.substring(p+1);
        }
        return BaJni.getBaJni().jniCall("1",url2);
    }
    /**
     * Unlike getApnName, a mobile network with no extra info reports '3gwap' and Wi-Fi reports
     * 'wifi'. Other network types, no active network or any exception give an empty string.
     */
    public static String getNetworkType(Context self) {
        String net_type = "";
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) self.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null)
                return net_type;
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if (info == null)
                return net_type;
            if(info.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                if (info.getExtraInfo()!=null)
                    net_type = info.getExtraInfo().toLowerCase();
                else
                    net_type = "3gwap";
            }
            else if(info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                net_type = "wifi";
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return net_type;
    }

    /**
     * The cast expects a String: with binaryData false, doRequest returns the decoded body, or
     * whatever UserApp.beforeNetRequest returned for this URL.
     */
    public static String requestString(String url, Map<String, Object> params, UserApp application) {
        return (String)request(url, params, application, false);
    }
    /**
     * Turns the map into a form-encoded body and sends it. The map is used up here and passed on
     * as null, so its entries never become headers and no response headers are written back into
     * it. An encoding failure is logged and rethrown as a CtRuntimeException with a localized
     * message.
     */
    public static Object request(String url, Map<String, Object> params, UserApp application, boolean binaryData) {
        String data = "";
        if (params!=null) {
            try {
                data = buildQuery(params);
            } catch (Throwable err) {
                if (isLogEnabled()) {
                    appendLog("输入参数出错:");
                    appendLog(stackTraceToString(err));
                }
                throw new CtRuntimeException(UserApp.formatStringResource("ba_netutil_input_param_error", "输入参数出错: %s", new Object[]{err.getMessage()}));
            }
        }
        return request(url,data,null,application, binaryData);
    }
    /**
     * Builds 'k1=v1&k2=v2' in the map's own iteration order, with keys and values URL-encoded as
     * UTF-8 so spaces become '+'. A null value gives 'k=' and a null map gives null. A map holding
     * only REQUEST.POST_DATA_STRING returns that raw string as the body. Example: {a:'x y',
     * b:null} gives 'a=x+y&b='.
     */
    public static String buildQuery(Map<String, Object> params) {
        String data = "";
        if (params==null)
            return null;
        if (params.size()==1 && params.containsKey("REQUEST.POST_DATA_STRING"))
            return (String)params.get("REQUEST.POST_DATA_STRING");
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            Object value = params.get(key);
            if (data.length()>0) data += "&";
            if (value == null)
                data += urlEncode(key) + "=";
            else
                data += urlEncode(key) + "=" + urlEncode(value.toString());
        }
        return data;
    }
    /**
     * Lets callers pass a ready body together with a params map for headers and control keys;
     * beforeNetRequest is always true here, so the hook and the retry rules are active.
     */
    public static Object request(String url, String postData, Map<String, Object> params, UserApp application, boolean binaryData) {
        return doRequest(url, postData, params, application, binaryData, true);
    }
    /**
     * Read only by requestJsonCore, and only in dev mode, where it forces updateOpt to 2.
     */
    public static boolean forceNoCache = false;

    private static void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, (TrustManager[]) null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    static final HostnameVerifier ALLOW_ALL_HOSTS = new HostnameVerifier()
	{
    	public boolean verify(String hostName, SSLSession session)
    	{
    		return true;	
    	}
	};
    /**
     * Runs one logical request as a loop of HTTP passes. params plays three roles: REQUEST.* keys
     * control uploads, RESPONSE.* keys carry control values in and response headers out, and every
     * other key is sent as a request header. Returns the body String, a ByteArrayInputStream when
     * binaryData is set, or the open connection when RESPONSE.NEED_HTTP_CONN is '1'. Any failure
     * leaves as a CtRuntimeException after passing through UserApp.wrapError.
     */
    public static Object doRequest(String url, String postData, Map<String, Object> params, UserApp application, boolean binaryData, boolean beforeNetRequest) {
        Map<String, Object> reqParams = params;
        String curUrl = url;
        // curUrl and nextPostData change between passes: a redirect replaces the URL and drops the
        // body.
        String nextPostData = postData;

        while(true) {
            // Resolved inside the loop so every pass has an application for cookie handling; null
            // falls back to the UserApp singleton.
            if (application == null) {
                application = UserApp.getInstance();
            }

            Map<String, Object> uploadParams = null;
            Map<String, Object> uploadFiles = null;
            String bdr = null;
            // REQUEST.UPLOAD_FILES switches the request to multipart, with a fresh boundary on
            // each pass; REQUEST.UPLOAD_PARAMS supplies the text fields of that body.
            if (params!=null)
            {
                uploadParams = DataUtils.toMap(params.get("REQUEST.UPLOAD_PARAMS"));
                uploadFiles = DataUtils.toMap(params.get("REQUEST.UPLOAD_FILES"));
                bdr =  uploadFiles!=null ? DataUtils.newBoundary() : null;
            }

            // Placeholders are expanded here, and resolveUrl expands them again only if some are
            // left.
            if (curUrl.contains("${")) {
                curUrl = CtActEnvHelper.checkSpecValueEx(UserApp.getInstance(), curUrl, null, null, true);
            }

            String realUrl = resolveUrl(curUrl, null);

            long tm1 = 0;

            // An empty body means GET unless files are uploaded. On a pass after a redirect
            // nextPostData is null, so the follow-up is a GET.
            String reqCont = nextPostData == null ? "" : nextPostData;
            // true on the first pass and after a redirect, and false on the single retry after an
            // empty or WAP reply. So the hook, the new log entry and the retry decision apply only
            // to passes where it is true.
            if (beforeNetRequest) {
                if (isLogEnabled()) {
                    flushLog();
                    appendLog(DataUtils.currentTimeStr() + " getting url data: " + realUrl);
                    if (UserApp.isDevMode()) {
                        Log.d("net_url", realUrl);
                        if (reqCont.length() > 0) Log.d("net_post", reqCont);
                    }
                    tm1 = System.currentTimeMillis();
                }
                // With no caller map, the hook gets a fresh empty map, so it can still report
                // RESPONSE.NEW_URL; the rest of the pass keeps reading params, which stays null.
                if (params == null) {
                    reqParams = new HashMap<String, Object>();
                }
                Object ret;
                // A non-null result from the hook is returned as is, without any network access.
                // Otherwise the hook may put RESPONSE.NEW_URL into reqParams to change the URL of
                // this pass.
                ret = UserApp.getInstance().beforeNetRequest(realUrl,
                        reqCont, reqParams, binaryData);
                if (ret != null)
                    return ret;

                String newUrl = (String)reqParams.get("RESPONSE.NEW_URL");
                if (newUrl != null) realUrl = newUrl;
            }

            // Whether the final URL starts with the current base URL or with the server URL
            // decides which cookies are sent and which Set-Cookie values are kept; the base URL is
            // tested first.
            boolean isBhttpURL = realUrl.startsWith(UserApp.getCurrentBaseUrl());
            boolean isWapHttpURL = realUrl.startsWith(UserApp.getServerUrl());

            String contentType = "";
            HttpURLConnection con = null;
            int code = -1;
            String cont = "";
            ByteArrayInputStream bais = null;
            boolean retry = false;
            try {
                try {
                    URL urlcon = new URL(realUrl);
                    // When the trimmed, lower-cased APN name equals this literal, the connection
                    // goes through a fixed HTTP proxy; otherwise the default route is used.
                    if("cmwapxxee".equals(UserApp.apnName.trim().toLowerCase())){
                        con = (HttpURLConnection)urlcon.openConnection(new Proxy(Proxy.Type.HTTP,new InetSocketAddress("10.0.0.172",80)));
                    }
                    else{//其他
                        con = (HttpURLConnection)urlcon.openConnection();
                    }

                    // Registered before any traffic so killAllConnections or killConnections can
                    // abort it during connect, upload or read. Every exit except the
                    // RESPONSE.NEED_HTTP_CONN return unregisters it again.
                    registerConnection(realUrl, con, Thread.currentThread());

                    String cookieStr;
                    // Base-URL requests send getCookieString and server-URL requests send
                    // getCookieHeader; an empty string adds no Cookie header.
                    if (application!=null && isBhttpURL) {
                        cookieStr = UserApp.getInstance().getCookieString();
                        if (cookieStr.length()>0)
                            con.addRequestProperty("Cookie",cookieStr);
                    }
                    else if (application!=null && isWapHttpURL) {
                        cookieStr = UserApp.getInstance().getCookieHeader();
                        if (cookieStr.length()>0)
                            con.addRequestProperty("Cookie",cookieStr);
                    }

                    // Multipart uploads always POST with the generated boundary.
                    // setInstanceFollowRedirects(true) is only called in the plain branch below.
                    if (uploadFiles!=null) {
                        con.setDoOutput(true);
                        con.setUseCaches(false);
                        con.setRequestMethod("POST");
                        con.setRequestProperty("connection", "keep-alive");
                        con.setRequestProperty("Charsert", "UTF-8");
                        con.setRequestProperty("Content-Type",
                                "multipart/form-data;boundary="+bdr);
                    }
                    else {
                        con.setInstanceFollowRedirects(true);
                        if (reqCont.length()>0) {
                            con.setDoOutput(true);
                            con.setRequestMethod("POST");
                            con.setUseCaches(false);
                            // The form content type is set only when the caller supplied no
                            // Content-Type entry; otherwise the header loop below adds the
                            // caller's value.
                            if (params == null ||
                                    !params.containsKey("Content-Type"))
                                con.setRequestProperty("Content-Type",
                                        "application/x-www-form-urlencoded");
                        }
                    }

                    con.setConnectTimeout(UserApp.connectTimeout);
                    con.setReadTimeout(UserApp.readTimeout);

                    // Every non-control entry is added with addRequestProperty, so a name already
                    // set above, such as Cookie, ends up carrying both values.
                    if (params != null) {
                        for (Map.Entry<String, Object> ent : params.entrySet()) {
                            if (!ent.getKey().startsWith("RESPONSE.") && !ent.getKey().startsWith("REQUEST."))
                                con.addRequestProperty(ent.getKey(), DataUtils.toStr(ent.getValue()));
                        }
                    }

                    // Headers are read here because HttpURLConnection refuses getRequestProperties
                    // once connect() has run.
                    if (isLogEnabled()) {
                        Map<String, List<String>> props = con.getRequestProperties();
                        appendLog("Request Headers:");
                        for(String key: props.keySet()) {
                            List<String> vals = props.get(key);
                            String val = "";
                            if (vals!=null && vals.size()!=0) {
                                val = vals.size()==1 ? vals.get(0) : vals.toString();
                            }
                            appendLog(key + "=" + val);
                        }
                        if (reqCont.length()>0) {
                            appendLog("Request Content:");
                            appendLog(reqCont);
                        }
                    }

                    con.connect();

                } catch (Throwable err) {
                    UserApp.logDebug("catch error in Net connect");
                    if (isLogEnabled()) {
                        appendLog("连接失败:");
                        appendLog(stackTraceToString(err));
                        err.printStackTrace();
                    }
                    // A failed connect asks UserApp to refresh its APN name before the error is
                    // raised.
                    UserApp.getInstance().initApnName();
                    // Timeouts get their own message; every other connect error is worded by
                    // describeNetError.
                    if (err instanceof SocketTimeoutException) {
                        throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_netutil_connect_failed", "连接失败： 连接服务器超时，网络可能较慢请稍后重试"));
                    }
                    throw new CtRuntimeException(UserApp.formatStringResource("ba_netutil_connect_failed_with_error", "连接失败：%s", new Object[]{describeNetError(err)}));
                }

                // The body is written after connect(), and upload errors and POST errors are
                // reported with separate messages.
                if (uploadFiles != null) {
                    try {
                        writeMultipart(con, bdr, uploadParams, uploadFiles);
                    } catch (Throwable err) {
                        if (isLogEnabled()) {
                            appendLog("上传内容出错:");
                            appendLog(stackTraceToString(err));
                        }
                        throw new CtRuntimeException(UserApp.formatStringResource("ba_netutil_upload_error", "上传内容出错：%s", new Object[]{describeNetError(err)}));
                    }
                }
                else if (reqCont.length()>0) {
                    try {
                        DataOutputStream out = new DataOutputStream(con.getOutputStream());
                        // The POST body is encoded with charsetName.
                        out.write(reqCont.getBytes(charsetName));
                        out.flush(); out.close();
                    } catch (Throwable err) {
                        if (isLogEnabled()) {
                            appendLog("提交数据出错:");
                            appendLog(stackTraceToString(err));
                        }
                        throw new CtRuntimeException(UserApp.formatStringResource("ba_netutil_post_data_error", "提交数据出错：%s", new Object[]{describeNetError(err)}));
                    }
                }

                InputStream is = null;
                // Decoding charset: utf-8 by default. A RESPONSE.Content-Type entry in params can
                // preset it; that entry comes from the caller or is copied from an earlier pass's
                // headers. The response's own content-type header overrides both.
                String charset = "utf-8";

                if (params!=null && params.containsKey("RESPONSE.Content-Type")) {
                    String reqType = DataUtils.toStr(params.get("RESPONSE.Content-Type"));
                    if (reqType.startsWith("[") && reqType.endsWith("]"))
                        reqType = reqType.substring(1,reqType.length()-1);
                    // Takes the text after 'charset=' up to the next ';' or the end. For example
                    // '[text/html; charset=GBK; x]' loses its list brackets and gives 'GBK'.
                    int t = reqType.indexOf("charset=");
                    if (t>=0) {
                        int e = reqType.indexOf(";", t+8);
                        if (e>t+8)
                            charset = reqType.substring(t+8, e);
                        else
                            charset = reqType.substring(t+8);
                    }
                }

                try {
                    // Only 302 is treated as a redirect. 200 and -1 (no usable status line) are
                    // handled as success, and 400 continues so its error body can be read and
                    // logged before failing. Any other code fails immediately.
                    code = con.getResponseCode();
                    if (code==302) {
                        curUrl = con.getHeaderField("Location");
                    }
                    else if (code==200 || code == -1) {
                        // Every response header is copied back into params as 'RESPONSE.<name>'
                        // with the list brackets removed, so a header list [text/html] becomes
                        // 'text/html'.
                        Map<String, List<String>> map = con.getHeaderFields();
                        for(String key: map.keySet()) {
                            if (params!=null) {
                                String val = map.get(key).toString();
                                if (val!=null && val.startsWith("[") && val.endsWith("]"))
                                    val = val.substring(1, val.length()-1);
                                params.put("RESPONSE." + key, val);
                            }
                            if ("content-type".equalsIgnoreCase(key)) {
                                contentType = map.get(key).toString().toLowerCase();
                                String s = contentType;
                                if (s.startsWith("[") && s.endsWith("]"))
                                    s = s.substring(1,s.length()-1);
                                int t = s.indexOf("charset=");
                                if (t>=0) {
                                    int e = s.indexOf(";", t+8);
                                    if (e>t+8)
                                        charset = s.substring(t+8, e);
                                    else
                                        charset = s.substring(t+8);
                                }
                            }
                            // Only cookies from the app's own base or server URL are kept. Commas
                            // become ';', so 'JSESSIONID=a; Path=/, MX=b' turns into one
                            // ';'-separated string in which JSESSIONID, MX and each route key can
                            // be looked up. Non-empty values are stored under sessionId,
                            // loginMXCookie or the route key's own name.
                            if ("set-cookie".equalsIgnoreCase(key)) {
                                if (isBhttpURL || isWapHttpURL) {
                                    String val = map.get(key).toString();
                                    if (UserApp.isDevMode())
                                        UserApp.logDebug("set-cookie cmd: " + val);
                                    if (val.startsWith("[") && val.endsWith("]"))
                                        val = val.substring(1,val.length()-1);
                                    if (application!=null && val!=null && val.length()>0) {
                                        String tx = val.replace(',',';');
                                        Map<String,Object> mp = DataUtils.parseKeyValues(tx,";");
                                        String sessionId = DataUtils.toStr(mp.get("JSESSIONID"));
                                        if (sessionId!=null && sessionId.length()>0) {
                                            // Base-URL cookies are stored through setCookie, and
                                            // server-URL cookies through setCookieWithoutAlias.
                                            if (isBhttpURL)
                                                application.setCookie("sessionId", sessionId);
                                            else
                                                application.setCookieWithoutAlias("sessionId", sessionId);
                                        }
                                        sessionId = DataUtils.toStr(mp.get("MX"));
                                        if (sessionId!=null && sessionId.length()>0) {
                                            if (isBhttpURL)
                                                application.setCookie("loginMXCookie", sessionId);
                                            else
                                                application.setCookieWithoutAlias("loginMXCookie", sessionId);
                                        }
                                        for(String cktname : application.routeKeys) {
                                            sessionId = DataUtils.toStr(mp.get(cktname));
                                            if (sessionId!=null && sessionId.length()>0) {
                                                if (isBhttpURL)
                                                    application.setCookie(cktname, sessionId);
                                                else
                                                    application.setCookieWithoutAlias(cktname, sessionId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (code != 400) {
                        throw new Exception(UserApp.formatStringResource("ba_netutil_response_code_error", "响应代码错误: %s", new Object[]{Integer.toString(code)}));
                    }
                    // From here curUrl holds a value only after a redirect; the retry step at the
                    // end of the loop relies on that.
                    if (code != 302)
                        curUrl = null;

                    // The connection is returned still open and still registered, so disconnecting
                    // it becomes the caller's job; no body is read.
                    if(params != null && "1".equals(params.get("RESPONSE.NEED_HTTP_CONN"))){
                        return con;
                    }

                    is = code == 400 ? con.getErrorStream() : con.getInputStream();

                    // For 400 the body comes from getErrorStream, which is null when there is no
                    // body. That case, like a missing input stream, fails here as an open-data
                    // error.
                    if (is == null)
                        throw new Exception(UserApp.getStringResourceOrDefault("ba_netutil_can_not_get_input_stream", "无法获取结果流"));
                } catch (Throwable err) {
                    if (isLogEnabled())
                        appendLog(stackTraceToString(err));
                    throw new CtRuntimeException(UserApp.formatStringResource("ba_netutil_open_data_error", "打开数据失败：%s", new Object[]{describeNetError(err)}));
                }

                try {
                    // The whole body is buffered in memory in 8 KB reads before anything is
                    // decoded or handed on.
                    byte[] buffer = new byte[8192];
                    int l = -1;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    while ((l = is.read(buffer)) != -1) {
                        bo.write(buffer, 0, l);
                    }
                    byte[] bts = bo.toByteArray();

                    boolean isbinary = false;
                    // Text is decoded when the caller wants text, and also for binary requests
                    // while logging is on, so the log can show the reply.
                    if (!binaryData || isLogEnabled()) {
                        if (charset == null || charset.trim().length()==0) charset = "utf-8";
                        else charset = charset.trim();
                        // Only the first 2048 bytes are checked. isbinary only keeps the text out
                        // of the dev logcat and doesn't change what is returned.
                        for(int i = 0;i < bts.length;i++){
                            if(i < 2048){
                                if(!((bts[i] >= 32 || (bts[i] < -5)) && bts[i] < 250 || bts[i] == '\t' || bts[i] == '\n' || bts[i] == '\r')){//二进制判断
                                    isbinary = true;
                                    break;
                                }
                            }
                            else{
                                break;
                            }
                        }
                        // cont starts empty, so += simply assigns the decoded text. An unknown
                        // charset name throws here and ends up as a read error.
                        cont += new String(bts, charset);
                    }

                    // Headers are logged as raw list strings, brackets included.
                    if (isLogEnabled()) {
                        appendLog("Response Time: " + Long.toString(System.currentTimeMillis() - tm1));
                        appendLog("Response Code: " + Integer.toString(code));
                        appendLog("Response Size: " + bts.length);
                        appendLog("Response Header:");
                        Map<String, List<String>> map = con.getHeaderFields();

                        for(String key: map.keySet()) {
                            String v = map.get(key).toString();
                            appendLog(key + "=" + v);
                        }
                        if(!binaryData){
                            appendLog("Response Content:");
                            // The log keeps only the first 1024 characters of a long body,
                            // followed by '...'.
                            if (cont.length()<1024) {
                                appendLog(cont);
                                if (UserApp.isDevMode() && !isbinary) Log.d("net_res", cont);
                            }
                            else {
                                appendLog(cont.substring(0,1024) + "...");
                                if (!isbinary && UserApp.isDevMode())
                                    Log.d("net_res", cont.substring(0,1024) + "...");
                            }
                        }
                        if((isbinary || binaryData) && UserApp.isDevMode())
                            Log.d("net_res", "Data Size: "+bts.length);
                        appendLog("");
                        appendLog("");
                    }

                    bo.close();

                    if (is!=null) is.close();

                    // A 400 reply fails here, after its body has been read and logged.
                    if((code == 400) || (code == 500)){
                        throw new Exception(UserApp.formatStringResource("ba_netutil_response_code_error", "响应代码错误: %s", new Object[]{Integer.toString(code)}));
                    }

                    // A pass that ran the hook is retried on a redirect, on a WAP content type
                    // (wap.wmlc), or on status -1 with an empty body. On a pass without the hook,
                    // -1 with an empty body is an error instead, so the non-redirect retry happens
                    // at most once in a row.
                    if (beforeNetRequest) {
                        //网络请求可能出现问题，重试
                        retry = code == 302 || contentType.toLowerCase().contains("wap.wmlc") || (code == -1 && bts.length == 0);
                    }
                    else if(code == -1 && bts.length == 0){
                        throw new Exception(UserApp.getStringResourceOrDefault("ba_netutil_response_connect_error", "响应错误: 无法连接到服务器"));
                    }

                    // For a final binary result, afterNetRequest gets a stream over the bytes; in
                    // every other case, including a retrying pass, it gets the decoded text.
                    if(binaryData && !retry){
                        bais = new ByteArrayInputStream(bts);
                        UserApp.getInstance().afterNetRequest(realUrl,reqCont, params,
                                con, bais);
                    }
                    else{
                        UserApp.getInstance().afterNetRequest(realUrl,
                                reqCont, params, con, cont);
                    }
                } catch (Throwable err) {
                    appendLog("获取出错:");
                    appendLog(stackTraceToString(err));
                    throw new CtRuntimeException(UserApp.formatStringResource("ba_netutil_data_read_error", "获取数据出错：%s", new Object[]{describeNetError(err)}));
                }
            } catch (Throwable err) {
                // The failure goes through UserApp.wrapError, and a result that isn't a
                // CtRuntimeException keeps only its message. The finally releases the connection
                // whichever throw is taken.
                try {
                    err = UserApp.getInstance().wrapError(err, "NETWORK");
                    if (err instanceof CtRuntimeException)
                        throw (CtRuntimeException)err;
                    else
                        throw new CtRuntimeException(err.getMessage());
                } finally {
                    if (con != null) try {
                        con.disconnect();
                        unregisterConnection(con);
                    } catch (Throwable err2) {}
                }
            }

            // Release on the success path: the connection is disconnected and unregistered before
            // the next pass or the return.
            if (con != null) try {
                con.disconnect();
                unregisterConnection(con);
            } catch (Throwable err2) {}

            // A redirect with a Location gets isWM=1 appended unless the URL already has it, drops
            // the body and runs the hook again. For example a 302 to 'h/p?a=1' continues as a GET
            // to 'h/p?a=1&isWM=1'. Any other retry, including a 302 without Location, repeats the
            // same resolved URL once without the hook.
            if (retry) {
                if (code==302 && curUrl != null) {
                    if (!curUrl.contains("&isWM=") && !curUrl.contains("?isWM=")) {
                        curUrl += (curUrl.contains("?") ? "&" : "?") + "isWM=1";
                    }
                    if (isLogEnabled()) {
                        appendLog("Redirect to: " + curUrl);
                    }
                    nextPostData = null;
                    beforeNetRequest = true;
                } else {
                    curUrl = realUrl;
                    beforeNetRequest = false;
                }
                // reqParams goes back to the caller's map, which may be null; the hook branch
                // replaces it with a fresh map again if needed.
                reqParams = params;
                continue;
            }
            if (binaryData)
                return bais;
            return cont;
        }
    }

    /**
     * Expands ${...} placeholders through CtActEnvHelper, then makes the URL absolute. Anything
     * containing '://' is kept, a leading '/' is joined to the current host URL, and any other
     * text is joined to the current base URL. For example '/a.do' gives host + '/a.do' and 'a.do'
     * gives base + 'a.do'. Null and empty input come back unchanged.
     */
    public static String resolveUrl(String url, Context application) {
        if (url == null || url.length()==0)
            return url;

        if(url.contains("${")){
            url = CtActEnvHelper.checkSpecValueEx(application == null ? UserApp.getInstance() : application, url, null, null, true);
        }

        if (url.startsWith("http://") || url.startsWith("https://") || url.contains("://"))
            return url;

        if (url.startsWith("/")) {
            return UserApp.getCurrentHostUrl() + url;
        }
        if (url.contains("://"))
            return url;
        else
            return UserApp.getCurrentBaseUrl() + url;
    }

    /**
     * Writes a multipart/form-data body that matches the boundary set on the connection: one part
     * per text field, then one per file, then the closing '--boundary--' line. Each file part uses
     * field name 'file' and the map key as filename. Values may be a File, a java.net.URI of a
     * file, an android Uri opened through the content resolver, or an InputStream. Other types or
     * missing files throw. The output is flushed but not closed, because doRequest reads the
     * response afterwards.
     */
    protected static void writeMultipart(HttpURLConnection httpURLConnection,
            String bdr, Map<String, Object> params,
            Map<String, Object> files) throws IOException {
        // 得到输出流。调用这个方法之后，就默认的请求方式是POST
        DataOutputStream outStream = new DataOutputStream(
                httpURLConnection.getOutputStream());
        if (params!=null && params.size()>0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String,Object> entry : params.entrySet()) { // 构建表单字段内容
                sb.append("--");
                sb.append(bdr);
                sb.append("\r\n");
                sb.append("Content-Disposition: form-data; name=\""
                        + entry.getKey() + "\"\r\n");
                sb.append("Content-Type: text/plain; charset="
                        + "UTF-8" + "\r\n");
                sb.append("Content-Transfer-Encoding: 8bit" + "\r\n");
                sb.append("\r\n");
                sb.append(entry.getValue());
                sb.append("\r\n");
            }
            outStream.write(sb.toString().getBytes());
        }
        if (files!=null && files.size()>0) {
            for (Iterator iterator = files.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                StringBuilder split = new StringBuilder();
                String fieldName = "file";
                split.append("Content-Disposition: form-data; name=\""	+fieldName+"\"; filename=\""+ entry.getKey() + "\"\r\n");
                split.append("Content-Type: multipart/form-data; charset="
                        + "UTF-8" + "\r\n");
                StringBuffer sbffer=new StringBuffer();
                sbffer.append("--"+bdr+"\r\n");
                sbffer.append(split.toString()+"\r\n");
                outStream.write(sbffer.toString().getBytes());
                InputStream in = null;
                if (entry.getValue() instanceof File) {
                    File f = (File)entry.getValue();
                    if (!f.exists())
                        throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_netutil_upload_src_file_not_found", "要上传的文件不存在"));
                    in = new FileInputStream(f);
                }
                else if (entry.getValue() instanceof InputStream)
                    in = (InputStream)entry.getValue();
                else if (entry.getValue() instanceof URI) {
                    File f = new File((URI)entry.getValue());
                    if (!f.exists())
                        throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_netutil_upload_src_file_not_found", "要上传的文件不存在"));
                    in = new FileInputStream(f);
                }
                else if (entry.getValue() instanceof Uri) {
                    in = UserApp.getInstance().getContentResolver().openInputStream((Uri)entry.getValue());
                }
                else {
                    throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_netutil_upload_date_type_not_supported", "不支持的上传数据流类型"));
                }
                // Copied in 1 KB chunks; the source stream is closed in the finally even when
                // copying fails, including a stream the caller passed in.
                byte[] buffer = new byte[1024];
                int l = -1;
                try {
                    while ((l = in.read(buffer)) != -1) {
                        outStream.write(buffer, 0, l);
                    }
                } finally {
                    in.close();
                }
                // Each file part ends with CRLF before the next boundary or the closing line.
                outStream.write("\r\n".getBytes());
            }
        }
        String end_data = "--"  + bdr + "--" + "\r\n";
        outStream.write(end_data.getBytes());
        outStream.flush();
    }

    /**
     * Maps network exceptions to localized messages. Order matters: NoRouteToHostException and
     * ConnectException are SocketExceptions, and all of these are IOExceptions, so the specific
     * checks come first. Anything else falls back to the exception's own message, which may be
     * null.
     */
    public static String describeNetError(Throwable t) {
        if (t instanceof UnknownHostException)
            return UserApp.getStringResourceOrDefault("ba_netutil_neterr_unkown_host", "无法获取服务器，请检查网络");
        if (t instanceof NoRouteToHostException)
            return UserApp.getStringResourceOrDefault("ba_netutil_neterr_no_route_to_host", "无法连到服务器，请检查网络");
        if (t instanceof ProtocolException)
            return UserApp.getStringResourceOrDefault("ba_netutil_neterr_protocol_error", "服务器响应格式错误，请稍后重试");
        if (t instanceof SocketTimeoutException)
            return UserApp.getStringResourceOrDefault("ba_netutil_neterr_socket_timeout", "操作超时，网络可能较慢请稍后重试");
        if (t instanceof ConnectException)
            return UserApp.getStringResourceOrDefault("ba_netutil_neterr_connect_failed", "连接失败，请检查网络");
        if (t instanceof SocketException)
            return UserApp.getStringResourceOrDefault("ba_netutil_neterr_socket_error", "网络操作失败，请检查网络");
        if (t instanceof IOException)
            return UserApp.getStringResourceOrDefault("ba_netutil_neterr_io_failed", "打开网络失败，请检查网络");
        return t.getMessage();
    }

    /**
     * Default JSON request: cache table 'url_json_data', no tag, and updateOpt 0, which uses a
     * fresh cache entry or else the network, with automatic relogin.
     */
    public static JSONObject requestJson(String url, Map<String, Object> params,
            UserApp application, long expireTm) {
        return requestJsonWithRelogin("url_json_data", null, url, params, application, expireTm, 0);
    }
    /**
     * Runs requestJsonCore. If it fails with a relogin message while the user is logged in with a
     * saved password, the method logs in again and retries once. The relogin is skipped when an
     * auto-login was running at the start or is running now. This thread blocks, checking the
     * login callback every 200 ms for up to 15 s. Only '[OK]' leads to the retry, which calls
     * requestJsonCore directly so it can't trigger another relogin; other outcomes rethrow the
     * original error.
     */
    public static JSONObject requestJsonWithRelogin(String cacheName, String cacheTag, String url, Map<String, Object> params,
            UserApp application, long expireTm, int updateOpt) {
        if (application==null) application = UserApp.getInstance();
        // Captured before the request, so a login already in progress when this call started also
        // prevents a relogin.
        final boolean wasActive = AutoLoginDataLoader.isActive();
        try {
            return requestJsonCore(cacheName, cacheTag, url, params, application, expireTm, updateOpt);
        } catch (CtRuntimeException err) {
            if ((err.getMessage().contains("请重新登录") || err.getMessage().contains("please relogin"))
                    && UserApp.getInstance().isLoggedIn() && "1".equals(UserApp.getInstance().getUserInfo("SAVEPWD"))) {
                if (wasActive || AutoLoginDataLoader.isActive()) throw err;
                UserApp.logDebug("auto re-login...");
                // Shared with the loader callbacks: '' means no answer yet, and the callbacks
                // write '[OK]', '[CANCELED]' or '[ERROR]' plus the message while holding its lock.
                final String[] result = new String[1]; result[0] = "";
                boolean resv = false;
                try {
                    CtDataLoader.OnCtDataEvent l = new CtDataLoader.OnCtDataEvent() {
                        public void afterFetchData() { }
                        public void onDataCanceled() {
                            synchronized(result) {
                                result[0] = "[CANCELED]";
                            }
                        }
                        public void onDataError(String msg) {
                            synchronized(result) {
                                result[0] = "[ERROR]"+msg;
                            }
                        }
                        public void onDataLoaded(CtDataLoader loader) {
                            synchronized(result) {
                                result[0] = "[OK]";
                            }
                        }

                    };
                    // Any running auto-login is cancelled and replaced by a new instance of the
                    // configured loader class, run without an AsyncTask.
                    AutoLoginDataLoader.cancelActive();
                    try {
                        AutoLoginDataLoader.instance = (AutoLoginDataLoader) AutoLoginDataLoader.loaderClass.newInstance();
                    } catch (Exception err1) {
                        throw new CtRuntimeException(err1);
                    }
                    AutoLoginDataLoader.instance.dontUseAsyncTask = true;
                    AutoLoginDataLoader.instance.runLoad(l);
                    // wait at most 15 s for the login result
                    for(int i = 0; i < 15 && !resv; i++){
                        for (int j = 0; j < 5; j++) {
                            Thread.sleep(200);
                            synchronized(result) {
                                if (result[0].length()>0) {
                                    resv = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch(Exception eee){}
                // Without an '[OK]' inside the wait, including after a swallowed failure during
                // login, the original error is rethrown below.
                if (resv && "[OK]".equals(result[0]))
                    return requestJsonCore(cacheName, cacheTag, url, params, application, expireTm, updateOpt);
            }
            throw err;
        }
    }
    /**
     * Fetches a JSON object through a cache; expireTm of zero or less turns caching off for both
     * reading and writing. updateOpt 0 uses a fresh entry or else the network; 1 reads only the
     * cache and returns null without a fresh entry; 2 ignores expiry; 3 skips the read. Option 4
     * always asks the server and sends the cached hash. Option 5 does the same only for a stale
     * entry and falls back to it on failure. A resultCode of -1 throws errorMsg.
     */
    public static JSONObject requestJsonCore(String cacheName, String cacheTag, String url, Map<String, Object> params,
            UserApp application, long expireTm, int updateOpt) {
        // Cache key example: 'x.do?a=1&hash=h&verifyCode=v' becomes 'x.do?a=1'; verifyCode is only
        // removed when it follows an '&'.
        String cacheUrl = setUrlParam(url, "hash", (String)null);
        boolean needVerifyCode = cacheUrl.contains("&verifyCode=");
        if (needVerifyCode)
            cacheUrl = setUrlParam(cacheUrl, "verifyCode", (String)null);
		if (UserApp.isDevMode() && forceNoCache) {
			updateOpt = 2;
		}
        String orgRet = null;
        String serData = null;
        boolean cacheValid = true;
        if(expireTm <= 0 || updateOpt == 3) { //不使用缓存
        	cacheValid = false;
        }
        else{ //使用缓存
        	Map<String,Object> cacheVal = application.getCacheDb().queryCache(cacheName, UserApp.getCacheKey(cacheUrl));
        	if (cacheVal == null)
        		cacheValid = false;
        	else {
        		// An expire_time of zero or less never expires; for example etm 1000 with the
        		// clock at 2000 marks the entry stale.
        		long etm = DataUtils.toLong(cacheVal.get("expire_time"));
        		if (etm > 0 && etm < System.currentTimeMillis()) { // expired
        			cacheValid = false;
        			if (UserApp.isDevMode()) {
        				Log.d("net_cache_get", cacheName + "(tm=" + expireTm + ") " + cacheUrl);
        				Log.d("net_cache_res", "cacheExpireTm: " + expireTm + " - cache expired");
        			}
        		}
        		if (updateOpt == 2) // expiry ignored
        			cacheValid = true;
        		byte[] bts = (byte[])cacheVal.get("blob_val");
        		// Stale text is still loaded for every policy except 0, so policies 4 and 5 can
        		// send its hash or fall back to it; serData keeps it for that fallback and for
        		// saving it again.
        		if (bts != null && (cacheValid || updateOpt != 0))
        			orgRet = (String)DataCache.fromBytes(bts);
        		serData = orgRet;
        	}

        	// A cache hit starts a new log entry unless the URL carries NO_CACHE_LOG=1.
        	if(orgRet != null && !"1".equals(getUrlParam(url, "NO_CACHE_LOG"))){
    			flushLog();
        		appendLog(DataUtils.currentTimeStr() +" load url from cache: sz" + Integer.toString(orgRet.length()) + "  " + url);
        		appendLog(orgRet);
        		if(UserApp.isDevMode()){
        			Log.d("net_url", url);
        			Log.d("net_cache_get", cacheName + "(tm=" + expireTm + ") " + cacheUrl);
        			Log.d("net_cache_res", orgRet);
        		}
        	}
        }
        boolean tryCache;
        JSONObject cachedJson = null;
        if (updateOpt!=1) {
            if (orgRet==null) {
                orgRet = requestString(url,params,application);
                tryCache = true;
            }
            else if (updateOpt==4) {
                String removeHash = "";
            	try {
                    cachedJson = new JSONObject(orgRet);
                    if (cachedJson.has("hash"))
                        removeHash = cachedJson.getString("hash");
            	} catch (JSONException e) {}
            	String requestUrl = cacheUrl + "&hash=" +  removeHash;
                if (needVerifyCode) {
                    String verifyCode = signUrl(requestUrl);
                    requestUrl += "&verifyCode=" +  verifyCode;
                }
                orgRet = requestString(requestUrl,params,application);
                tryCache = true;
            }
            else if(updateOpt==5 && !cacheValid){
                String removeHash = "";
            	try {
                    cachedJson = new JSONObject(orgRet);
                    if (cachedJson.has("hash"))
                        removeHash = cachedJson.getString("hash");
            	} catch (JSONException e) {}
            	String requestUrl = cacheUrl + "&hash=" +  removeHash;
                if (needVerifyCode) {
                    String verifyCode = signUrl(requestUrl);
                    requestUrl += "&verifyCode=" +  verifyCode;
                }
                try{
        			orgRet = requestString(requestUrl,params,application);
        			tryCache = true;
        		}
        		catch (Throwable error) {
        			error.printStackTrace();
        			orgRet = serData;
        			tryCache = false;
        		}
            }else{
            	tryCache = false;
            }
        }
        else {
            // Policy 1 never touches the network.
            if (orgRet == null || !cacheValid)
                return null;
            tryCache = false;
        }
        JSONObject json;
        try {
            // Parsing goes through UserApp.parseJson; any failure becomes a format error that is
            // wrapped as a NETWORK error.
            json = UserApp.getInstance().parseJson(orgRet);
        } catch (Throwable err) {
            err.printStackTrace();
            err = new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_netutil_json_data_format_error", "处理出错: 网关返回数据格式无法识别，请检查网络（可能需要从网页登录）"));
            err = UserApp.getInstance().wrapError(err, "NETWORK");
            if (err instanceof CtRuntimeException)
                throw (CtRuntimeException)err;
            else
                throw new CtRuntimeException(err.getMessage());
        }
        try {
        	if (json.has("resultCode") && "-1".equals(json.getString("resultCode"))) {
        		if (json.has("errorMsg")) {
        			throw new CtRuntimeException(json.getString("errorMsg"));
        		}
        		else{
        			throw new CtRuntimeException(UserApp.formatStringResource("ba_netutil_result_code_error", "请求执行失败：错误代码%s", new Object[]{"-1"}));
        		}
            }
        	// On 55555 with a parsed cached copy, the old text is saved again with expireTm and
        	// the cached object is returned instead of the reply.
        	if((updateOpt == 4 || updateOpt == 5) && cachedJson != null && json.has("resultCode") && "55555".equals(json.getString("resultCode"))){
        		if(expireTm > 0 && tryCache)
        			application.saveCache(cacheName,cacheTag,UserApp.getCacheKey(cacheUrl), serData, expireTm);
        		return cachedJson;
        	}
            // Only text that came from the network (tryCache) is written, and only while caching
            // is on.
            if(expireTm > 0 && tryCache) {
            	if(UserApp.isDevMode()){
            		Log.d("net_cache_set", cacheName + "(tm=" + expireTm + ") " + cacheUrl);
            	}
            	application.saveCache(cacheName, cacheTag,UserApp.getCacheKey(cacheUrl), orgRet, expireTm);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            err = UserApp.getInstance().wrapError(err, "BA");
            if (err instanceof CtRuntimeException)
                throw (CtRuntimeException)err;
            else
                throw new CtRuntimeException(err.getMessage());
        }
        return json;
    }

    /**
     * Builds the log newest first: each stored entry is put in front of the previous ones, the
     * unflushed buffer goes on top, and entries are separated by blank lines.
     */
    public static String getLogDump() {
        synchronized(logLock) {
            String ret = "";
            for(String x:logLines) {
                ret = x + "\n\n" + ret;
            }
            if (logBuffer!=null && logBuffer.length()>0)
                ret = logBuffer+"\n\n" + ret;
            return ret;
        }
    }

    /**
     * True only for an active network that reports connected; a missing service or any exception
     * gives false.
     */
    public static boolean isNetworkConnected(Context context){
        //获取网络连接管理对象
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                //获取活动网络连接信息
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (null != info && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        //判断当前网络是否已经连接
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static String urlEncode(String str) {
        return urlEncode(str, "UTF-8");
    }
    /**
     * Null becomes an empty string; an unknown encoding name returns the input unencoded.
     */
    public static String urlEncode(String str, String enc) {
        if (str==null) return "";
        try {
            return URLEncoder.encode(str,enc);
        } catch (UnsupportedEncodingException e) {}
        return str;
    }
    public static String urlDecode(String str) {
        return urlDecode(str, "UTF-8");
    }
    /**
     * An unknown encoding name returns the input unchanged.
     */
    public static String urlDecode(String str, String enc) {
        try {
            return URLDecoder.decode(str,enc);
        } catch (UnsupportedEncodingException e) {}
        return str;
    }
    /**
     * Replaces, adds or, with a null value, removes one query parameter. A value is either plain,
     * 'name=v' up to the next '&', or wrapped as 'name=[[v]]' so it can hold '&'. The search tries
     * the wrapped form first and '?' before '&'. A new value is URL-encoded and joined with '&'
     * when the URL has a '?', otherwise with '?'. For example 'a?x=1' plus hash=abc gives
     * 'a?x=1&hash=abc'.
     */
    public static String setUrlParam(String url, String paramName, String paramValue) {
        if (url==null) return url;
        if (paramValue!=null)
            paramValue = urlEncode(paramValue);
        int qpos = url.indexOf('?');
        String stPatt = "?" + paramName + "=[[";
        String enPatt = "]]&";
        boolean removeQMarkOnNull = true;
        int stpos = -1;
        stpos = url.indexOf(stPatt);
        if (stpos<0) {
            stPatt = "?" + paramName + "=";
            enPatt = "&";
            stpos = url.indexOf(stPatt);
        }
        if (stpos<0) {
            stPatt = "&" + paramName + "=[[";
            enPatt = "]]&";
            stpos = url.indexOf(stPatt);
            removeQMarkOnNull = false;
        }
        if (stpos<0) {
            stPatt = "&" + paramName + "=";
            enPatt = "&";
            stpos = url.indexOf(stPatt);
            removeQMarkOnNull = false;
        }
        if (stpos<0) {
            if (paramValue == null)
                return url;
            else if (qpos>=0)
                return url + "&" + paramName + "=" + paramValue;
            else
                return  url + "?" + paramName + "=" + paramValue;
        }
        // r1 is everything before the parameter's separator, and r2 everything from the '&' that
        // follows it; with no following '&', r2 is empty because the parameter ran to the end.
        String r1 = url.substring(0,stpos);
        String r2 = "";
        int enpos = url.indexOf(enPatt, stpos+stPatt.length());
        if (enpos>0) {
            // enpos + enPatt.length() - 1 points at the '&' itself for both '&' and ']]&', so r2
            // always starts with '&'. Example: removing hash from 'a?x=1&hash=abc&y=2' leaves r1
            // 'a?x=1' and r2 '&y=2', giving 'a?x=1&y=2'.
            r2 = url.substring(enpos + enPatt.length() - 1);
        }
        else if ("]]&".equals(enPatt) && url.endsWith("]]")) {
            url.length();
            r2 = "";
        }

        if (paramValue==null) {
            // When the removed parameter followed '?', the '?' is kept and the leading '&' of r2
            // dropped: 'a?hash=abc&y=2' gives 'a?y=2'. If it was the only parameter, 'a?hash=abc'
            // gives 'a'.
            if (removeQMarkOnNull && r2.length()>0) {
                return r1 + "?" + r2.substring(1);
            }
            else
                return r1 + r2;
        }
        else if (qpos>=0 && qpos<stpos)
            return r1 + "&" + paramName  + "=" + paramValue + r2;
        else
            return r1 + "?" + paramName  + "=" + paramValue + r2;
    }
    public static String removeUrlParam(String url, String paramName) {
        return setUrlParam(url,paramName,(String)null);
    }
    /**
     * Looks for the wrapped form 'name=[[v]]' first and then the plain form, each time after '?'
     * before after '&', and URL-decodes the value; null when the parameter is absent. The appended
     * '&' lets a wrapped value at the very end match ']]&': 'u?q=[[a&b]]' gives 'a&b', and
     * 'u?q=1&r=2' gives '1' for q.
     */
    public static String getUrlParam(String url, String paramName) {
        if (url==null) return null;
        int stpos = -1;
        String stPatt = "?" + paramName + "=[[";
        stpos = url.indexOf(stPatt);
        if (stpos<0) {
            stPatt = "&" + paramName + "=[[";
            stpos = url.indexOf(stPatt);
        }
        if (stpos>=0) {
            String tmp = url.substring(stpos + stPatt.length());
            tmp += "&";
            int enpos = tmp.indexOf("]]&");
            if (enpos>=0) {
                return urlDecode(tmp.substring(0, enpos));
            }
        }
        stpos = -1;
        stPatt = "?" + paramName + "=";
        stpos = url.indexOf(stPatt);
        if (stpos<0) {
            stPatt = "&" + paramName + "=";
            stpos = url.indexOf(stPatt);
        }
        if (stpos<0)
            return null;
        String enPatt = "&";
        String tmp = url.substring(stpos + stPatt.length());
        int enpos = tmp.indexOf(enPatt);
        if (enpos>=0)
            return urlDecode(tmp.substring(0,enpos));
        else
            return urlDecode(tmp);
    }
    /**
     * Parses the query after the first '?' into a map, accepting both plain and '[[...]]'-wrapped
     * values. The query is framed with '&' on both sides so every pair starts and ends at an '&'.
     * Names and values are trimmed, values URL-decoded, and blank names dropped. For example
     * 'p?a=1&b=[[x&y]]' yields a=1 and b=x&y. A URL without '?' gives an empty map.
     */
    public static Map<String,Object> parseUrlParams(String url) {
        Map<String,Object> ret = new ArrayMap<String,Object>();
        int stpos = url.indexOf("?");
        if (stpos < 0)
            return ret;
        url = "&"+url.substring(stpos+1) + "&";
        while (url.length()>0) {
            stpos = url.indexOf('&');
            if (stpos<0) break;
            String r = url.substring(stpos+1);
            stpos = r.indexOf('=');
            if (stpos<0) break;
            int ampos = r.indexOf('&');
            // The '=' found belongs to a later pair, so this segment has no value; parsing jumps
            // to its '&' and continues.
            if (stpos>ampos) {
                url = r.substring(ampos); continue;
            }
            String pname = r.substring(0,stpos),pvalue="";
            r = r.substring(stpos+1);
            url = r;
            boolean hasBorder = false;
            if (r.startsWith("[[")) {
                int br = r.indexOf("]]&");
                if (br>=0) {
                    pvalue = r.substring(2,br);
                    // Parsing resumes at the '&' right after ']]'.
                    url = r.substring(br+2);
                    hasBorder = true;
                }
            }
            if (!hasBorder) {
                int br = r.indexOf("&");
                if (br<0) return ret;
                pvalue = r.substring(0,br);
                url = r.substring(br);
            }
            if (pname==null || pname.trim()==null || pname.trim().equals("") || pname.trim().length()<=0) continue;
            pvalue = urlDecode(pvalue);
            ret.put(pname.trim(),pvalue.trim());
        }
        return ret;
    }
    /**
     * Copies the app's session cookies into the WebView CookieManager for the current base URL,
     * debounced on the main handler. pendingSyncs counts requests: each run uses one and reposts
     * itself 500 ms later, and only a run that finds zero calls syncCookies. For example a fresh
     * syncer (count 1) scheduled at t=0 reposts at 500 and syncs at 1000. A requestSync at 700
     * moves the sync to 1500.
     */
    public static class CookieSyncer implements Runnable {
        private CookieManager cookieManager;
        public CookieSyncer() {
            // Registers itself before anything else, so resyncWebviewCookie can find it even when
            // the early return below is taken.
            NetUtil.cookieSyncer = this;
            cookieManager = CookieManager.getInstance();
            String orgCookieVal = UserApp.getInstance().getCookieString();
            // If the app has no cookie string, the WebView store is left untouched; otherwise
            // JSESSIONID, MX and each route key are overwritten with DELETED and session cookies
            // are removed.
            if (orgCookieVal == null)
                return;
            cookieManager.setCookie(UserApp.getCurrentBaseUrl(), "JSESSIONID=DELETED;");
            cookieManager.setCookie(UserApp.getCurrentBaseUrl(), "MX=DELETED;");
            for (String key : UserApp.getInstance().routeKeys) {
                cookieManager.setCookie(UserApp.getCurrentBaseUrl(), key + "=DELETED;");
            }
            cookieManager.setCookie(UserApp.getCurrentBaseUrl(), "");
            cookieManager.removeSessionCookie();
            CookieSyncManager.createInstance(UserApp.getInstance());
            CookieSyncManager.getInstance().sync();//同步cookie
            if (UserApp.isDevMode())
                UserApp.logDebug("webview cookie sync - clear");
        }
        /**
         * Starts at 1 so the first scheduled run reposts once before syncing.
         */
        private int pendingSyncs = 1;

        public void requestSync() {
            synchronized(this) {
                pendingSyncs ++;
            }
        }

        @Override
        public void run() {
            boolean tryAgain = true;
            synchronized(this) {
                if (pendingSyncs!=0) {
                    pendingSyncs --;
                } else {
                    tryAgain = false;
                }
            }
            if (tryAgain)
                scheduleSync();
            else
                syncCookies();
        }

        public void scheduleSync() {
            UserApp.getInstance().getHandler().postDelayed(this, 500);
        }

        protected void syncCookies() {
            // Clearing the static reference makes the next resyncWebviewCookie build a new syncer
            // instead of feeding this finished one.
            if (NetUtil.cookieSyncer == this)
                NetUtil.cookieSyncer = null;
            boolean needSync = false;
            String jsessionCookie = UserApp.getInstance().buildCookieString("sessionId");
            String syncMsg = null, mxSyncMsg=null;
            String exSyncMsg = null;
            if (jsessionCookie != null) {
                cookieManager.setCookie(UserApp.getCurrentBaseUrl(), jsessionCookie);
                needSync = true;
                syncMsg = "webview ss cookie synced - " + jsessionCookie;
            }
            // The MX login cookie is copied only when both city config flags are '1'.
            if ("1".equals(UserApp.getInstance().getCityInfo("APPCONFIG.SYNC_WEBVIEW_MX_COOKIE")) &&
                    "1".equals(UserApp.getInstance().getCityInfo("APPCONFIG.REMEMBER_ME_ON_LOGIN"))) {
                jsessionCookie = UserApp.getInstance().buildCookieString("loginMXCookie");
                if (jsessionCookie != null) {
                    cookieManager.setCookie(UserApp.getCurrentBaseUrl(), jsessionCookie);
                    needSync = true;
                    mxSyncMsg = "webview mx cookie synced - " + jsessionCookie;
                }
            }
            for (String key : UserApp.getInstance().routeKeys) {
                jsessionCookie = UserApp.getInstance().buildCookieString(key);
                if (jsessionCookie != null) {
                    cookieManager.setCookie(UserApp.getCurrentBaseUrl(), jsessionCookie);
                    needSync = true;
                    if (exSyncMsg==null) exSyncMsg = "extra cookies: ";
                    exSyncMsg += " " + key + "=" + jsessionCookie;
                }
            }

            // CookieSyncManager is asked to sync only when at least one cookie was written.
            if (needSync) {
                CookieSyncManager.createInstance(UserApp.getInstance());
                CookieSyncManager.getInstance().sync();//同步cookie
                if (UserApp.isDevMode()) {
                    if (syncMsg!=null) UserApp.logDebug(syncMsg);
                    if (mxSyncMsg!=null) UserApp.logDebug(mxSyncMsg);
                    if (exSyncMsg!=null) UserApp.logDebug(exSyncMsg);
                }
            }
        }
    }

    /**
     * Set by each CookieSyncer constructor and cleared by that same syncer's syncCookies.
     */
    protected static CookieSyncer cookieSyncer = null;
    /**
     * Joins a sync that is still counting down; otherwise it starts a new syncer. A syncer whose
     * count has reached 0 but whose last run hasn't fired yet finishes anyway, next to the new
     * one.
     */
    public static void resyncWebviewCookie() {
        UserApp.logDebug("resync webview cookie...");
        if (cookieSyncer!=null && cookieSyncer.pendingSyncs!=0)
            cookieSyncer.requestSync();
        else
            new CookieSyncer().scheduleSync();
    }
    public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    
    public static final String[] APN_NAMES = {"cmwap","cmnet","3gwap","3gnet","uniwap","uninet"};
}
