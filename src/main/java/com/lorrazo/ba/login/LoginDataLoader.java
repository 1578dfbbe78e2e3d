/*
 * Performs an interactive login with a name and password entered by the user. start cancels any
 * running auto-login, builds the loader through loaderClass and runs init and then doLogin.
 * doLogin clears the stored user data, encrypts the password and starts the load. getDataUrl
 * builds the signed login URL. When the answer arrives, parseUserInfo stores the user info and,
 * depending on savePassword, the credentials, and doCtResultProcess then calls onLogin(false).
 * removeStaleCache is shared with the auto-login loader.
 */
package com.lorrazo.ba.login;

import android.app.Activity;
import android.content.Context;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDataLoader extends CvDataLoader {
    protected String password;
    /**
     * Replaceable type for start, created by reflection, so it needs an accessible no-argument
     * constructor.
     */
    public static Class<?> loaderClass = LoginDataLoader.class;
    protected int lastCacheUpId = 0;
    protected String clientVersion;

    public String username;
    /**
     * Whether the password and token are kept in the user info for a later auto-login; init reads
     * it from SAVEPWD and doLogin overwrites it.
     */
    public boolean savePassword = true;

    @Override
    public void init(Context ctx) {
        super.init(ctx==null ? UserApp.getInstance() : ctx, UserApp.baseVersion);
        username = UserApp.getInstance().getUserName();
        password = Codec.encode(UserApp.getInstance().getUserInfo("PASSWORD"));
        savePassword = "1".equals(UserApp.getInstance().getUserInfo("SAVEPWD"));
        clientVersion = UserApp.getAppVersion();
        lastCacheUpId = DataUtils.toInt(UserApp.getInstance().getAppParam("lastCacheUpId", "0"));
        itemId = 1;
        cacheExpireTm = 0;
        needVerifyCode = true;
    }

    public static void start(Activity ctx, String username, String password, String token, boolean savePassword, CtDataLoader.OnCtDataEvent evt) {
        // A running auto-login is cancelled before the manual login starts.
        AutoLoginDataLoader.cancelActive();
        LoginDataLoader ldr;
        try {
            ldr = (LoginDataLoader) loaderClass.newInstance();
        } catch (Exception e) {
            throw new CtRuntimeException(e);
        }
        // init fills in the defaults that doLogin then replaces with the entered values.
        ldr.init(ctx);
        ldr.doLogin(ctx, username, password, token, savePassword, evt);
    }

    protected String loginToken;
    public void doLogin(Activity ctx, String username, String password, String token, boolean savePassword, CtDataLoader.OnCtDataEvent evt) {
        // The reset is saved before the request is sent, so it persists whatever the login's
        // outcome.
        UserApp.getInstance().resetUserDefaults();
        UserApp.getInstance().saveUserInfo();
        this.username = username;
        this.loginToken = token;
        try {
            // The password is encrypted and then encoded; this is the form sent with encrypt=2 and
            // stored as PASSWORD.
            this.password = Codec.encode(Codec.encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
            // An encryption failure stops the login here, before any request is made.
            throw new CtRuntimeException("信息加密失败");
        }
        this.savePassword = savePassword;

        this.setCtDataEvt(evt);
        loadingMessage = UserApp.getStringResourceOrDefault("ba_logging_in", "正在登录...");
        this.loadData(itemId);
    }

    @Override
    public String getDataUrl() {
        String rememberMe = UserApp.getInstance().getCityInfo("APPCONFIG.REMEMBER_ME_ON_LOGIN");
        if (rememberMe==null || "".equals(rememberMe)) rememberMe = "1";
        // Unlike the auto-login URL, this one always appends the token, even when it is null or
        // empty, and sends isAutoLogin=0.
        String u = UserApp.getServerUrl() + UserApp.extraParam + "&cvId=" + Integer.toString(cvId)
                +  "&itemId=1&rememberMe="+rememberMe+"&addparam=P_CURVER:" + UserApp.getAppVersion()
                +  "&username=" + NetUtil.urlEncode(username)
                +  "&password=" + NetUtil.urlEncode(password)
                +  "&encrypt=2&isAutoLogin=0"
                +  "&addparam=P_LASTUPID:" + Integer.toString(lastCacheUpId)
                +  "&addparam=P_DEVID:" + UserApp.getInstance().getDeviceId2()
                +  "&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.getInstance().getDeviceModel())
                +  "&addparam=P_APPTYPE:" + UserApp.getAliasAppType()
                +  "&addparam=P_MARKET:" + UserApp.getInstance().getChannel()
                +  "&addparam=P_APPID:" + UserApp.getAppPackage()
                  + "&token=" + NetUtil.urlEncode(loginToken)
                ;
        // The timestamp is appended before signing, so verifyCode covers it.
        u += "&tk=" + Long.toString(System.currentTimeMillis());
        String s = NetUtil.signUrl(u);
        u += "&verifyCode=" + s;
        u = UserApp.getInstance().toPlainText(u);
        return u;
    }

    @Override
    public void parseJsonData(JSONObject jo) throws JSONException {
        super.parseJsonData(jo);
        this.parseUserInfo(jo);
    }

    protected void parseUserInfo(JSONObject jo) {
        Map<String, Object> userInfo = DataUtils.toMap(dataMap.get("USERINFO"));
        if (userInfo==null)
            throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_login_get_user_info_failed","获取用户信息失败"));
        username = (String)userInfo.get("USERNAME");
        if (username==null || username.length()==0)
            throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_login_get_user_info_failed","获取用户信息失败"));
        Map<String, Object> m = UserApp.getInstance().getUserInfoMap();
        // All user info from the server is merged before the credentials, so the values put below
        // replace any keys of the same name.
        m.putAll(userInfo);
        // Stores the password, SAVEPWD "1" and, if non-empty, the token for the next auto-login;
        // otherwise all three are blanked.
        if (savePassword) {
            m.put("PASSWORD", password);
            m.put("SAVEPWD", "1");

            if (loginToken!=null && loginToken.length()>0)
                m.put("LOGIN_TOKEN",loginToken);

        } else {
            m.put("PASSWORD", "");
            m.put("SAVEPWD", "0");

            m.put("LOGIN_TOKEN", "");
        }
        UserApp.getInstance().setLoggedIn(true);
        UserApp.getInstance().saveUserInfo();

        List<Map<String, Object>> cupItems = DataUtils.toMapList(dataMap.get("CACHEUPREC"));
        removeStaleCache(cupItems);
        // Records the name the server confirmed, not the one that was typed.
        UserApp.getInstance().setAppParam("lastUserName", username);
    }

    /**
     * Every record's ID counts toward the new lastCacheUpId, whatever its type; a record of an
     * unknown type clears nothing.
     */
    public static void removeStaleCache(List<Map<String, Object>> cupItems) {
        // A null or empty list leaves lastCacheUpId untouched.
        if (cupItems==null || cupItems.size()==0) return;
        int maxUpid = 0;
        int lastCacheUpId = DataUtils.toInt(UserApp.getInstance().getAppParam("lastCacheUpId", "0"));
        for (Map<String, Object> m : cupItems) {
            int id = DataUtils.toInt(m.get("ID"));
            String upType = DataUtils.toStr(m.get("UPTYPE"));
            int upItemId = DataUtils.toInt(m.get("UPITEMID"));
            String upTable = DataUtils.toStr(m.get("UPTABLE"));
            String param1 = DataUtils.toStr(m.get("PARAM1"));
            String param2 = DataUtils.toStr(m.get("PARAM2"));
            if (id > maxUpid) maxUpid = id;
            // CV and CVT records drop the cache for the id in UPITEMID.
            if ("CV".equals(upType)) {
                CvDataLoader.removeCacheOfCvId(upItemId);
            } else if ("CVT".equals(upType)) {
                CvtDataLoader.removeCacheOfCvtId(upItemId);
            } else if ("TABLE".equals(upType)) {
                // UPTABLE names the table, with PARAM1 as the fallback; a record with neither only
                // advances the id.
                String tn = null;
                if (upTable!=null && upTable.length()>0) tn = upTable;
                else if (param1!=null && param1.length()>0) tn = param1;
                if (tn!=null && tn.length()>0) {
                    // Only the exact PARAM2 text "droptable=YES" adds droptable=YES to the clear
                    // request.
                    if ("droptable=YES".equals(param2))
                        UserApp.getInstance().getCacheData("sqldb://" + tn + "/clear?droptable=YES", null);
                    else
                        UserApp.getInstance().getCacheData("sqldb://" + tn + "/clear", null);
                }
            }
        }
        // Example: IDs 7 and 12 with a stored 10 save 12, while IDs no higher than 9 leave 10, so
        // the stored value never goes down.
        if (maxUpid > lastCacheUpId)
            UserApp.getInstance().setAppParam("lastCacheUpId", Integer.toString(maxUpid));
    }

    @Override
    public void doCtResultProcess(Object result)
    {
        super.doCtResultProcess(result);
        // Unlike the auto-login loader, this passes false to onLogin and always calls it on the
        // current thread.
        if (!(result instanceof Throwable) && !queryCanceled)
            UserApp.getInstance().onLogin(false);
    }
}
