/*
 * Performs the background login with the credentials saved by an earlier session. start cancels
 * any running instance, creates a new one through the replaceable loaderClass and keeps it in the
 * static instance until doCtResultProcess handles its result. init loads the stored name, the
 * password or token, the version and the channel. The query then tries the cached server and up to
 * eleven backups in turn, builds a signed URL for each, and moves the app's server address to a
 * backup that answers. A successful answer fills in the user info, clears stale caches and
 * triggers onLogin(true).
 */
package com.lorrazo.ba.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginDataLoader extends CvDataLoader {
    /**
     * Assign a subclass here to make start build that type; it needs an accessible no-argument
     * constructor for newInstance.
     */
    public static Class<?> loaderClass = AutoLoginDataLoader.class;
    /**
     * Highest cache update id already applied, read from the app params and sent to the server as
     * P_LASTUPID.
     */
    protected int lastCacheUpId = 0;
    protected String clientVersion;
    protected String channel;
    /**
     * Keeps the first failure of a query, not the last, so later server errors don't hide it.
     */
    protected Throwable lastError = null;
    /**
     * Set by start and cleared in doCtResultProcess; non-null means an auto-login run is under
     * way.
     */
    public static AutoLoginDataLoader instance = null;
    public static boolean isActive() { return instance!=null; }
    public static void cancelActive() {
        if (instance != null) {
            instance.cancelDataLoading();
        }
    }
    public static void start(CtDataLoader.OnCtDataEvent evt) {
        // An earlier run is cancelled before the field is overwritten.
        cancelActive();
        try {
            instance = (AutoLoginDataLoader) loaderClass.newInstance();
        } catch (Exception e) {
            // Reflection failures are wrapped, and instance keeps its previous value.
            throw new  CtRuntimeException(e);
        }
        instance.runLoad(evt);
    }

    public void runLoad(CtDataLoader.OnCtDataEvent evt) {
        // init must run first: it fills in the credentials and settings used by the request that
        // startLoading sends.
        init(null);
        this.startLoading(evt);
    }

    @Override
    public void init(Context ctx) {
        super.init(ctx==null ? UserApp.getInstance() : ctx, UserApp.baseVersion);
        username = UserApp.getInstance().getUserName();
        password = Codec.encode(UserApp.getInstance().getUserInfo("PASSWORD"));
        loginToken = null;
        // The stored token is loaded only when there is no password to send.
        if (password==null || Codec.decode(password).length()==0) {
            loginToken = UserApp.getInstance().getUserInfo("LOGIN_TOKEN");
        }
        clientVersion = UserApp.getAppVersion();
        lastCacheUpId = DataUtils.toInt(UserApp.getInstance().getAppParam("lastCacheUpId", "0"));
        itemId = 1;
        cacheExpireTm = 0;
        showProgress = false;
        needVerifyCode = true;
        try {
            // The channel comes from the manifest meta-data UMENG_CHANNEL. metaData is null when
            // the app declares none, which the NullPointerException catch covers, and channel then
            // stays null.
            ApplicationInfo	app = theCtx.getPackageManager().getApplicationInfo(theCtx.getPackageName(), PackageManager.GET_META_DATA);
            channel = app.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            UserApp.logDebug("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            UserApp.logDebug("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }


    public void startLoading(CtDataLoader.OnCtDataEvent evt) {
        this.setCtDataEvt(evt);
        // Sets LOGGEDIN to "2" in the user info map before the request starts.
        UserApp.getInstance().getUserInfoMap().put("LOGGEDIN", "2");
        this.loadData(itemId);
    }

    protected String password;
    protected String loginToken;
    public String username;
    public String buildLoginUrl(String server) {
        String rememberMe = UserApp.getInstance().getCityInfo("APPCONFIG.REMEMBER_ME_ON_LOGIN");
        // A missing or empty setting sends rememberMe=1.
        if (rememberMe==null || "".equals(rememberMe)) rememberMe = "1";
        String u = (server.startsWith("https://") ? "" : "http://") + server + "/" + UserApp.extraParam + "&cvId=" + Integer.toString(cvId)
                +  "&itemId=1&rememberMe="+rememberMe+"&addparam=P_CURVER:" + clientVersion
                +  "&username=" + NetUtil.urlEncode(username)
                +  "&password=" + NetUtil.urlEncode(password)
                +  "&encrypt=2&isAutoLogin=1"
                +  "&addparam=P_LASTUPID:" + Integer.toString(lastCacheUpId)
                +  "&addparam=P_APPTYPE:" + UserApp.getAliasAppType()
                +  "&addparam=P_DEVID:" + UserApp.getInstance().getDeviceId2()
                +  "&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.getInstance().getDeviceModel())
                +  "&addparam=P_MARKET:" + UserApp.getInstance().getChannel()
                +  "&addparam=P_APPID:" + UserApp.getAppPackage()
                ;
        // The token is sent only when it is set and is not the literal text "null".
        if (loginToken!=null && loginToken.length()>0 && !"null".equals(loginToken))
            u += "&token=" + NetUtil.urlEncode(loginToken);
        // The timestamp is appended before signing, so verifyCode covers it; anything appended
        // after signUrl would not be signed.
        u += "&tk=" + Long.toString(System.currentTimeMillis());
        String s = NetUtil.signUrl(u);
        u += "&verifyCode=" + s;
        u = UserApp.getInstance().toPlainText(u);
        return u;
    }


    private static final int RETRY_SERVER_NUM = 10;
    @Override
    public JSONObject doGetCtNetJsonData() {
        // Index -1 is the cached server address and 0 to RETRY_SERVER_NUM index the backup list; a
        // null address ends the search.
        for (int si = -1; si <= RETRY_SERVER_NUM; si++) {
            try {
                String ss = getServerAddress(si);
                if (ss == null) break;
                boolean secure = ss.startsWith("https://");
                if (ss.startsWith("http://"))
                    ss = ss.substring(7);
                if (ss.startsWith("https://"))
                    ss = ss.substring(8);
                if (ss.endsWith("/"))
                    ss = ss.substring(0, ss.length()-1);
                // Backups are not tried while the app is in the background, and a backup equal to
                // the current server is skipped.
                if (si >= 0) {
                    if (UserApp.isInBackground()) break;
                    if (ss.equals(UserApp.getServerAddr()))
                        continue;
                    UserApp.logDebug("原服务连接出错，尝试备用服务" + ss);
                }
                String u = buildLoginUrl(secure ? "https://" + ss : ss);
                this.queryingUrl = u;
                // Any answer, including null, is returned without trying another server.
                JSONObject jo = NetUtil.requestJsonCore("ctsys_cv", this.getCvCacheType(this.cvId), u, postParams, UserApp.getInstance(), 0, 4);
                if (jo != null) {
                    // The server can name a new address: it is stored, and the same URL is then
                    // requested again through requestJsonWithRelogin.
                    if (jo.has("CT_NEW_SERVER_URL")) {
                        String newServerUrl = jo.getString("CT_NEW_SERVER_URL");
                        UserApp.setServerAddr(newServerUrl);
                        jo = NetUtil.requestJsonWithRelogin("ctsys_cv", this.getCvCacheType(this.cvId), u, postParams, UserApp.getInstance(), 0, 4);
                        UserApp.logDebug("已切换到新服务地址" + newServerUrl);
                    } else if (si >= 0 && !ss.equals(UserApp.getServerAddr())) {
                        UserApp.setServerAddr(ss);
                        UserApp.logDebug("原服务连接出错，已切换到备用服务" + ss);
                    }
                }
                return jo;
            } catch(Throwable e) {
                if (lastError == null)
                    lastError = e;
                // With the network up, a failure moves on to the next server; with no network the
                // loop stops at once.
                if (NetUtil.isNetworkConnected(theCtx)) continue;
            }
            break;
        }
        // lastError is null here when no request failed, for example when no server address was
        // configured.
        if(lastError==null) {
            throw new RuntimeException(UserApp.getStringResourceOrDefault("ba_login_unknown_error", "自动登录出错：未知错误"));
        }
        // A saved logged-in state is cleared only when the message says the login itself failed,
        // so other errors keep the user marked as logged in.
        if(UserApp.getInstance().isLoggedIn()){
            String msg = lastError.getMessage();
            if (msg!=null && (msg.contains("登录失败") || msg.toLowerCase().contains("login failed")))
            {
                UserApp.getInstance().setLoggedIn(false);
                UserApp.getInstance().saveUserInfo();
            }
        }
        if(lastError instanceof RuntimeException){
            throw (RuntimeException)lastError;
        }else{
            throw new RuntimeException(lastError);
        }
    }

    /**
     * Splits backupServerAddrs on newlines. With "a\n\nb", index 0 gives "a", index 1 gives an
     * empty entry, which becomes null and ends the search, and index 3 is past the end and is also
     * null.
     */
    public  String getServerAddress(int index){
        String se=null;
        if(index==-1){
            se = UserApp.getServerAddrCache();
        }else{
            String ss = UserApp.backupServerAddrs;
            String[] servers = ss.split("\n");
            if(index<servers.length){
                se = servers[index];
            }
        }
        return se==null ? null : (se.length()==0 ? null : se);
    }
    @Override
    public void parseJsonData(JSONObject jo) throws JSONException {
        super.parseJsonData(jo);
        this.parseUserInfo(jo);
    }
    /**
     * Fails the load when the answer lacks a USERINFO map or a non-empty USERNAME.
     */
    protected void parseUserInfo(JSONObject jo) {
        Map<String, Object> userInfo = DataUtils.toMap(dataMap.get("USERINFO"));
        if (userInfo==null)
            throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_login_get_user_info_failed","获取用户信息失败"));
        username = (String)userInfo.get("USERNAME");
        if (username==null || username.length()==0)
            throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_login_get_user_info_failed","获取用户信息失败"));
        Map<String, Object> m = UserApp.getInstance().getUserInfoMap();

        // User info is merged and the logged-in state saved only when SAVEPWD is "1" and the name
        // is neither guest nor wae.
        if("1".equals(m.get("SAVEPWD")) && !"guest".equals(username) && !"wae".equals(username)){
            m.putAll(userInfo);
            UserApp.getInstance().setLoggedIn(true);
            UserApp.getInstance().saveUserInfo();
        }



        // The cache update records in the answer clear stale cached data and advance
        // lastCacheUpId.
        List<Map<String, Object>> cupItems = DataUtils.toMapList(dataMap.get("CACHEUPREC"));
        LoginDataLoader.removeStaleCache(cupItems);
    }

    @Override
    public void doCtResultProcess(Object result) {
        super.doCtResultProcess(result);
        // onLogin(true) follows only a load that succeeded and was not cancelled; with
        // dontUseAsyncTask it is posted to the app handler rather than called on the current
        // thread.
        if (!(result instanceof Throwable) && !queryCanceled) {
            if (dontUseAsyncTask)
                UserApp.getInstance().getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        UserApp.getInstance().onLogin(true);
                    }
                });
            else
                UserApp.getInstance().onLogin(true);
        }
        // Clears the static slot only if no newer run has replaced it.
        if (instance == this) instance = null;
    }
}
