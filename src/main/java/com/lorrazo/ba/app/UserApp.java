/*
 * Acts as the process-wide environment for the app: it keeps the server address, user profile,
 * city data and cookies in memory, and restores them from and writes them to several
 * SharedPreferences files. onCreate records the singleton and the main thread id, then builds the
 * message handler, loads the AppLibLoader plugins and runs initApp. After that, most lifecycle,
 * URL, sharing, network, push and error events go through this class to every loader in list
 * order. Static helpers reach the instance through getInstance, so they work only once onCreate or
 * initApp has set it.
 */
package com.lorrazo.ba.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.lib_loader.AppLibLoader;
import com.lorrazo.ba.login.AutoLoginDataLoader;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.helpers.LocationHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 该类准备作为整个app的全局性环境来提供支持
 */
public class UserApp extends Application {

    /**
     * Address used to build the server URL. With no alias it always follows serverAddr; with an
     * alias it keeps the first address resolved, so switching aliases does not change the server
     * URL.
     */
    private static String serverAddrCache = "";
    /**
     * Suffix appended to preference, cookie, user-id and resource keys so that several server
     * profiles can coexist. It is persisted as appServerAlias and normalised to "" whenever it is
     * null.
     */
    private static String serverAlias = "";

    /**
     * Opened lazily by getAppParam and setAppParam. initApp and releaseResources set it to null so
     * that the next access reopens the APP_PARAM file.
     */
    private SharedPreferences paramPrefs;

    /**
     * Thread id captured in onCreate; showToast compares against it to decide whether it can show
     * a Toast directly or must post it.
     */
    protected int mainThreadId;

    /**
     * Newline-separated candidate addresses; loadServerAddr uses the first line unless a saved
     * address overrides it.
     */
    public static String serverAddrList = "";
    /**
     * Address behind getBaseUrl. The saved "serverAddr"+alias preference overrides it, and
     * setServerAddrInstance updates it and persists it at the same time.
     */
    private static String serverAddr = "";

    /**
     * Set in onCreate from the app_pub_mode resource or, when that resource is empty, from
     * AppUrlManager.isBaSignFused; isDevMode reads it.
     */
    protected static boolean pubMode;

    /**
     * When true, isDevMode reports true even if pubMode is set.
     */
    public static boolean pubModeAllowed;

    public static String serverUrl = "";
    /** 自动登录时依次尝试的备用服务器地址，每行一个 **/
    public static String backupServerAddrs = "";
    /**
     * Path suffixes appended to the base URL by getDataBaseUrl, getImageBaseUrl and
     * getFileBaseUrl.
     */
    public static String dataPathSuffix="";
    public static String imagePathSuffix="";
    public static String filePathSuffix ="";
    /**
     * Root folder on external storage; getBaFilesDir adds the package name below it.
     */
    public static String bafilesDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/bafiles";
    /**
     * Replaced in initApp by NetUtil.getApnName, or by "" if that call throws.
     */
    public static String apnName = "cmnet";
    public static int connectTimeout = 20 * 1000;// 连接超时20秒
    public static int readTimeout = 90 * 1000;// 读取超时
    /**
     * Singleton reference, set in onCreate and initApp, or lazily from a Context in
     * resolveInstance.
     */
    protected static UserApp instance = null;
    public static int baseVersion = 710081;
    public static String extraParam= "";
    public static String logoutUrl = "logout.nx?dataType=json";
    public static int compatVersion = 710091;
    public static int pendingCount = 0;
    /**
     * Idle time after which onActResume triggers an auto-login. Twice this value is the maximum
     * session age in isLoginSessionValid, so 25 minutes here means a 50-minute session.
     */
    public static long refreshIntervalMs = 25 * 60 * 1000;
    /**
     * Millisecond values paired by index with timeUnitNames, so both arrays must keep the same
     * length and order. For example, index 4 pairs HOUR with 3,600,000.
     */
    public static final long[] timeUnitMillis = {
        0, 60*1000, 300*1000, 1800*1000, 3600*1000, 3600*1000*2, 3600*1000*12,
        3600L*1000*24, 3600L*1000*24*7, 3600L*1000*24*30, 3600L*1000*24*365, 3600L*1000*24*365*10
};
    /**
     * Names matched case-insensitively by parseTimeSpan; each position selects the entry at the
     * same index in timeUnitMillis.
     */
    public static final String[] timeUnitNames = {"IMMEDIA","MINUTE","SHORT","HALFHOUR","HOUR","TWOHOURS","HALFDAY",
        "DAY","","MONTH","YEAR","DECADE"};
    public static String envName = "netted_dev";
    protected static String appType;
    protected static String appName;

    /**
     * Class name of the last top-level activity resumed. reportError appends it to error reports.
     */
    public static String currentActivity = "";

    /**
     * If no instance is set yet and a Context is given, the instance is taken from its application
     * context. With no instance at all the method throws, so callers never get null back.
     */
    private static UserApp resolveInstance(Context ctx){
        if (ctx!=null && instance==null) instance = (UserApp)ctx.getApplicationContext();
        if (instance==null)
            throw new RuntimeException("");
        return instance;
    }
    /**
     * Passes a null Context, so this throws if called before onCreate has set the instance.
     */
    public static UserApp getInstance(){
        return resolveInstance(null);
    }


    @Override
	public void onCreate() {
		super.onCreate();
        // Set first, because later steps such as loadServerAddr and logDebug already go through
        // getInstance.
        instance = this;
        logDebug("app create");
        mainThreadId = Process.myTid();
        // ROUTEID is added so that isCookieKey treats it as a session cookie and changing it
        // triggers refreshSessionCookies.
        UserApp.this.routeKeys.add("ROUTEID");
        // An explicit app_pub_mode resource wins. Only when it is empty does the signature check
        // decide, and that check can only turn pub mode on.
        String pubModeStr = AppUrlManager.getAndroidResourceString(this,"app_pub_mode");
        if (pubModeStr!=null && pubModeStr.length()>0) {
            pubMode = Boolean.parseBoolean(pubModeStr);
        } else {
            if (AppUrlManager.isBaSignFused(this))
                pubMode = true;
        }
        //app的消息管理采用Message处理
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                UserApp.this.dispatchMessage(msg);
            }
        };
        // A fused signature also turns off NetUtil debug output, independently of the app_pub_mode
        // resource.
        if (AppUrlManager.isBaSignFused(this))
            NetUtil.debugMode = false;
        // Loaders must exist before initApp, because initApp ends by calling onAppInit on each of
        // them.
        loadLibLoaders();
        initApp();
	}

    public Handler getHandler(){
        return messageHandler;
    }
    /**
     * Every message posted to messageHandler reaches every loader in list order; no loader can
     * consume a message and stop the others.
     */
    protected void dispatchMessage(Message msg){
        for(AppLibLoader loader : this.libLoaders)
            loader.doHandleMessage(msg);
    }
    /**
     * Instantiates each AppLibLoader subclass that PluginScanner finds under the lib_loader
     * package, using its no-argument constructor. The first exception stops the scan but keeps the
     * loaders added so far.
     */
    protected void loadLibLoaders(){
        try {
            for(Class cls : PluginScanner.findClasses(this, "com.lorrazo.ba.lib_loader.", AppLibLoader.class)){
                logDebug("ba_lib_loader: "+cls.getName());
                AppLibLoader loader = (AppLibLoader)cls.newInstance();
                this.libLoaders.add(loader);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
	@Override
	public void onLowMemory() {
        logDebug("");
        super.onLowMemory();
	}

	@Override
	public void onTerminate() {
        logDebug("app term");
        releaseResources();
		super.onTerminate();
	}

    //--------------------app事件管理-----------
    public void handleAppStart() {
        logDebug("app on start...");
        started = true;
        if (inBackground) initApp();
        inBackground = false;
        // Clearing loginTime makes isLoginSessionValid false, so no auto-login is attempted until
        // onLogin or setLoggedIn(true) sets it again.
        lastActiveTime = 0;
        loginTime = 0;
        for (AppLibLoader loader: libLoaders)
            loader.onAppStart();
    }
    protected static String appFilesDir = null;
    /**
     * Order matters: paramPrefs is reset before loadServerAddr reads preferences, and
     * resetUserDefaults must run before loadUserInfo, because loadUserInfo only restores the keys
     * that the defaults created.
     */
    public void initApp(){
        logDebug("app init...");
        instance = this;
        NetUtil.clearLog();
        initApnName();
        BaJni.appContext = this;
        paramPrefs = null;
        loadServerAddr();
        resetUserDefaults();
        loadUserInfo();

        // Replaces the in-memory cookie map with every entry persisted by saveCookies, including
        // alias-suffixed keys.
        SharedPreferences sp = getSharedPreferences("USER_COOKIES", MODE_PRIVATE);
        Map<String, ?> cookieMap = sp.getAll();
        cookies.clear();
        cookies.putAll(cookieMap);

        initCityInfo();

        // URL parsers are registered on every initApp, including re-initialisation after returning
        // from the background.
        AppUrlManager.registerParser(new CtUrlDataLoader.CtNetOperationUrlParser());
        AppUrlManager.registerParser(new CvDataLoader.CvDataOperationUrlParser());
        AppUrlManager.registerParser(new CvtDataLoader.CvtDataOperationUrlParser());
        AppUrlManager.registerParser(new AutoUpdate.AutoUpdateUrlParser());

        for (AppLibLoader loader: libLoaders)
            loader.onAppInit();
    }

    /**
     * Resolves serverAddr in three steps: the first line of serverAddrList, then the saved
     * "serverAddr"+alias, then the unsuffixed "serverAddr" when an alias is set but has no saved
     * value. For example, with alias "B", list "a\nb" and only serverAddr="c" saved, the result is
     * "c".
     */
    protected void loadServerAddr() {
        serverAlias = getInstance().getAppParam("appServerAlias", "");
        // The literal string "null", which may have been stored earlier, is treated the same as an
        // empty alias.
        if (serverAlias==null||"null".equalsIgnoreCase(serverAlias)) serverAlias = "";
        String[] addrList = serverAddrList.split("\n");
        if (addrList.length > 0)
            serverAddr = addrList[0];
        String lastAddr = getInstance().getAppParam("serverAddr"+serverAlias, "");
        if ((lastAddr == null || lastAddr.length() == 0) && serverAlias.length() > 0) {
            lastAddr = getInstance().getAppParam("serverAddr", "");
        }
        if (lastAddr != null && lastAddr.length() > 0)
            serverAddr = lastAddr;
        // The cache is overwritten only when there is no alias or the cache is empty, so an
        // aliased session keeps its first resolved address for buildServerUrl.
        if (serverAlias.length()==0 || serverAddrCache==null||serverAddrCache.length()==0) {
            serverAddrCache = serverAddr;
        }
    }

    //----------------用户信息--------------
    public void resetUserDefaults() {
        userInfo.clear();
        userInfo.put("USERID", 0);
        userInfo.put("USERNAME", "guest");
        userInfo.put("REALNAME", getStringResourceOrDefault("ba_userapp_guest_realname", ""));
        userInfo.put("PHONENUM", "");
        userInfo.put("PASSWORD", "");
        userInfo.put("SAVEPWD", "0");
        userInfo.put("LOGGEDIN", "0");
        userInfo.put("ROLENAMES", "");
        userInfo.put("ORGID", 1);
        userInfo.put("DEPTID", 1);
        userInfo.put("ORGNAME", "");
        userInfo.put("DEPTNAME", "");
        userInfo.put("USEREMAIL", "");
        userInfo.put("DEPTFULLNAME", "");
        userInfo.put("MXCOOKIE", "");
        userInfo.put("LOGIN_TOKEN", "");
    }

    /**
     * Every value is read back as a String, so USERID and ORGID become strings after a restore;
     * getUserId copes with this by going through DataUtils.toInt.
     */
    public void loadUserInfo() {
        SharedPreferences sp = getSharedPreferences("USER_INFO", MODE_PRIVATE);
        String userName = sp.getString("USERNAME", null);
        // Nothing is restored unless a non-empty USERNAME was saved.
        if (userName != null && userName.length() != 0) {
            Map<String, Object> savedInfo = new HashMap<String, Object>();
            for (String key : userInfo.keySet())
                savedInfo.put(key, sp.getString(key, ""));
            // 只有保存了密码才恢复上次的用户信息
            if (!"1".equals(savedInfo.get("SAVEPWD"))) return;
            // This putAll is reached only when SAVEPWD was saved as "1"; otherwise the guest
            // defaults stay.
            userInfo.putAll(savedInfo);
        }
    }

    /**
     * Writes every key as a string, with null stored as "". commit blocks until the file is
     * written.
     */
    public void saveUserInfo() {
        SharedPreferences.Editor editor = getSharedPreferences("USER_INFO", MODE_PRIVATE).edit();
        for (String key : userInfo.keySet()) {
            String value = DataUtils.toNullableStr(userInfo.get(key));
            if (value == null) value = "";
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * The whole cookie map is rewritten each time a single cookie changes.
     */
    public void saveCookies() {
        SharedPreferences.Editor editor = getSharedPreferences("USER_COOKIES", MODE_PRIVATE).edit();
        for (String key : cookies.keySet()) {
            String value = DataUtils.toNullableStr(cookies.get(key));
            if (value == null) value = "";
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * Accepts LOGGEDIN "1" or "2", but the "guest" user and an empty user name never count as
     * logged in, whatever the flag says.
     */
    public boolean isLoggedIn() {
        if (!"1".equals(userInfo.get("LOGGEDIN")) && !"2".equals(userInfo.get("LOGGEDIN")))
            return false;
        String userName = getUserName();
        return !"guest".equals(userName) && !"".equals(userName) && !"".equals(userName);
    }

    /**
     * loginTime is stamped only on the true branch; it is the start point for the session age
     * checked by isLoginSessionValid.
     */
    public void setLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            userInfo.put("LOGGEDIN", "1");
            loginTime = System.currentTimeMillis();
            return;
        }
        userInfo.put("LOGGEDIN", "0");
        loginTime = 0;
    }

    /** 登录状态为1且登录时间未超过刷新间隔的两倍 **/
    public boolean isLoginSessionValid() {
        if (!isLoggedIn()) return false;
        // Unlike isLoggedIn, a LOGGEDIN value of "2" is rejected here.
        if (!"1".equals(userInfo.get("LOGGEDIN"))) return false;
        if (loginTime == 0) return false;
        // The shift binds tighter than the comparison, so the session age is compared with twice
        // the interval. With the default 25 minutes, a login 40 minutes ago is still valid and one
        // 55 minutes ago is not.
        return System.currentTimeMillis() - loginTime < refreshIntervalMs << 1;
    }

    public String getUserName() {
        return getUserInfo("USERNAME");
    }

    public String getRealName() {
        return getUserInfo("REALNAME");
    }

    public String getPhoneNum() {
        String phoneNum = getUserInfo("PHONENUM");
        if (phoneNum == null) return "";
        return phoneNum;
    }

    public int getUserId() {
        return DataUtils.toInt(getUserInfo("USERID"));
    }

    public String getUserIdKey() {
        return "BA_USERID|" + getBaseUrl() + "|" + Integer.toString(getUserId());
    }

    /**
     * Only USERID is alias-aware: with alias "B" it reads USERIDB and falls back to the unsuffixed
     * USERID when that is empty. Every other key is read as is.
     */
    public String getUserInfo(String key) {
        if ("USERID".equalsIgnoreCase(key)) {
            if (serverAlias == null) serverAlias = "";
            String value = DataUtils.toNullableStr(userInfo.get(key + serverAlias));
            return (value == null || value.length() == 0) && serverAlias.length() > 0
                    ? DataUtils.toNullableStr(userInfo.get(key)) : value;
        }
        return DataUtils.toNullableStr(userInfo.get(key));
    }

    public Map<String, Object> getUserInfoMap() {
        return userInfo;
    }

    //----------------城市及环境信息--------------
    protected void initCityInfo() {
        cityInfo.clear();
        SharedPreferences sp = getSharedPreferences("CITY_INFO", MODE_PRIVATE);
        cityInfo.put("CUR_CITYNAME", sp.getString("cur_city", ""));
        cityInfo.put("CUR_CITYCODE", sp.getString("cur_code", "0756"));
        cityInfo.put("CUR_SHORTNAME", sp.getString("cur_shortname", ""));
        cityInfo.put("CUR_PROVICENAME", sp.getString("cur_provicename", ""));
        cityInfo.put("CUR_PROVICECODE", sp.getString("cur_provicecode", ""));
        cityInfo.put("CUR_CITYGEOINFO", sp.getString("cur_cityGeoInfo", ""));
        cityInfo.put("CUR_LOCATIONCITY", getAppParam("CUR_LOCATIONCITY", ""));
        cityInfo.put("LAST_MAPVIEWINFO", "");
        cityInfo.put("DEMO_MODE", getAppParam("DEMO_MODE", "0"));
        cityInfo.put("", getAppVersion());
    }

    public void setProvinceName(String name) {
        setCityInfo("CUR_PROVICENAME", name);
    }

    public void setCityShortName(String name) {
        setCityInfo("CUR_SHORTNAME", name);
    }

    public String getCityName() {
        return getCityInfo("CUR_CITYNAME");
    }

    public void setCityName(String name) {
        setCityInfo("CUR_CITYNAME", name);
    }

    public String getCityCode() {
        return getCityInfo("CUR_CITYCODE");
    }

    public void setCityCode(String code) {
        setCityInfo("CUR_CITYCODE", code);
    }

    public void setCityInfoString(String key, String value) {
        setCityInfo(key, value);
    }

    public String getCityGeoInfo() {
        return getCityInfo("CUR_CITYGEOINFO");
    }

    public void setCityGeoInfo(String geoInfo) {
        setCityInfo("CUR_CITYGEOINFO", geoInfo);
    }

    public String getLocationCity() {
        return getCityInfo("CUR_LOCATIONCITY");
    }

    /**
     * Persists the value to the app parameters as well, but only when it differs from the current
     * one; null is stored as "".
     */
    public void setLocationCity(String city) {
        if (city == null) city = "";
        if (!city.equals(getLocationCity())) {
            setCityInfo("CUR_LOCATIONCITY", city);
            setAppParam("CUR_LOCATIONCITY", city);
        }
    }

    /**
     * An empty value is reported as null, so callers can treat "never set" and "cleared" the same
     * way.
     */
    public String getLastMapViewInfo() {
        String info = getCityInfo("LAST_MAPVIEWINFO");
        return info != null && info.length() == 0 ? null : info;
    }

    public void setLastMapViewInfo(String info) {
        setCityInfo("LAST_MAPVIEWINFO", info);
    }

    public String getCityInfo(String key) {
        return DataUtils.toNullableStr(cityInfo.get(key));
    }

    /**
     * The default applies only when the key is absent; a key present with a null value also
     * returns the default, because get returns null in both cases.
     */
    public String getCityInfoOrDefault(String key, String defValue) {
        Object value = cityInfo.get(key);
        if (value == null) return defValue;
        return DataUtils.toNullableStr(value);
    }

    public Object getCityInfoObject(String key) {
        return cityInfo.get(key);
    }

    public void removeCityInfo(String key) {
        cityInfo.remove(key);
    }

    public void setCityInfo(String key, Object value) {
        cityInfo.put(key, value);
    }

    public Map<String, Object> getCityInfoMap() {
        return cityInfo;
    }

    public void initApnName() {
        try {
            apnName = NetUtil.getApnName(this);
        } catch (Throwable ex) {
            apnName = "";
        }
    }

    /**
     * Reports true before any instance exists.
     */
    public static boolean isInBackground() {
        if (instance == null) return true;
        return instance.inBackground;
    }

    /**
     * Notifies the loaders first, then shuts down NetUtil and closes the data cache. Nulling
     * dataCache and paramPrefs lets getDataCache and getAppParam recreate them if the app resumes.
     */
    public void releaseResources() {
        logDebug("app exit..");
        inBackground = true;
        for (AppLibLoader loader : libLoaders)
            loader.onAppExit();
        NetUtil.shutdown();
        if (dataCache != null) {
            try {
                dataCache.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            dataCache = null;
        }
        paramPrefs = null;
    }

    /**
     * The log tag comes from getAppType, so it changes when the alias changes the app type.
     */
    public static void logDebug(String msg) {
        Log.d(getAppType(), msg);
    }

    //----------------用户和系统参数--------------
    public static String getServerAddr(){return serverAddr;}
    public static String getServerAddrCache(){return serverAddrCache;}
    /**
     * Built from serverAddrCache, so with an alias it may point at a different host than
     * getBaseUrl, which uses serverAddr.
     */
    public static String getServerUrl(){
        return getInstance().buildServerUrl();
    }
    public static void setServerAddr(String addr){
        getInstance().setServerAddrInstance(addr);
    }
    /**
     * Persists the address under the alias-suffixed key that loadServerAddr reads back, and
     * updates the cache under the same rule as loadServerAddr.
     */
    public void setServerAddrInstance(String addr){
        serverAddr = addr;
        getInstance().setAppParam("serverAddr"+serverAlias,serverAddr);
        if (serverAlias.length()==0 || serverAddrCache==null||serverAddrCache.length()==0) {
            serverAddrCache = serverAddr;
        }
    }

    public static String getBaseUrl(){
        return getInstance().buildBaseUrl();
    }
    public static String getBaseUrlText(){
        return getBaseUrl()+"";
    }
    public static String getCurrentBaseUrl(){
        return getInstance().getBaseUrlWithSlash();
    }
    public static String getCurrentHostUrl(){
        return getInstance().getBaseUrlTrimmed();
    }
    /** cv数据请求的地址前缀，后接 &cvId=..&itemId=.. **/
    public static String getCvUrlPrefix(){
        return getServerUrl()+"ct/utf8cv.nx?dataType=json";
    }
    public String buildBaseUrl(){
        String baseUrl = serverAddr;
        if (!baseUrl.startsWith("http://")&&!baseUrl.startsWith("https://"))
            if (!baseUrl.contains("://"))
                baseUrl = "http://"+baseUrl;
        if (!baseUrl.endsWith("/"))
            baseUrl += "/";
        return baseUrl;
    }
    public String getBaseUrlWithSlash(){
        return getBaseUrl();
    }
    /**
     * Removes the single trailing slash that buildBaseUrl guarantees.
     */
    public String getBaseUrlTrimmed() {
        String str = getBaseUrlWithSlash();
        return str.substring(0,str.length()-1);
    }
    /**
     * Uses serverAddrCache when it is set, otherwise serverAddr, and always ends the result with a
     * slash.
     */
    public String buildServerUrl(){
        String baseUrl = serverAddrCache;
        if (baseUrl==null||baseUrl.length()==0) baseUrl = serverAddr;
        if (!baseUrl.startsWith("http://")&&!baseUrl.startsWith("https://"))
            if (!baseUrl.contains("://"))
                baseUrl = ""+baseUrl;
        if (!baseUrl.endsWith("/"))
            baseUrl += "/";
        return baseUrl;
    }
    public static String getImageBaseUrl(){
        return getCurrentBaseUrl()+imagePathSuffix;
    }
    public static String getFileBaseUrl(){
        return getCurrentBaseUrl()+filePathSuffix;
    }
    public static String getDataBaseUrl(){
        return getCurrentBaseUrl()+dataPathSuffix;
    }
    public static String getCurrentHost(){
        return extractHost(getCurrentBaseUrl());
    }
    public static String extractHost(final String url){
        if(url==null)
            return null;
        String host = url;
        int index = host.indexOf("://");
        if (index>=0) {
            host = host.substring(index+3);
        }
        index = host.indexOf("/");
        if (index>0) {
            host = host.substring(0,index);
        }
        index = host.indexOf(":");
        if (index>0) {
            host = host.substring(0,index);
        }
        return host;
    }

    public static String getStringResource(String key){
        return getStringResourceOrDefault(key,null);
    }

    public static String getStringResourceOrDefault(String key,String defValue){
        return getInstance().lookupString(key,defValue);
    }
    /**
     * Looks up the format through the resource, then the default, then the built-in fallbacks, and
     * passes the result to String.format.
     */
    public static String formatStringResource(String key,String defValue,Object... args) {
        return String.format(getStringResourceOrDefault(key,defValue),args);
    }
    //---------------------工具方法------------------
    public String lookupString(String key,String defVal){
        if (key==null) return null;
        int strId = getResources().getIdentifier(key, "string", getPackageName());
        if (strId>0) {
            String str = getResources().getString(strId);
            if (str!=null)
                return str;
        }
        if (defVal!=null)
            return defVal;
        else if ("ba_btn_ok".equals(key)) {
            return "";
        } else if ("ba_btn_cancel".equals(key)) {
            return "";
        } else if ("ba_btn_yes".equals(key)) {
            return "";
        } else if ("ba_btn_no".equals(key)) {
            return "";
        } else if ("ba_btn_retry".equals(key)) {
            return "";
        } else if ("ba_btn_login".equals(key)) {
            return "";
        } else if ("ba_msg_loading".equals(key)) {
            return "";
        } else if ("ba_btn_delete".equals(key)) {
            return "";
        } else if ("".equals(key)) {
            return "";
        } else if ("ba_msg_warning".equals(key)) {
            return "";
        } else if ("ba_msg_error".equals(key)) {
            return "";
        } else if ("ba_msg_aborted".equals(key)) {
            return "";
        } else if ("ba_msg_error_msg".equals(key)) {
            return "";
        }
        return key;
    }

    /** 短暂显示Toast提示框 **/
    public static void showShortToast(String msg) {
        showToast(null, msg, false);
    }
    public static void showLongToast(String msg) {
        showToast(null, msg, true);
    }

    /** 记录日志并短暂显示Toast提示框**/
    public static void logAndShowToast(final Context ctx, final String msg) {
        logDebug(msg);
        showToast(ctx, msg, false);
    }
    public static void showShortToast(final Context ctx, final String msg) {
        showToast(ctx, msg, false);
    }
    /** 在长时间显示Toast提示框，等待指定的时间后自动隐藏Toast提示框,长消息**/
    public static void showLongToast(final Context ctx, final String msg) {
        showToast(ctx, msg, true);
    }

    /** 显示Toast提示框，longShow为true时长时间显示；非主线程时转到主线程显示 **/
    public static void showToast(Context ctx, String msg, boolean longShow) {
        if (ctx != null && ctx instanceof Activity) {
            if (((Activity)ctx).isFinishing())
                ctx = null;
        }
        if (ctx==null) ctx = resolveInstance(null);
        if (ctx==null) return;
        if (Process.myTid()==getInstance().mainThreadId)
            Toast.makeText(ctx, msg, longShow?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
        else {
            final Context ctx2 = ctx;
            final String msg2 = msg;
            final boolean longShow2 = longShow;
            getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx2, msg2, longShow2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showDialogMessage(final Context context, String title, String msg) {
        showDialogMessageWithFinish(context,title,msg,false);
    }
    /**
     * The OK button dismisses the dialog and, when finish is true and the context is an Activity,
     * also closes that activity.
     */
    public static void showDialogMessageWithFinish(final Context context, String title, String msg, final boolean finish) {
        // Throws CtRuntimeException unless the context is an Activity.
        AlertDialog.Builder builder = createAlertBuilder(context);
        if (title!=null && title.length()>0)
            builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getStringResource("ba_btn_ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog(dialog);
                        if (finish && context instanceof Activity)
                            ((Activity)context).finish();
                    }
                });
        showDialog(builder.create());
    }

    public JSONObject requestJson(String url, Map<String,Object> param, long jsonType) {
        return NetUtil.requestJson(url, param, this, jsonType);
    }

    //---------------------数据缓存----------------
    public DataCache getDataCache() {
        if (dataCache == null) {
            synchronized (this) {
                if (dataCache == null)
                    dataCache = new DataCache(this);
            }
        }
        return dataCache;
    }

    public Object getCacheData(String url, Map<String, Object> params) {
        return getDataCache().getData(url, params);
    }

    public Object getCacheDataByKey(String key) {
        return getDataCache().getCachedData(key);
    }

    public boolean hasCacheData(String key) {
        return getDataCache().hasData(key);
    }

    public void putCacheData(String key, String group, String tag, Object data, long expireTime) {
        getDataCache().putData(key, group, tag, data, expireTime);
    }

    public Object getCacheItem(String key, String group) {
        return getDataCache().getItem(key, group);
    }

    public void saveCacheItem(String key, String group, String value) {
        getDataCache().saveItem(key, group, value);
    }

    public boolean hasCacheItem(String key, String group) {
        return getDataCache().hasItem(key, group);
    }

    public void purgeCache(long time) {
        getDataCache().purge(time);
    }

    public void clearCache() {
        getDataCache().clearAll();
    }

    /** 缓存库（NetUtil按缓存名和缓存键查询） **/
    public DataCache getCacheDb() {
        return getDataCache();
    }

    /** 保存缓存名name下的key，expireTm为有效时长（毫秒） **/
    public void saveCache(String name, String tag, String key, String value, long expireTm) {
        getDataCache().putData(key, name, tag, value, expireTm);
    }

    /** 生成url对应的缓存键，去掉hash、verifyCode和tk（签名时间戳）参数 **/
    public static String getCacheKey(String url) {
        String fullUrl = NetUtil.resolveUrl(url, getInstance());
        if (!fullUrl.contains("?") && !fullUrl.contains("&"))
            return fullUrl;
        String cacheKey = NetUtil.getUrlParam(fullUrl, "cacheKey");
        if (cacheKey != null && cacheKey.length() != 0) {
            if (serverAlias != null && serverAlias.length() > 0)
                return "" + serverAlias + "_" + cacheKey;
            return cacheKey;
        }
        return NetUtil.setUrlParam(NetUtil.setUrlParam(NetUtil.setUrlParam(fullUrl, "hash", (String) null), "verifyCode", (String) null), "tk", (String) null);
    }

    /**
     * Counters are stored as strings in APP_PARAM under "APP_SETTINGS.DATA_UPDATE_COUNTER."+name.
     * Names containing "${" are expanded first, so every call for the same template touches the
     * same key. A missing counter counts as 0, so the first call stores "1".
     */
    public void incDataUpdateCounter(String dataName) {
        if (dataName.contains("${"))
            dataName = CtActEnvHelper.checkSpecValueEx(getInstance(), dataName, null, null, true);
        int counter = DataUtils.toInt(getAppParam("APP_SETTINGS.DATA_UPDATE_COUNTER."+dataName, "0")) + 1;
        setAppParam("APP_SETTINGS.DATA_UPDATE_COUNTER."+dataName, Integer.toString(counter));
    }

    public int getDataUpdateCounter(String dataName) {
        return DataUtils.toInt(getAppParam("APP_SETTINGS.DATA_UPDATE_COUNTER."
                + (dataName.contains("${") ? CtActEnvHelper.checkSpecValueEx(getInstance(), dataName, null, null, true) : dataName),
                "0"));
    }

    public void clearDataUpdateCounter(String dataName) {
        if (dataName.contains("${"))
            dataName = CtActEnvHelper.checkSpecValueEx(getInstance(), dataName, null, null, true);
        setAppParam("APP_SETTINGS.DATA_UPDATE_COUNTER."+dataName, "0");
    }

    /** 数据版本变化后的检查间隔（毫秒）与最近一次加载完成的时间 **/
    protected long checkDelayMs = 0;
    protected long dataLoadedTime = 0;

    public void setCheckDelay(long delayMs) {
        checkDelayMs = delayMs;
    }

    public void markDataLoaded() {
        dataLoadedTime = System.currentTimeMillis();
    }

    /**
     * A null error counts as a cancellation, like the two cancellation exception types.
     */
    public static boolean isCancelError(Object err) {
        return err == null || err instanceof CtRuntimeCancelException || err instanceof InterruptedException;
    }

    public String getAppParam(String key, String defValue) {
        if (paramPrefs == null)
            paramPrefs = getSharedPreferences("APP_PARAM", MODE_PRIVATE);
        return paramPrefs.getString(key, defValue);
    }

    public void setAppParam(String key, String value) {
        if (paramPrefs == null)
            paramPrefs = getSharedPreferences("APP_PARAM", MODE_PRIVATE);
        paramPrefs.edit().putString(key, value).commit();
    }

    /**
     * The context must be an Activity because of the cast; the request code is always 0. When
     * finish is true, the caller is finished right after the new activity starts.
     */
    public static void gotoActivityForResult(Context context, Class<?> cls, boolean finish, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null)
            intent.putExtras(extras);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, 0);
        if (finish)
            activity.finish();
    }

    /**
     * Any Context can start the activity, but finish=true requires an Activity because of the
     * cast.
     */
    public static void gotoActivity(Context context, Class<?> cls, boolean finish, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null)
            intent.putExtras(extras);
        context.startActivity(intent);
        if (finish)
            ((Activity) context).finish();
    }

    /** 把时间名称(如HOUR)或数字转换为毫秒数 **/
    public static long parseTimeSpan(String value) {
        for (int i = 0; i < timeUnitNames.length; i++) {
            if (timeUnitNames[i].equalsIgnoreCase(value))
                return timeUnitMillis[i];
        }
        return DataUtils.toLong(value);
    }

    //--------------------activity事件-----------
    public void onActResume(Activity activity) {
        if (!started) handleAppStart();
        if (activity != null && activity.getParent() == null)
            currentActivity = activity.getClass().getName();
        for (AppLibLoader loader : libLoaders)
            loader.onActResume(activity);
        // An auto-login runs only when the session is younger than twice refreshIntervalMs and the
        // app was paused longer than refreshIntervalMs. With 25 minutes, a login at minute 0, a
        // pause at minute 5 and a resume at minute 35 triggers it; a resume at minute 60 does not,
        // because the session has expired.
        if (refreshIntervalMs > 0 && isLoginSessionValid() && lastActiveTime > 0) {
            long now = System.currentTimeMillis();
            // 离开时间超过刷新间隔时重新自动登录
            if (now - lastActiveTime > refreshIntervalMs) {
                // Updating lastActiveTime before starting the loader keeps a second resume from
                // starting another auto-login right away. The callbacks are intentionally empty,
                // so the outcome is not handled here.
                lastActiveTime = now;
                AutoLoginDataLoader.start(new CtDataLoader.OnCtDataEvent() {
                    @Override
                    public void afterFetchData() {
                    }

                    @Override
                    public void onDataCanceled() {
                    }

                    @Override
                    public void onDataError(String msg) {
                    }

                    @Override
                    public void onDataLoaded(CtDataLoader loader) {
                    }
                });
            }
        }
    }

    public void onActPause(Activity activity) {
        // This timestamp is the start of the idle period that onActResume measures.
        lastActiveTime = System.currentTimeMillis();
        for (AppLibLoader loader : libLoaders)
            loader.onActPause(activity);
    }

    public void onActStop(Activity activity) {
        for (AppLibLoader loader : libLoaders)
            loader.onActStop(activity);
        // Cancels the pending image loads that belong to the stopped activity, after the loaders
        // have been notified.
        CtWebImageLoader.autoCancelImageTasksOfContext(activity);
    }

    public void onAppEvent(Context context, String eventName, String eventParam, int eventType) {
        for (AppLibLoader loader : libLoaders)
            loader.onAppEvent(context, eventName, eventParam, eventType);
    }

    public void onAppError(String errMsg) {
        for (AppLibLoader loader : libLoaders)
            loader.onAppError(errMsg);
    }

    /**
     * Sends the full stack trace text, followed by "activity:userId@deviceId", to every loader. If
     * building that suffix fails, only the stack trace is reported.
     */
    public void reportError(Throwable ex) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ex.printStackTrace(new PrintStream(bos));
        String errMsg = new String(bos.toByteArray());
        try {
            errMsg = errMsg + "\n" + currentActivity + ":" + Integer.toString(getInstance().getUserId())
                    + "@" + getInstance().getDeviceId2();
        } catch (Throwable ignored) {
        }
        onAppError(errMsg);
    }

    /**
     * Returns the id stored in APP_PARAM when there is one. Otherwise it combines the IMEI with
     * the Android ID, or uses the IMEI alone, and hashes that twice with a fixed salt. If no
     * usable value results, it falls back to 32 random characters. The chosen id is saved, so
     * later calls return the same value.
     */
    public String getDeviceId2() {
        String devId = getAppParam("DEVICEID", null);
        if (devId != null && devId.length() > 0)
            return devId;
        try {
            String imei = ((TelephonyManager) getSystemService("phone")).getDeviceId();
            try {
                devId = "" + imei + "" + Settings.Secure.getString(getContentResolver(), "android_id") + "";
            } catch (Exception ex) {
                devId = imei;
            }
            if (devId != null && devId.length() > 0) {
                // The substring calls expect digests of at least 30 characters; if one throws, the
                // outer catch keeps whatever devId held before this line.
                devId = Codec.digest(("" + Codec.digest(Codec.decode(Codec.encode(devId, "")).getBytes()).substring(3, 30)
                        + "_DEVICE_ID_SALT").getBytes()).substring(5, 29);
                logDebug("" + devId);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        if (devId == null || devId.length() == 0) {
            logDebug("NbaDevId:random");
            devId = Codec.randomString(32);
        }
        setAppParam("DEVICEID", devId);
        return devId;
    }

    public String getDeviceModel() {
        try {
            return Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
        } catch (Throwable ex) {
            return "Unknown";
        }
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getEnvName() {
        return envName;
    }

    /**
     * Fingerprint of the device, app type, user and server joined by "|"; any change to one of
     * them gives a different hash. It is null for guests.
     */
    public String getLoginHash() {
        if (isLoggedIn())
            return Codec.digest((getDeviceId2() + "|" + getAliasAppType() + "|" + getUserName() + "|"
                    + getUserId() + "|" + getBaseUrl()).getBytes());
        return null;
    }

    public static boolean isDevMode() {
        return !pubMode || pubModeAllowed;
    }

    public static String getAppPackage() {
        return getInstance().getPackageName();
    }

    /**
     * The app_compare_version resource overrides the package versionName; if the package lookup
     * fails, the result can be null.
     */
    public static String getAppVersion() {
        String version = AppUrlManager.getAndroidResourceString(null, "app_compare_version");
        if (version == null || version.length() == 0) {
            PackageManager pm = getInstance().getPackageManager();
            try {
                version = pm.getPackageInfo(getAppPackage(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return version;
    }

    public static int getAppVersionCode() {
        try {
            return getInstance().getPackageManager().getPackageInfo(getAppPackage(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            return 0;
        }
    }

    /**
     * Cached after the first lookup, which tries the alias-specific resource and then the plain
     * one. An empty result falls back to "ANDROID_"+package. setServerAlias clears the cache so
     * the next call looks it up again.
     */
    public static String getAppType(){
        if (appType == null && instance != null) {
            if (serverAlias == null) serverAlias = "";
            appType = AppUrlManager.getAndroidResourceString(null, "app_type" + serverAlias);
            if ((appType == null || appType.length() == 0) && serverAlias.length() > 0)
                appType = AppUrlManager.getAndroidResourceString(null, "app_type");
        }
        if (appType == null || appType.length() == 0)
            appType = "ANDROID_" + getAppPackage();
        if (appType == null)
            return "ANDROID_NettedBaApp";
        return appType;
    }

    /**
     * Unlike getAppType, this is not cached: it checks the alias-specific resource on every call.
     */
    public static String getAliasAppType() {
        if (serverAlias == null) serverAlias = "";
        if (serverAlias.length() == 0)
            return getAppType();
        String aliasType = AppUrlManager.getAndroidResourceString(null, "app_type" + serverAlias);
        if (aliasType != null && aliasType.length() != 0)
            return aliasType;
        return getAppType();
    }

    /**
     * Cached after the first lookup, with the same alias fallback as getAppType; if nothing is
     * found, the package name is returned instead.
     */
    public static String getAppName() {
        if (appName == null && instance != null) {
            if (serverAlias == null) serverAlias = "";
            appName = AppUrlManager.getAndroidResourceString(null, "app_name" + serverAlias);
            if ((appName == null || appName.length() == 0) && serverAlias.length() > 0)
                appName = AppUrlManager.getAndroidResourceString(null, "app_name");
        }
        if (appName == null)
            return getAppPackage();
        return appName;
    }

    /**
     * Flag 128 is PackageManager.GET_META_DATA. When the manifest has no meta-data bundle, the
     * NullPointerException is caught and "" is returned.
     */
    public static String getChannel() {
        String channel = "";
        try {
            channel = getInstance().getPackageManager().getApplicationInfo(getInstance().getPackageName(), 128).metaData
                    .getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException ex) {
            logDebug("Failed to load meta-data, NameNotFound: " + ex.getMessage());
        } catch (NullPointerException ex) {
            logDebug("Failed to load meta-data, NullPointer: " + ex.getMessage());
        }
        return channel;
    }

    //--------------------cookie-----------
    public String getCookieValue(String name) {
        return getCookie(name, serverAlias);
    }

    /**
     * Tries name+alias first and the bare name second. Empty values and the literal "null" are
     * both reported as absent.
     */
    public String getCookie(String name, String alias) {
        if (name == null || name.length() == 0) return null;
        if (alias == null) alias = "";
        String value = DataUtils.toNullableStr(cookies.get(name + alias));
        if (value == null && alias != null && alias.length() > 0)
            value = DataUtils.toNullableStr(cookies.get(name));
        if (value == null) return null;
        if (value.length() == 0) return null;
        if ("null".equals(value)) return null;
        return value;
    }

    public String getCookieValueAlias(String name) {
        return getCookie(name, null);
    }

    public void setCookie(String name, String value) {
        setCookieWithAlias(name, value, serverAlias);
    }

    public void setCookieWithoutAlias(String name, String value) {
        setCookieWithAlias(name, value, null);
    }

    /**
     * Does nothing for an empty name or an unchanged value. Any other change is persisted at once.
     * The WebView resync checks the suffixed key, so with alias "B" a change to sessionIdB matches
     * none of the branches and does not resync.
     */
    public void setCookieWithAlias(String name, String value, String alias) {
        if (name == null || name.length() == 0) return;
        String suffix = alias == null ? "" : alias;
        String key = name + suffix;
        String oldValue = DataUtils.toNullableStr(cookies.get(key));
        if (oldValue == null && value == null) return;
        if (oldValue != null && oldValue.equals(value)) return;
        cookies.put(key, value);
        saveCookies();
        if ("sessionId".equals(key)) {
            refreshSessionCookies();
        } else if ("loginMXCookie".equals(key)) {
            // A loginMXCookie change is synced to the WebView only when the
            // APPCONFIG.SYNC_WEBVIEW_MX_COOKIE entry in the city info is "1".
            if ("1".equals(getCityInfo("APPCONFIG.SYNC_WEBVIEW_MX_COOKIE")))
                refreshSessionCookies();
        } else if (isCookieKey(key)) {
            refreshSessionCookies();
        }
    }

    /**
     * Matches case-insensitively against the fixed session names and every entry in routeKeys.
     */
    public boolean isCookieKey(String name) {
        if (name == null) return false;
        if (name.equalsIgnoreCase("sessionId")) return true;
        if (name.equalsIgnoreCase("JSESSIONID")) return true;
        if (name.equalsIgnoreCase("")) return true;
        if (name.equalsIgnoreCase("loginMXCookie")) return true;
        if (name.equalsIgnoreCase("")) return true;
        for (String routeKey : routeKeys) {
            if (name.equalsIgnoreCase(routeKey)) return true;
        }
        return false;
    }

    /**
     * A non-empty addr becomes the address for the new alias and is saved. Otherwise the address
     * is reloaded from that alias's saved preferences.
     */
    public void setServerAlias(String alias, String addr) {
        serverAlias = alias;
        appType = null;
        if (serverAlias == null) serverAlias = "";
        setAppParam("appServerAlias", serverAlias);
        if (addr != null && addr.length() != 0) {
            setServerAddrInstance(addr);
            return;
        }
        loadServerAddr();
    }

    //---------------------返回适当的AlertDialog.Builder----------------
    public static AlertDialog.Builder createAlertBuilder(Context currContext) {
        return getInstance().buildAlertBuilder(currContext);
    }
    /**
     * Dialogs need an Activity window, so any other context makes this throw.
     */
    public AlertDialog.Builder buildAlertBuilder(Context currContext) {
        if (currContext==null || !(currContext instanceof Activity))
            throw new CtRuntimeException("创建对话框的context必须是一个Activity");
        return new AlertDialog.Builder(currContext);
    }

    //---------------------返回适当的ProgressDialog----------------
    public static ProgressDialog createProgressDialog(Context currContext){
        return getInstance().buildProgressDialog(currContext);
    }
    public ProgressDialog createProgressDialogWithMsg(Context currContext,String msg){
        return getInstance().buildProgressDialog(currContext);
    }
    /**
     * Always uses the generic loading message as the dialog text.
     */
    public ProgressDialog buildProgressDialog(Context currContext){
        if (currContext==null || !(currContext instanceof Activity))
            throw new CtRuntimeException("创建进度条的context必须是一个Activity");
        ProgressDialog rslt = new ProgressDialog(currContext);
        rslt.setMessage(getStringResource("ba_msg_loading"));
        return rslt;
    }

    //---------------------网址请求回调--------------------
    public static boolean gotoUrl(Context context, View sender, String url){
        return AppUrlManager.gotoURL(context,sender,url);
    }
    public static boolean gotoUrlWithContext(Context context, String url){
        return gotoUrl(context, null, url);
    }
    public static boolean gotoUrlGlobal(String url){
        return gotoUrl(getInstance(), null, url);
    }
    public static boolean gotoUrlFromContext(Context context, String url){
        return gotoUrl(context, null, url);
    }
    /** Opens the list of whom the logged-in user follows (the "attentlist" route), under title. */
    public static boolean handleAttention(Context context, String title){
        return gotoUrl(context, null, "act://attentlist/?pageType=1&darenId=" + getInstance().getUserId() + "&title=" + title);
    }

    /**
     * Each loader gets the URL returned by the previous one and may rewrite it; the first null
     * result stops the chain.
     */
    public String handleUrlCall(Context context, View sender, String url) {
        for (AppLibLoader loader : libLoaders) {
            //如果 onAppURLCall 返回null，将不再调用其他loader
            url = loader.onAppURLCall(context, sender, url);
            if (url==null) return null;
        }
        return url;
    }

    /**
     * Stops at the first loader that reports it handled the share; returns false if none did.
     */
    public boolean shareInfo(Context context, String title, String text, Object img) {
        for (AppLibLoader loader : libLoaders) {
            if (loader.onAppShareInfo(context, title, text, img)) return true;
        }
        return false;
    }

    public void onActivityResultDispatch(Activity context, int requestCode, int resultCode, Intent data) {
        for (AppLibLoader loader : libLoaders) {
            loader.onActivityResult(context, requestCode, resultCode, data);
        }
    }

    public void beforeLogout() {
        for (AppLibLoader loader : libLoaders) {
            loader.beforeUserLogout();
        }
    }
    /**
     * Clears the login time and the alias-suffixed loginMXCookie before the loaders run their
     * after-logout hooks.
     */
    public void logout() {
        loginTime = 0;
        UserApp.getInstance().setCookie("loginMXCookie","");
        for (AppLibLoader loader : libLoaders) {
            loader.afterUserLogout();
        }
    }
    
    /**
     * Starts the session clock, then syncs cookies to the WebView before notifying the loaders.
     */
    public void onLogin(boolean autoLogin) {
        loginTime = System.currentTimeMillis();
        refreshSessionCookies();
        for (AppLibLoader loader : libLoaders) {
            loader.afterUserLogin(autoLogin);
        }
    }
    public void refreshSessionCookies() {
        NetUtil.resyncWebviewCookie();
    }
    
    public void onPushReceived(int pushType, String pushConf, Map<String,Object> pushInfo) {
        for (AppLibLoader loader : libLoaders) {
            loader.onPushMessageReceived(pushType, pushConf, pushInfo);
        }
    }

    /**
     * Creates the configured LocationHelper implementation through reflection; any exception, such
     * as a missing class, gives null.
     */
    public LocationHelper createHelper()
    {
        try {
            return (LocationHelper)LocationHelper.implClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first non-null result from the loaders, or null if none handles the command.
     */
    public String callCustomCommand(Context context, String cmd, String paramSrc, String params){
        for (AppLibLoader loader : libLoaders) {
            String rst = loader.callCustCmd(context, cmd, paramSrc, params);
            if (rst!=null) return rst;
        }
        return null;
    }

    /**
     * Invalid JSON is rethrown as an unchecked CtRuntimeException that keeps only the parser's
     * message.
     */
    public JSONObject parseJson(String jsonStr){
        try{
            return new JSONObject(jsonStr);
        }catch(Exception ex){
            throw new CtRuntimeException(ex.getMessage());
        }
    }

    /**
     * 网络请求之前，可以修改和 加密以及替换url路径
     */
    public Object beforeNetRequest(String urlText, String paramsText, Map<String, Object> params, boolean byCtx) {
        for (AppLibLoader loader : libLoaders) {
            Object ret = loader.beforeNetReq(urlText, paramsText, params, byCtx);
            if (ret!=null) return ret;
        }
        return null;
    }
    public void afterNetRequest(String urlText, String paramsText, Map<String, Object> params, Object result, Object loadedData) {
        for (AppLibLoader loader : libLoaders) {
            loader.afterNetReq(urlText, paramsText, params, result, loadedData);
        }
    }

    //-------------dialog------------
    public static void showDialog(Dialog dialog){
        getInstance().showDialogInstance(dialog);
    }
    /**
     * Skips dialogs whose activity is finishing and swallows errors from show, so a dialog shown
     * late cannot crash the app.
     */
    public void showDialogInstance(Dialog dialog){
        if (dialog==null) return;
        Context ctx = dialog.getContext();
        if (ctx!=null && ctx instanceof Activity && ((Activity)ctx).isFinishing()) return;
        try{
            dialog.show();
        }catch(Throwable ex){ex.printStackTrace();}
    }
    public static void dismissDialog(DialogInterface dialog){
        getInstance().dismissDialogInstance(dialog);
    }
    public void dismissDialogInstance(DialogInterface dialog){
        if (dialog==null) return;
        try{
            dialog.dismiss();
        }catch(Throwable ex){ex.printStackTrace();}
    }
    public static void dismissPopup(PopupWindow popup){
        getInstance().dismissPopupInstance(popup);
    }
    /**
     * Leaves the popup alone if it is not showing or its activity is finishing; errors from
     * dismiss are swallowed.
     */
    public void dismissPopupInstance(PopupWindow popup){
        if (popup!=null && popup.isShowing()){
            if (popup.getContentView()!=null) {
                Context ctx = popup.getContentView().getContext();
                if (ctx!=null && ctx instanceof Activity && ((Activity)ctx).isFinishing()) return;
            }
            try{
                popup.dismiss();
            }catch(Throwable ex){ex.printStackTrace();}
        }
    }

    /**
     * The path is computed once and the directory is created if it is missing; the mkdirs result
     * is not checked.
     */
    public static String getBaFilesDir() {
        if (appFilesDir==null) {
            appFilesDir = bafilesDir + "/" + getAppPackage();
            File fdir = new File(appFilesDir);
            if (!fdir.exists()) {
                fdir.mkdirs();
            }
        }
        return appFilesDir;
    }

    public String getCookieString() {
        return buildCookieString(null);
    }
    /**
     * Joins the raw loginETCookie and loginMXCookie values, JSESSIONID from sessionId, and
     * paramName=value when paramName is a cookie key, each read through the current alias. For
     * example, with only sessionId "abc" and host "h" the result is
     * "JSESSIONID=abc;domain=h;path=/;httponly".
     */
    public String buildCookieString(String paramName) {
        String cookie = "";
        if ((paramName==null||paramName.length()==0||"loginETCookie".equals(paramName))&&getCookieValue("loginETCookie")!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += ""+getCookieValue("loginETCookie");
        }
        if ((paramName==null||paramName.length()==0||"loginMXCookie".equals(paramName))&&getCookieValue("loginMXCookie")!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += ""+getCookieValue("loginMXCookie");
        }
        if ((paramName==null||paramName.length()==0||"sessionId".equals(paramName)) && getCookieValue("sessionId")!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += "JSESSIONID="+getCookieValue("sessionId");
        }
        // With no paramName this branch is skipped, because getCookie returns null for an empty
        // name.
        if ((paramName==null||paramName.length()==0||isCookieKey(paramName)) && getCookieValue(paramName)!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += paramName+"="+getCookieValue(paramName);
        }
        if (cookie.length() > 0) cookie += ";domain="+getCurrentHost()+";path=/;httponly";
        return cookie;
    }
    public String getCookieHeader() {
        return buildCookieHeader(null);
    }
    /**
     * Same layout as buildCookieString, but it reads the unsuffixed cookie names and takes the
     * domain from the server URL host instead of the base URL host.
     */
    public String buildCookieHeader(String paramName) {
        String cookie = "";
        if ((paramName==null||paramName.length()==0||"loginETCookie".equals(paramName))&&getCookieValueAlias("loginETCookie")!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += ""+getCookieValueAlias("loginETCookie");
        }
        if ((paramName==null||paramName.length()==0||"loginMXCookie".equals(paramName))&&getCookieValueAlias("loginMXCookie")!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += ""+getCookieValueAlias("loginMXCookie");
        }
        if ((paramName==null||paramName.length()==0||"sessionId".equals(paramName)) && getCookieValueAlias("sessionId")!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += "JSESSIONID="+getCookieValueAlias("sessionId");
        }
        if ((paramName==null||paramName.length()==0||isCookieKey(paramName)) && getCookieValueAlias(paramName)!=null){
            if (cookie.length() > 0) cookie += "; ";
            cookie += paramName+"="+getCookieValueAlias(paramName);
        }
        if (cookie.length() > 0) cookie += ";domain="+extractHost(getServerUrl())+";path=/;httponly";
        return cookie;
    }


    public String toPlainText(String text){
        return text;
    }
    public String toRawText(String text){
        return text;
    }

    public String getPlatformName() {
        return "Android_Phone";
    }
    public Throwable wrapError(Throwable ex, String errCode) {
        return ex;
    }

    //---------------属性------------------

    public String extraInfo = null;

    /** 判断app是否处在后台 **/
    protected boolean inBackground = false;

    /** app是否已经开始 **/
    protected boolean started = false;

    /**
     * Cookie values keyed by name plus optional alias suffix; setCookieWithAlias persists each
     * change through saveCookies.
     */
    protected Map<String, Object> cookies = new HashMap<String, Object>();
    /**
     * 用户信息，这些信息应该可以在网络断开的情况下被访问
     */
    protected Map<String, Object> userInfo = new HashMap<String, Object>();
    /**
     * Holds city data and also app-wide settings such as APPCONFIG entries, the app version and
     * DEMO_MODE.
     */
    protected Map<String, Object> cityInfo = new HashMap<String, Object>();
    private DataCache dataCache = null;

    public AutoUpdate holder = null;

    private Handler handler = null;

    protected Handler messageHandler = null;

    /**
     * Loaders are called in the order PluginScanner returned them, which decides which one wins in
     * the first-result methods.
     */
    protected List<AppLibLoader> libLoaders = new ArrayList<AppLibLoader>();

    /**
     * Extra cookie names that isCookieKey matches; onCreate adds ROUTEID.
     */
    public List<String> routeKeys = new ArrayList<String>();

    /**
     * Set on every pause and cleared by handleAppStart; a value of 0 disables the idle check in
     * onActResume.
     */
    protected long lastActiveTime = 0;

    /**
     * Set by setLoggedIn(true) and onLogin, cleared by logout and handleAppStart; 0 means no valid
     * session.
     */
    protected long loginTime = 0;
}
