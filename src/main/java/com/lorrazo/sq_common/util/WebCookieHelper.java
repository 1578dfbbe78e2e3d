/*
 * Manages WebView cookies: it expires every cookie of a domain, sets the app's id and login-token
 * cookies for pages on the app's domains, and decides whether a URL belongs to those domains. Each
 * write is followed by CookieSyncManager.sync below SDK 21, or by CookieManager.flush from SDK 21
 * on.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorrazo.ba.app.UserApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class WebCookieHelper {
    /**
     * Each of these hosts ends in a suffix that isAppDomain accepts.
     */
    public static String h5Url = "http://pages.svc.community.example";
    public static String portalUrl = "http://portal.svc.community.example";
    public static String huodongUrl = "http://events.neighborhood.example";
    
    public static void clearCookies(Context context, String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null)
            return;
        // Below SDK 11 a leading dot is dropped before the lookup.
        if (Build.VERSION.SDK_INT < 11 && domain.startsWith("."))
            domain = domain.substring(1);
        // Epoch zero formatted as a GMT cookie date, so every cookie rewritten with it is already
        // expired.
        Date expire = new Date(0);
        SimpleDateFormat g = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        g.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dt = g.format(expire);
        String cookieStr = cookieManager.getCookie(domain);
        if (cookieStr != null) {
            String[] cks = cookieStr.split(";");
            for (String ck : cks) {
                String[] kv = ck.split("=");
                // Each cookie name is expired on every domain variant, since it may have been set
                // on the bare host or on a dotted domain.
                for (String d : domainVariants(domain)) {
                    cookieManager.setCookie(d, kv[0] + "=; Expires=" + dt);
                }
            }
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    CookieSyncManager.createInstance(context == null ? UserApp.getInstance() : context).sync();
                }
                catch (Exception ignored) {
                }
            }
            else
                cookieManager.flush();
        }
    }

    private static HashSet<String> domainVariants(String sUrl) {
        HashSet<String> dms = new HashSet<>();
        Uri urlObj = Uri.parse(sUrl);
        String host = urlObj.getHost();
        if (host == null || host.length() == 0)
            host = sUrl.startsWith(".") ? sUrl.substring(1) : sUrl;
        if (host.length() == 0)
            return dms;
        dms.add(host);
        dms.add("." + host);
        if (host.indexOf(".") != host.lastIndexOf("."))
            dms.add(host.substring(host.indexOf('.')));
        return dms;
    }

    public static void syncCookies(Context context, String cookieUrl) {
        // Cookies are set only for hosts that pass isAppDomain; other URLs return without touching
        // the cookie store.
        if(!isAppDomain(cookieUrl))
            return;

        if(context == null){
            context = UserApp.getInstance();
        }

        CookieManager cookieManager;
        String domain = Uri.parse(cookieUrl).getHost();
        if(Build.VERSION.SDK_INT < 21){
            try {
                CookieSyncManager.createInstance(context);
            } catch (Exception e) {
            }
        }
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(domain, "APPID=YOUR_APP_ID");
        // The open_id and access_token cookies are added only when WISQTOKEN is present and
        // non-empty.
        if (UserApp.getInstance().getUserInfoMap().get("WISQTOKEN") != null && UserApp.getInstance().getUserInfoMap().get("WISQTOKEN").toString().length() > 0) {
            cookieManager.setCookie(domain,
                    "open_id="+UserApp.getInstance().getUserInfoMap().get("WISQOPENID"));
            cookieManager.setCookie(domain,
                    "access_token="+ UserApp.getInstance().getUserInfoMap().get("WISQTOKEN"));
        }
        if(Build.VERSION.SDK_INT < 21){
            CookieSyncManager.getInstance().sync();
        }else{
            cookieManager.flush();
        }
    }

    public static boolean isAppDomain(String sUrl) {
        Uri urlObj = Uri.parse(sUrl);
        String host = urlObj.getHost();
        if (host == null || host.length() == 0)
            return false;
        // Needs at least two dots; the part from the first dot onward must end in one of the two
        // suffixes. Example: "pages.svc.community.example" gives ".svc.community.example", which
        // is true, while "svc.community.example" gives ".community.example", which is false.
        if (host.indexOf(".") != host.lastIndexOf(".")) {
            String top = host.substring(host.indexOf('.'));
            if (top.endsWith(".svc.community.example")) {
                return true;
            }
            if (top.endsWith(".neighborhood.example")) {
                return true;
            }
        }
        return false;
    }

    /** A page of the app's domain, or of the scheme, host and port that the app itself opened (openedUrl). */
    public static boolean isOwnPage(String pageUrl, String openedUrl) {
        if (pageUrl == null || openedUrl == null) return false;
        if (isAppDomain(pageUrl)) return true;
        Uri page = Uri.parse(pageUrl), opened = Uri.parse(openedUrl);
        return page.getHost() != null && String.valueOf(page.getScheme()).equals(opened.getScheme())
                && page.getEncodedAuthority().equals(opened.getEncodedAuthority());
    }

}
