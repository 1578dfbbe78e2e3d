package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.login.LogoutHelper;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.PluginScanner;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.util.CtRuntimeCancelException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AppUrlManager {
	/**
	 * Parsers in registration order. checkRegParsers walks this list backwards, so the most
	 * recently registered parser that accepts a URL wins, while isUrl walks it forwards.
	 */
	private static List<AppUrlParserIntf> urlParsers = new ArrayList<AppUrlParserIntf>();
	private static Map<String, String> actParsers = new HashMap<String, String>();
	/**
	 * Prefix-to-URL rewrites used by gotoURL and getActUrlIntent. Keys are matched with startsWith
	 * in HashMap order, which is unspecified. Every key is tested against the URL as already
	 * rewritten, so one rewrite can feed another.
	 */
	private static Map<String, String> urlReplaces = new HashMap<String, String>();
	private static Resources ress = null;
	private static String pkgName = "";
	/**
	 * The value -1 means not looked up yet. The getHistory*Id methods store whatever lookup
	 * returns, including 0 for a missing resource, so a missing id is not searched for again.
	 */
	private static int histTagId = -1;
	private static int histLayoutId = -1;
	private static int histContentId = -1;
	
	/**
	 * Key under which showSettingDialogMessage saves the pending target URL in UserApp's city
	 * info, so returnTo can read it back after the location settings screen closes.
	 */
	public static final String CLICK_TARGET_URL = "Click_Target_Url";
    /**
     * A later registration under the same name replaces the earlier class name.
     */
    public static void registerActParser(String name, String clsName){
    	actParsers.put(name, clsName);
    }
    /**
     * The name is a URL prefix, not a whole URL. A second registration for the same prefix
     * replaces the first.
     */
    public static void registerUrlReplacer(String name, String repWith){
    	urlReplaces.put(name, repWith);
    }
    /**
     * Duplicates are kept. The parser appended last is asked first by checkRegParsers.
     */
    public static void registerParser(AppUrlParserIntf parser){
    	urlParsers.add(parser);
    }
    

    /**
     * Does nothing once ress is set or while no UserApp instance exists, which is why callers test
     * ress again after calling it.
     */
    public static void initRes(){
    	if (ress==null && UserApp.getInstance()!=null) {
    		ress = UserApp.getInstance().getResources();
    		pkgName = UserApp.getInstance().getPackageName();
    	}
    }
    public static List<String> getAllUrlInfo()
    {
    	List<String> urlList = new ArrayList<String>();
    	urlList.addAll(urlReplaces.keySet());
    	for(AppUrlParserIntf intf : urlParsers)
    		urlList.add(intf.getSampleUrl());
    	for(String actName : actParsers.keySet()){
    		urlList.add("act://"+actName+"/");
    	}
    	return urlList;
    }
    
    public static int getAndroidResourceIdOfURL(String url){
    	if (url==null || url.length()==0) return 0;
    	url=url.trim();
    	// Trimming can turn a blank string such as "  " into an empty one, so the emptiness test
    	// is repeated.
    	if (url==null || url.length()==0) return 0;
    	if (ress==null) initRes();
    	if (ress==null) return 0;
    	if (!url.startsWith("res://")) return 0;
    	url = url.substring(6);
    	// A ':' at index 0 is not taken as a package separator (dp must be above 0), so it stays
    	// part of the name.
    	int dp = url.indexOf(':');
    	String pn = AppUrlManager.pkgName, tp = null;
    	if (dp>0){pn=url.substring(0, dp);url=url.substring(dp+1);}
    	dp = url.indexOf('/');
    	if (dp>0){tp=url.substring(0, dp);url=url.substring(dp+1);}
    	return ress.getIdentifier(url, tp, pn);
    }
    
    public static boolean startActivity(Context context, String url){
    	if (url==null || url.length()==0 || context==null) return false;
    	if (ress==null) initRes();
    	if (!url.startsWith("act://")) return false;
    	String orgUrl = url;
    	url = url.substring(6);
    	int dp = url.indexOf(':');
    	int dp2 = url.indexOf('/');
    	// A ':' that comes after the first '/' belongs to the path or the parameters, not to a
    	// package prefix. In "view/?Uri=tel:123", the '/' is at 4 and the ':' is later, so dp
    	// becomes -1 and pkgName is kept.
    	if (dp2>0 && dp>0 && dp>dp2) dp=-1;
    	String pn = AppUrlManager.pkgName;
    	if (dp>0){pn=url.substring(0, dp);url=url.substring(dp+1);}
    	// Parameters are read from the string after any package prefix has been cut off. They
    	// later feed the intent data, type and extras.
    	Map<String,Object> prmMap = NetUtil.parseUrlParams(url);
    	dp = url.indexOf('/');
    	String actNm = url;
    	if (dp>0) actNm = url.substring(0,dp);
    	if(url.charAt(0)=='.') actNm = pn+actNm;
    	String cnm = null;
    	// "view" and the full VIEW action give a plain VIEW intent with no class. The DIAL, CALL,
    	// SENDTO and SEND action strings pass through unchanged. Any other name is treated as a
    	// class name or an alias.
    	if(actNm.equals(Intent.ACTION_VIEW)||actNm.equals("view")) actNm=Intent.ACTION_VIEW;
    	else if(!actNm.equals(Intent.ACTION_DIAL)&&!actNm.equals(Intent.ACTION_CALL)&&!actNm.equals(Intent.ACTION_SENDTO)&&!actNm.equals(Intent.ACTION_SEND)){
    		// any other name is an activity class, started with a VIEW intent
    		cnm = actNm;
    		actNm = Intent.ACTION_VIEW;
    	}
    	
        Intent i = null;  
        // IntentType and Uri become the intent type and data. putParamMapToIntent skips these two
        // keys, so they are not also added as extras.
        String intentTp = (String) prmMap.get("IntentType");
        String intentUri = (String) prmMap.get("Uri");

        Uri uri = null;
        if (intentUri != null && intentUri.length() > 0) {
        	uri = Uri.parse(intentUri);
        }

        if (uri != null)
        	i = new Intent(actNm, uri);
        else
        	i = new Intent(actNm);

        if (intentTp != null && intentTp.length() > 0) {
        	i.setType(intentTp);
        }

        // The class is always qualified with pn, which is pkgName unless the URL gave its own
        // package prefix.
        String pnm = pn;
        // When cnm is null this looks up the null key, which HashMap allows, so registered aliases
        // only ever replace class names.
        if (actParsers.get(cnm) != null) {
        	cnm = actParsers.get(cnm);
        }

        // Built-in aliases expand to activity classes of this library. They are checked after
        // actParsers, so an alias registered to map to "ct" ends up as CtActivity too.
        if ("ct".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CtActivity";
        }

        if ("cturl".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CtUrlDataActivity";
        }

        if ("cv".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CvActivity";
        }

        if ("cvt".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CvtActivity";
        }
        // Setting an explicit class makes the intent target that activity only; plain action
        // intents stay implicit.
        if (cnm != null) i.setClassName(pnm, cnm);
        // Extras are added before resolution so the intent that is resolved is the one that gets
        // started.
        putParamMapToIntent(prmMap, i);
		PackageManager pm = context.getPackageManager();
		// A null result from resolveActivity means no installed activity matches. The toast shows
		// the URL as passed in, and false lets gotoURL report the failure.
		if (pm.resolveActivity(i, 0)==null){
			UserApp.logAndShowToast(context, UserApp.formatStringResource("ba_appurl_object_not_found", "未找到对象%s", orgUrl));
			return false;
		}
		try {
			// An actRequestCode parameter is honoured only when the context is an Activity;
			// otherwise the intent is started without a result. The code is also copied into the
			// extras by putParamMapToIntent.
			if(prmMap.containsKey("actRequestCode") && context instanceof Activity) {
				int requestCode = DataUtils.toInt(prmMap.get("actRequestCode"));
				((Activity)context).startActivityForResult(i, requestCode);
			}else {
				context.startActivity(i);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			UserApp.logAndShowToast(context, UserApp.formatStringResource("ba_appurl_exec_error", "执行出错：%s", e.getMessage()));
		}
		return true;    	
    }
    public static Intent getActUrlIntent(Context context, String url) {
    	if (url==null || url.length()==0)
    		return null;
    	
    	for(Entry<String, String> e : urlReplaces.entrySet())
    	{
    		if(url.startsWith(e.getKey())) {
	    		String p = url.substring(e.getKey().length());
	    		String toUrl = e.getValue();
				if(p!=null && p.length()>0) {
					// Only a '?' after index 0 counts as an existing query.
					if(toUrl.indexOf('?')>0) {
						if(p.startsWith("?"))
							url = toUrl+"&"+p.substring(1);
						else if(p.startsWith("&"))
							url = toUrl+p;
						else
							url = toUrl+"&"+p;
					}else
						if(p.startsWith("?"))
							url = toUrl+p;
						else
							url = toUrl+"?"+p;
				}else {
					url = toUrl;
				}
    		}
    	}
		// Runs after the replacements, so values inserted by a replacement are expanded as well.
		url = CtActEnvHelper.checkSpecValueEx(context, url ,null, null, true);
    	
    	// The context is checked only here, after checkSpecValueEx has already been given it.
    	if (url==null || url.length()==0 || context==null) return null;
    	if (ress==null) initRes();
    	if (!url.startsWith("act://")) return null;
    	url = url.substring(6);
    	int dp = url.indexOf(':');
    	int dp2 = url.indexOf('/');
    	if (dp2>0 && dp>0 && dp>dp2) dp=-1;
    	String pn = AppUrlManager.pkgName;
    	if (dp>0){pn=url.substring(0, dp);url=url.substring(dp+1);}
    	Map<String,Object> prmMap = NetUtil.parseUrlParams(url);
    	dp = url.indexOf('/');
    	String actNm = url;
    	if (dp>0) actNm = url.substring(0,dp);
    	if(url.charAt(0)=='.') actNm = pn+actNm;
    	String cnm = null;
    	if(actNm.equals(Intent.ACTION_VIEW)||actNm.equals("view")) actNm=Intent.ACTION_VIEW;
    	else if(!actNm.equals(Intent.ACTION_DIAL)&&!actNm.equals(Intent.ACTION_CALL)&&!actNm.equals(Intent.ACTION_SENDTO)&&!actNm.equals(Intent.ACTION_SEND)){
    		// any other name is an activity class, started with a VIEW intent
    		cnm = actNm;
    		actNm = Intent.ACTION_VIEW;
    	}
    	
        Intent i = null;  
        String intentTp = (String) prmMap.get("IntentType");
        String intentUri = (String) prmMap.get("Uri");

        Uri uri = null;
        if (intentUri != null && intentUri.length() > 0) {
        	uri = Uri.parse(intentUri);
        }

        if (uri != null)
        	i = new Intent(actNm, uri);
        else
        	i = new Intent(actNm);

        if (intentTp != null && intentTp.length() > 0) {
        	i.setType(intentTp);
        }

        String pnm = pn;
        if (actParsers.get(cnm) != null) {
        	cnm = actParsers.get(cnm);
        }
        
        if ("ct".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CtActivity";
        }

        if ("cturl".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CtUrlDataActivity";
        }
        
        if ("cv".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CvActivity";
        }
        
        if ("cvt".equals(cnm)) {
        	cnm = "com.lorrazo.ba.ctact.CvtActivity";
        }
        if (cnm != null) i.setClassName(pnm, cnm);
        
        putParamMapToIntent(prmMap, i);
		return i;
    }
    /**
     * Shortcut that parses the URL's parameters and copies them into extras with the same typing
     * rules as putParamMapToIntent.
     */
    public static void putUrlParamToIntent(String url,Intent ret)
    {
    	putParamMapToIntent(NetUtil.parseUrlParams(url), ret);
    }
	/**
	 * Copies every parameter except IntentType and Uri as an extra. A string value with a type
	 * prefix becomes a typed extra: "(Integer)42" gives int 42, "(Double)1.5" gives double 1.5,
	 * "(Boolean)yes" gives false because parseBoolean accepts only "true" in any case. A malformed
	 * number throws NumberFormatException to the caller. A null value is stored as a null String
	 * extra.
	 */
	public static void putParamMapToIntent(Map<String, Object> prmMap,Intent i)
	{
		for (String k:prmMap.keySet()) {
			if (k.equals("IntentType")||k.equals("Uri")) continue;
			String value = DataUtils.toStr(prmMap.get(k));
			if (value!=null){
				if (value.startsWith("(Integer)")){
					// 9 is the length of "(Integer)"; "(Double)" is 8 characters and "(Boolean)"
					// is 9.
					i.putExtra(k, Integer.parseInt(value.substring(9)));
					}
				else if (value.startsWith("(Double)")){
					i.putExtra(k, Double.parseDouble(value.substring(8)));
					}
				else if (value.startsWith("(Boolean)")){
					i.putExtra(k, Boolean.parseBoolean(value.substring(9)));
					}
				else i.putExtra(k, value);
			}else i.putExtra(k, value);
		}
	}
	
	/**
	 * The reverse direction: each extra is copied into prmMap as a string. The exceptions are
	 * "addparam" (any case) and keys starting with "addparam_", which are gathered into a query
	 * string stored under "extraParams". The map is left untouched when the intent has no extras.
	 */
	public static void putIntentToParamMap(Intent i, Map<String, Object> prmMap){
        Bundle extras = i.getExtras();
        if (extras==null) return;
        // The leading "?" lets NetUtil.setUrlParam treat the text as a query. It is stripped again
        // afterwards, so an "addparam" entry leaves a result that starts with "&addparam=".
        String extUrls = "?";
        for (String key: extras.keySet()){
        	if (key.equalsIgnoreCase("addparam"))
        		extUrls = extUrls + "&addparam=" + DataUtils.toStr(extras.get(key));
        	else if (key.toLowerCase().startsWith("addparam_"))
        		extUrls = NetUtil.setUrlParam(extUrls, key,DataUtils.toStr(extras.get(key)));
        	else
        		prmMap.put(key, DataUtils.toStr(extras.get(key)));
        }
        // If nothing was gathered, the "?" strips to an empty string and extraParams is not
        // written.
        if (extUrls.length()>0) extUrls = extUrls.substring(1);
        if (extUrls.length()>0) prmMap.put("extraParams", extUrls);
	}
    public static boolean sendBroadCast(Context context, String url){
    	if (url==null || url.length()==0 || context==null) return false;
    	if (ress==null) initRes();
    	if (!url.startsWith("broadcast://")) return false;
    	url = url.substring(12);
    	int dp = url.indexOf('/');
    	String actNm = url;
    	if (dp>0) actNm = url.substring(0,dp);

		Intent i = new Intent(actNm);
    	Map<String,Object> prmMap = NetUtil.parseUrlParams(url);
    	putParamMapToIntent(prmMap, i);
		try {
			context.sendBroadcast(i);
		} catch (Throwable e) {
			e.printStackTrace();
			UserApp.showShortToast(context, UserApp.formatStringResource("ba_appurl_exec_error", "执行出错：%s", e.getMessage()));
		}
		return true;    	
    }
    /**
     * Views any URI with a plain VIEW intent. Returns false only for bad input or when nothing
     * resolves. A failing start still returns true after a toast.
     */
    public static boolean startUri(Context context, String url){
    	if (url==null || url.length()==0 || context==null) return false;
    	Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);  
		PackageManager pm = context.getPackageManager();
		if (pm.resolveActivity(i, 0)==null){
			return false;
		}
		try {
			context.startActivity(i);
		} catch (Throwable e) {
			e.printStackTrace();
			UserApp.logAndShowToast(context, UserApp.formatStringResource("ba_appurl_exec_url_error", "执行URL出错 - %s ：%s", url, e.getMessage()));
		}
		return true;    	
    	
    }
    /**
     * Central dispatcher. It rewrites the URL, lets the application hook replace it, applies the
     * gates, tries the registered parsers and finally routes by scheme. The return value means the
     * URL was handled or deliberately deferred, not that the target action succeeded.
     */
    public static boolean gotoURL(Context context, View parentView, String url){
    	if (url==null || url.length()==0) return false;
    	
    	// Same prefix rewrite as in getActUrlIntent; see there for a worked example.
    	for(Entry<String, String> e : urlReplaces.entrySet())
    	{
    		if(url.startsWith(e.getKey())) {
	    		String p = url.substring(e.getKey().length());
	    		String toUrl = e.getValue();
				if(p!=null && p.length()>0) {
					if(toUrl.indexOf('?')>0) {
						if(p.startsWith("?"))
							url = toUrl+"&"+p.substring(1);
						else if(p.startsWith("&"))
							url = toUrl+p;
						else
							url = toUrl+"&"+p;
					}else
						if(p.startsWith("?"))
							url = toUrl+p;
						else
							url = toUrl+"?"+p;
				}else {
					url = toUrl;
				}
    		}
    	}
		url = CtActEnvHelper.checkSpecValueEx(context, url ,null, null, true);

    	// The hook's return value replaces the URL. A null or empty result ends dispatch with
    	// false.
    	url = UserApp.getInstance().handleUrlCall(context, parentView, url);
    	if (url==null || url.length()==0) return false;
		UserApp.logDebug("gotourl: " + url);
		// Gates run before the parsers, so checkLogin, confirmation and condition parameters apply
		// to every URL kind. A true result means the URL was deferred to a dialog or dropped.
		if (checkCvUrlTips(context, parentView, url)) return true;
    	if (checkRegParsers(context, url)) return true;
    	// Scheme routing happens only after no registered parser claimed the URL.
    	if (url.startsWith("act://")) return startActivity(context, url);
    	else if (url.startsWith("broadcast://")) return sendBroadCast(context, url);
    	else if (url.startsWith("cmd://")) {
    		boolean ret = executeCmdUrl(context, parentView, url);
    		if (!ret){
    			UserApp.showShortToast(context, UserApp.formatStringResource("ba_appurl_cmd_url_not_supported", "不支持的cmdURL - %s", url));
    		}
    		return ret;
    		
    	}
    	else if (url.startsWith("app://gotourl/")){
    		url = NetUtil.getUrlParam(url, "url");
    		return gotoURL(context, parentView, url);
    	}
    	else if (url.startsWith("nop://")) return true;
    	else if (url.startsWith("uri://")){
    		if (startUri(context, url.substring(6))) return true;
			UserApp.logAndShowToast(context, UserApp.formatStringResource("ba_appurl_uri_not_found", "未找到URI的执行方式 - %s", url));
			return true;
    	}
    	else if (startUri(context, url)) return true;
    	UserApp.logAndShowToast(context, UserApp.formatStringResource("ba_appurl_url_not_supported", "不支持的URL - %s", url));
    	return false;
    }
    /**
     * Applies the gates in a fixed order: checkLogin, cv_confirm, cv_tip, cv_execwhen,
     * cv_finish_parent. A missing login, or an invalid session when checkLogin is "6", shows the
     * login form. Confirm and tip dialogs re-dispatch the URL without their own parameter, so the
     * same dialog is not shown again. Returns true when the URL was deferred or suppressed.
     */
    public static boolean checkCvUrlTips(Context context, final View parentView, final String url){
    	String checkLogin = NetUtil.getUrlParam(url, "checkLogin");
    	if (checkLogin!=null && checkLogin.length()>0){
    		if (!UserApp.getInstance().isLoggedIn()){
    			showLoginForm(context, url, checkLogin);
    			return true;
    		}else if ("6".equals(checkLogin) && !UserApp.getInstance().isLoginSessionValid()){
    			showLoginForm(context, url, checkLogin);
    			return true;
    		}
    	}
    	String cv_confirm = NetUtil.getUrlParam(url, "cv_confirm");
    	if (cv_confirm!=null && cv_confirm.length()>0){
    		// Removing cv_confirm is what stops the confirmed URL from opening the same dialog
    		// again through this method.
    		final String gotoUrl = NetUtil.removeUrlParam(url, "cv_confirm");
    		Builder dlg = UserApp.createAlertBuilder(context);
    		dlg.setMessage(cv_confirm);
    		dlg.setPositiveButton(UserApp.getStringResource("ba_btn_ok"), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
                     UserApp.dismissDialog(dialog);
                     gotoURL(context, parentView, gotoUrl);
                }
            });
    		// Cancel has no listener, so the URL is simply dropped.
    		dlg.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"), null);
    		UserApp.showDialog(dlg.create());
    		return true;
    	}

    	String cv_tip = NetUtil.getUrlParam(url, "cv_tip");
    	if (cv_tip!=null && cv_tip.length()>0){
    		final String gotoUrl = NetUtil.removeUrlParam(url, "cv_tip");
    		Builder dlg = UserApp.createAlertBuilder(context);
    		dlg.setMessage(cv_tip);
    		dlg.setPositiveButton(UserApp.getStringResource("ba_btn_ok"), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
                     UserApp.dismissDialog(dialog);
                     gotoURL(context, parentView, gotoUrl);
                }
            });
    		UserApp.showDialog(dlg.create());
    		return true;
    	}
    	
    	String cv_execwhen = NetUtil.getUrlParam(url, "cv_execwhen");
    	// Any present cv_execwhen, even an empty one, is evaluated. A false result swallows the
    	// URL but still reports it as handled.
    	if (cv_execwhen!=null){
    		cv_execwhen = CtActEnvHelper.trimExprVal(cv_execwhen);
    		if (!CtAcExprHelper.evalExpr(cv_execwhen)) return true;
    	}

    	// Only the value "1" finishes the current activity, and it still returns false, so
    	// dispatch continues with the same context.
    	String cv_finish_parent = NetUtil.getUrlParam(url, "cv_finish_parent");
    	if (cv_finish_parent!=null && "1".equals(cv_finish_parent) && context instanceof Activity) {
    		((Activity)context).finish();
    	}
		return false;
    }
    /**
     * Newest parser first; the first one whose gotoUrl returns true stops the search.
     */
    public static boolean checkRegParsers(Context context, String url){
    	for(int i = urlParsers.size()-1; i >=0; i--){
    		if(urlParsers.get(i).gotoUrl(context,url)) return true;
    	}
    	return false;
    }
    public static boolean showLoginError(final Context context, String errMsg){
    	if (errMsg.indexOf("请重新登录")>=0 || errMsg.indexOf("please relogin")>=0){
        	LogoutHelper.start(context, false, new LogoutHelper.LogoutCallback() {
				@Override
				public void afterLogout() {
					UserApp.getInstance().resetUserDefaults();
					UserApp.getInstance().saveUserInfo();
				}
        	});
    		Builder errDlg = UserApp.createAlertBuilder(context);
    		errDlg.setTitle(UserApp.getStringResource("ba_msg_error"));
    		errDlg.setMessage(errMsg);
    		errDlg.setPositiveButton(UserApp.getStringResource("ba_btn_login"), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
                     UserApp.dismissDialog(dialog);
                     gotoURL(context, null, "app://login/");
                }
            });
    		errDlg.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"), null);
    		UserApp.showDialog(errDlg.create());
    		return true;
    	}
    	return false;
    }
    /**
     * The panel title comes from the URL's checkLoginName parameter; showLoginFormEx falls back to
     * a default text when it is empty.
     */
    public static void showLoginForm(final Context context, final String returnUrl, final String checkLogin){
    	String lnm = NetUtil.getUrlParam(returnUrl, "checkLoginName");
    	showLoginFormEx(context, returnUrl, checkLogin, lnm);
    }
    /**
     * checkLogin selects the behaviour. "1" shows a login prompt and passes the whole URL as
     * returnurl. "4" passes returnurl only when redirect=1. "2" shows a message only. "3" offers
     * login now, later or cancel. "5" opens login directly, and "6" does the same with returnurl.
     * Any other value does nothing.
     */
    public static void showLoginFormEx(final Context context, final String returnUrl, final String checkLogin, String panelName){
    	if (panelName==null || panelName.length()==0) panelName = UserApp.getStringResourceOrDefault("ba_appurl_not_logged_in", "尚未登录");
		if ("1".equals(checkLogin)){
    		Builder errDlg = UserApp.createAlertBuilder(context);
    		errDlg.setTitle(panelName);
    		errDlg.setMessage(UserApp.getStringResourceOrDefault("ba_appurl_please_login_first", "此功能需要登录后才能使用，请先执行登录操作"));
    		errDlg.setPositiveButton(UserApp.getStringResource("ba_btn_login"), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
                    UserApp.dismissDialog(dialog);
                    String url = "app://login/";
                    // The return URL still carries checkLogin. When it is dispatched again after
                    // login, checkCvUrlTips lets it through only if the user is then logged in.
                    if (returnUrl!=null && returnUrl.length()>0) url = NetUtil.setUrlParam(url, "returnurl", returnUrl);
                    gotoURL(context, null, url);
                }
            });
    		errDlg.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"), null);
    		UserApp.showDialog(errDlg.create());
		}else if ("4".equals(checkLogin)){
    		Builder errDlg = UserApp.createAlertBuilder(context);
    		errDlg.setTitle(panelName);
    		errDlg.setMessage(UserApp.getStringResourceOrDefault("ba_appurl_please_login_first", "此功能需要登录后才能使用，请先执行登录操作"));
    		errDlg.setPositiveButton("登录", new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
                    UserApp.dismissDialog(dialog);
                    String nextLoginMthod = NetUtil.getUrlParam(returnUrl,"redirect"); 
                    String url = "app://login/";
                    if(nextLoginMthod != null && nextLoginMthod.equals("1")){//自动进行指定下一个登录方式
                    	// checkLogin and redirect are stripped so that the returned URL does not
                    	// trigger this prompt again.
                    	String tempUrl = NetUtil.removeUrlParam(returnUrl, "checkLogin");
                    	tempUrl = NetUtil.removeUrlParam(tempUrl, "redirect");
                    	url = NetUtil.setUrlParam(url, "returnurl", tempUrl);
                    }
                    gotoURL(context, null, url);
                }
            });
    		errDlg.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"), null);
    		UserApp.showDialog(errDlg.create());
		}
		else if ("2".equals(checkLogin))
			UserApp.showDialogMessage(context, panelName, UserApp.getStringResourceOrDefault("ba_appurl_function_need_login", "此功能需要登录后才能使用"));
		else if ("3".equals(checkLogin)){
    		Builder errDlg = UserApp.createAlertBuilder(context);
    		errDlg.setTitle(panelName);
    		errDlg.setMessage(UserApp.getStringResourceOrDefault("ba_appurl_full_function_need_login", "此功能需要登录后才能完全使用，未登录状态下只能完成部分操作"));
    		errDlg.setPositiveButton(UserApp.getStringResourceOrDefault("ba_appurl_btn_login_now", "立即登录"), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
                     UserApp.dismissDialog(dialog);
                     String url = "app://login/";
                     if (returnUrl!=null && returnUrl.length()>0) url = NetUtil.setUrlParam(url, "returnurl", returnUrl);
                     gotoURL(context, null, url);
                }
            });
    		errDlg.setNeutralButton(UserApp.getStringResourceOrDefault("ba_appurl_btn_login_later", "暂不登录"), new OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
                     UserApp.dismissDialog(dialog);
                     if (returnUrl!=null && returnUrl.length()>0){
                    	 // Dropping checkLogin lets the URL run now without login, the partial-use
                    	 // path this mode offers.
                    	 gotoURL(context, null, NetUtil.removeUrlParam(returnUrl, "checkLogin"));
                     }
                }
            });
    		errDlg.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"), null);
    		UserApp.showDialog(errDlg.create());
		}else if ("5".equals(checkLogin)||"6".equals(checkLogin)){
			String url = "app://login/";
            // Only "6" carries the original URL back; "5" just opens the login screen.
            if (("6".equals(checkLogin)) && returnUrl!=null && returnUrl.length()>0) 
            	url = NetUtil.setUrlParam(url, "returnurl", returnUrl);
			gotoURL(context, null, url);
		}
    }

    /**
     * Matches the command by exact string or prefix, in the order written, and runs only the first
     * match. Returns true for every recognised command whatever its outcome, and false for unknown
     * ones. curAct stays null when the context is not an Activity.
     */
    public static boolean executeCmdUrl(Context context, View parentView, String cmdUrl) {
    	if (cmdUrl==null || cmdUrl.length()==0)
    		return false;
    	Activity curAct = null;
    	if (context instanceof Activity) curAct = (Activity)context;
    	if (cmdUrl.equals("cmd://activity/finish")
    			|| cmdUrl.equals("cmd://return/")
    			|| cmdUrl.equals("cmd://finish/")){
    		if (curAct!=null) 
    			finishAct(curAct);
    		return true;
    	}
		if (cmdUrl.startsWith("cmd://alert/")){
			String msgContent = NetUtil.getUrlParam(cmdUrl, "msg");
			String msgTitle = NetUtil.getUrlParam(cmdUrl, "title");
			if (msgContent!=null && msgContent.length()>0){
				// "#13" in a message stands for a line break. replaceAll treats it as a regex, but
				// it contains no special characters.
				UserApp.showDialogMessage(context, msgTitle, msgContent.replaceAll("#13", "\n"));
			}
			return true;
		}
		if (cmdUrl.startsWith("cmd://dialing/")){
			String to = NetUtil.getUrlParam(cmdUrl, "to");
			if (to==null) to = "";
			// A missing "to" gives "tel:", which opens the dialer without a number. ACTION_DIAL
			// does not place the call.
			Intent sIntent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+to));
			context.startActivity(sIntent);			
			return true;
		}
		if (cmdUrl.startsWith("cmd://sendsms/")){
			String to = NetUtil.getUrlParam(cmdUrl, "to");
			String msg = NetUtil.getUrlParam(cmdUrl, "msg");
			if (msg!=null) msg = msg.replaceAll("#13", "\n");
			if (to==null) to = "";
			Intent sendIntent=new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+to));
			// msg may be null here, which puts a null sms_body extra.
			sendIntent.putExtra("sms_body", msg);        
			context.startActivity(sendIntent);
			return true;
		}
		if (cmdUrl.startsWith("cmd://sendmsg/")){
			String subject = NetUtil.getUrlParam(cmdUrl, "title");
			String msg = NetUtil.getUrlParam(cmdUrl, "msg");
			if (msg!=null) msg = msg.replaceAll("#13", "\n");
			// Starts the send intent directly, without a chooser. A null title or msg is passed as
			// a null extra.
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setType("text/plain");
			it.putExtra(Intent.EXTRA_SUBJECT, subject);
			it.putExtra(Intent.EXTRA_TEXT, msg);
			context.startActivity(it);
			return true;
		}
		if (cmdUrl.startsWith("cmd://abort_if/")){
			String test = NetUtil.getUrlParam(cmdUrl, "test");
			if (test!=null && CtAcExprHelper.evalExpr(CtActEnvHelper.trimExprVal(test))) {
				// The exception escapes through gotoURL to whoever started the URL chain, which is
				// how a true test cancels the remaining steps. A false or missing test returns
				// true and the chain continues.
				throw (new CtRuntimeCancelException("ABORT"));
			}
			return true;
		}		
		if (cmdUrl.startsWith("cmd://hint/")){
			String msg = NetUtil.getUrlParam(cmdUrl, "msg");
			if (msg!=null && msg.length()>0){
				msg = msg.replaceAll("#13", "\n");
				// hint passes the context cast to Activity, whereas toast below uses the overload
				// without a context.
				UserApp.showShortToast((Activity) context,msg);
			}
			return true;
		}		
		if (cmdUrl.startsWith("cmd://toast/")){
			String msg = NetUtil.getUrlParam(cmdUrl, "msg");
			if (msg!=null && msg.length()>0){
				msg = msg.replaceAll("#13", "\n");
				UserApp.showShortToast(msg);
			}
			return true;
		}		

		// Only type "gps" with a non-empty msg and GPS switched off shows the settings dialog.
		// Thanks to && short-circuiting, isCheckGpsOpen is not evaluated otherwise. In every other
		// case the target URL is dispatched straight away.
		if (cmdUrl.startsWith("cmd://settingdialog/")){
			String type = NetUtil.getUrlParam(cmdUrl, "type");
			String msg = NetUtil.getUrlParam(cmdUrl, "msg");
			if (msg!=null) msg = msg.replaceAll("#13", "\n");
			String title = NetUtil.getUrlParam(cmdUrl, "title");
			String target = NetUtil.getUrlParam(cmdUrl, "target");
			if (msg!=null && msg.length()>0 && "gps".equalsIgnoreCase(type) && !isCheckGpsOpen(curAct)){
				showSettingDialogMessage(type,title, msg, target, curAct);
				return true;
			}
			gotoURL(context, parentView, target);
			return true;
		}
		if (cmdUrl.startsWith("cmd://finish/")){
			finishAct(curAct);
			return true;
		}
		// Every URL parameter becomes a string extra of a RESULT_OK result before the activity
		// finishes.
		if (cmdUrl.startsWith("cmd://finish_result/")){
            Map<String,Object> tmpPrmMap = NetUtil.parseUrlParams(cmdUrl);
            Intent ret = new Intent();
    		for (String k:tmpPrmMap.keySet()) {
    			ret.putExtra(k, DataUtils.toStr(tmpPrmMap.get(k)));
    		}
    		curAct.setResult(Activity.RESULT_OK, ret);
			finishAct(curAct);
			return true;
		}

		// The value "0" hides the view (GONE), "toggle" flips between VISIBLE and GONE, and
		// anything else, including a missing value, shows it. With id and all=1, all matching
		// views go to ShowOrHideViewById with 1. Without an id, a tag is searched under
		// parentView.
		if (cmdUrl.startsWith("cmd://showview/")){
			String id = NetUtil.getUrlParam(cmdUrl, "id");
			String value = NetUtil.getUrlParam(cmdUrl, "value");
			if (id!=null && id.length()>0){
				String all = NetUtil.getUrlParam(cmdUrl, "all");
				if (all != null && "1".equals(all)) {
					CtActEnvHelper.ShowOrHideViewById(curAct, parentView, id, 1);
				}else {
					View v = CtActEnvHelper.findActSubviewOfCtName(curAct, parentView, id);
					if (v!=null){
						if("toggle".equals(value)) {
							if(v.getVisibility() == View.VISIBLE) 
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						}else {
							if("0".equals(value))
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						}
					}
				}				
			}else{
				String tag = NetUtil.getUrlParam(cmdUrl, "tag");
				if (tag!=null && tag.length()>0){
					View v = CtActEnvHelper.findViewByTag(parentView, tag);
					if (v!=null){
						if("toggle".equals(value)) {
							if(v.getVisibility() == View.VISIBLE) 
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						}else {
							if("0".equals(value))
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						}
					}
				}								
			}
			// Each pass reads one "name:state" idvalue pair, with state meaning the same as value
			// above, and applies it. It then removes idvalue from the URL so the next read moves
			// on. A pair with no ':', or a ':' at index 0, is skipped but still removed. The loop
			// ends when getUrlParam returns null.
			while(true){
				String idvalue = NetUtil.getUrlParam(cmdUrl, "idvalue");
				if(idvalue == null) break;
				int n = idvalue.indexOf(':');
				if(n>0){
					id = idvalue.substring(0, n);
					String idVisible = idvalue.substring(n+1);
					View v = CtActEnvHelper.findActSubviewOfCtName(curAct, parentView, id);					
					if(v!= null) {
						if("toggle".equals(idVisible)) {
							if(v.getVisibility() == View.VISIBLE) 
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						}else {
							if("0".equals(idVisible))
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						}
					}
				}
				cmdUrl = NetUtil.removeUrlParam(cmdUrl, "idvalue");
			}
			return true;
		}		
		// Same lookup rules as showview, except that the view is always set to GONE.
		if (cmdUrl.startsWith("cmd://hideview/")){
			String id = NetUtil.getUrlParam(cmdUrl, "id");
			if (id!=null && id.length()>0){
				String all = NetUtil.getUrlParam(cmdUrl, "all");
				if (all != null && "1".equals(all)) {
					CtActEnvHelper.ShowOrHideViewById(curAct, parentView, id, 0);
				}else {
					View v = CtActEnvHelper.findActSubviewOfCtName(curAct, parentView, id);
					if (v!=null) v.setVisibility(View.GONE);
				}				
			}else{
				String tag = NetUtil.getUrlParam(cmdUrl, "tag");
				if (tag!=null && tag.length()>0){
					View v = CtActEnvHelper.findViewByTag(parentView, tag);
					if (v!=null) v.setVisibility(View.GONE);
				}								
			}
			return true;
		}

		if (cmdUrl.startsWith("cmd://setview/")){
			CtActEnvHelper.execSetViewCmd(curAct, parentView, cmdUrl, null, null, null);
			return true;
		}		
		
		if (cmdUrl.startsWith("cmd://focusview/")){
			String id = NetUtil.getUrlParam(cmdUrl, "id");
			if (id!=null && id.length()>0){
				View v = CtActEnvHelper.findActSubviewOfCtName(curAct, parentView, id);
				if (v != null) v.requestFocus(); 
			}
			return true;
		}		

		// Does nothing without an Activity. With an id it hides the keyboard for that view's
		// window. Without one it uses the focused view with HIDE_NOT_ALWAYS, and does nothing if
		// no view has focus.
		if (cmdUrl.startsWith("cmd://hidekeyboard/")||cmdUrl.startsWith("cmd://hidekb/")){
			String id = NetUtil.getUrlParam(cmdUrl, "id");
			if (curAct != null){
				if (id!=null && id.length()>0){
					View v = CtActEnvHelper.findActSubviewOfCtName(curAct, parentView, id);
					if (v != null) {
						InputMethodManager imm = (InputMethodManager) curAct.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}else if (curAct.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) curAct.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(curAct.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			return true;
		}
		// The view is focused before the forced show, because the soft input attaches to the
		// focused view.
		if (cmdUrl.startsWith("cmd://showkeyboard/")||cmdUrl.startsWith("cmd://showkb/")){
			String id = NetUtil.getUrlParam(cmdUrl, "id");
			if (id!=null && id.length()>0){
				View v = CtActEnvHelper.findActSubviewOfCtName(curAct, parentView, id);
				if (v != null){
					InputMethodManager imm = (InputMethodManager) curAct.getSystemService(Activity.INPUT_METHOD_SERVICE);
					v.requestFocus();
					imm.showSoftInput(v,InputMethodManager.SHOW_FORCED);
				}
			}
			return true;
		}
		if (cmdUrl.startsWith("cmd://clickview/")){
			String id = NetUtil.getUrlParam(cmdUrl, "id");
			if (id!=null && id.length()>0){
				View v = CtActEnvHelper.findActSubviewOfCtName(curAct, parentView, id);
				if (v != null) v.performClick();
			}
			return true;
		}
		
		// Writes into UserApp's city info map, the same store that GPARAM[...] item lists and the
		// GPS target URL read from.
		if (cmdUrl.startsWith("cmd://setgparamvalue/") || cmdUrl.startsWith("cmd://setgparam/")){
	    	CtActEnvHelper.execSetMapCmd(curAct, parentView, cmdUrl, null, null, UserApp.getInstance().getCityInfoMap(), false);
			return true;
		}
		
		if(cmdUrl.startsWith("cmd://setshareprefvalue/") || cmdUrl.startsWith("cmd://setsharepref/")) {
	    	CtActEnvHelper.execSetSharePrefCmd(curAct, parentView, cmdUrl, null, null);
			return true;
		}
		
		if(cmdUrl.startsWith("cmd://setintentvalue/") || cmdUrl.startsWith("cmd://setintent/")) {
	    	CtActEnvHelper.execSetIntentCmd(curAct, parentView, cmdUrl, null, null);
			return true;
		}
		
		if (cmdUrl.startsWith("cmd://selectitem/")){
			doExecSelectItem(context, parentView, cmdUrl);
			return true;
		}
    	return false;
    }

    /**
     * Builds a choice dialog from a list of rows. The rows come from an inline "{...}" list, from
     * "GPARAM[name]" in UserApp city info, or from a key in parentView's data map. An itemData
     * JSON carrying "itemList" overrides all of these. A single choice writes the chosen row into
     * a target view and reports it; with check_field the dialog becomes multi-choice and reports
     * the whole list.
     */
    public static void doExecSelectItem(Context context, View parentView, String cmdUrl) {
    	final Activity curAct = (Activity) context;
		final String target = NetUtil.getUrlParam(cmdUrl, "target");
		String title = NetUtil.getUrlParam(cmdUrl, "title");
		String msg = NetUtil.getUrlParam(cmdUrl, "msg");
		String itemList = NetUtil.getUrlParam(cmdUrl, "itemList");
		if (itemList==null || itemList.length()==0) itemList = NetUtil.getUrlParam(cmdUrl, "itemlist");
		String itemData = NetUtil.getUrlParam(cmdUrl, "itemData");
		List<Map<String, Object>> datalist = null;
		String titleField = NetUtil.getUrlParam(cmdUrl, "textfield");
		if (titleField == null || titleField.length() == 0) {
			titleField = NetUtil.getUrlParam(cmdUrl, "name_field");
		}
		String valueField = NetUtil.getUrlParam(cmdUrl, "valuefield");
		final String checkField = NetUtil.getUrlParam(cmdUrl, "check_field");
		String cancelButton = NetUtil.getUrlParam(cmdUrl, "cancelButton");
		final String needResMap = NetUtil.getUrlParam(cmdUrl, "needResMap");
		final String setValue = NetUtil.getUrlParam(cmdUrl, "setvalue");
		if (itemList!=null && itemList.length()>0){
			// Inline form: "{Red,1=Blue,2:Green}" gives rows {TEXT:Red}, {TEXT:Blue,VALUE:1} and
			// {TEXT:Green,VALUE:2}. The key before '=' or ':' is the value and the rest is the
			// text, and '=' is preferred when both appear. Once any row has a key, valueField
			// becomes VALUE, so a row without a key falls back to its index as its value.
			if (itemList.startsWith("{") && itemList.endsWith("}")){
				// inline list: {text,value=text,value:text,...}
				datalist = new ArrayList<Map<String,Object>>();
				itemList = itemList.substring(1, itemList.length() - 1);
				String nextis = null;
				String itemloopval = "";
				String itemloopk = null;
				titleField = "TEXT";
				valueField = "TEXT";	
				while(true) {
					if (itemList == null || "".equals(itemList)) break;
					itemloopval = itemList;
					int n = itemList.indexOf(',');
					if (n>=0) {
						itemloopval = itemList.substring(0, n);
						nextis = itemList.substring(n + 1);
					} else {
						nextis = null;
					}
					itemList = itemloopval;
					itemloopk = null;
					n = itemList.indexOf('=');
					if (n<0) n = itemList.indexOf(':');
					if (n>=0) {
						itemloopk = itemList.substring(0, n);
						itemloopval = itemList.substring(n + 1);
					}
					itemList = nextis;
					Map<String, Object> datarow = new HashMap<String, Object>();
					datarow.put("TEXT", itemloopval);
					if (n>=0) {
						datarow.put("VALUE", itemloopk);
						valueField = "VALUE";
					}
					datalist.add(datarow);
				}
			}else if (itemList.startsWith("GPARAM[")) {
				// The name inside GPARAM[...] is looked up in UserApp city info and converted to
				// rows. A failure toasts and aborts the dialog.
				itemList = DataUtils.extractBetween(itemList, "GPARAM[", "]", true);
				if (itemList != null && itemList.length() > 0) {
					try {
						datalist = DataUtils.toMapList(UserApp.getInstance().getCityInfoObject(itemList));
					} catch (Throwable e) {
						e.printStackTrace();
						UserApp.showShortToast(context, UserApp.formatStringResource("ba_msg_error_msg", "错误：%s", e.getMessage()));
						return;
					}
				}
			}else{
				// Otherwise itemList names a key in the data map bound to parentView. No map means
				// no rows.
				Map<String,Object> dataMap = CtActEnvHelper.getDataMapOfView(parentView);
				if (dataMap!=null) datalist = DataUtils.toMapList(dataMap.get(itemList));
			}
		}
		try {
			Map<String,Object> itemData_dataMap = null;
			// When itemData parses to a map, its "itemList" entry replaces whatever itemList
			// produced. A parse failure toasts and aborts.
			if(itemData != null && itemData.length() > 0) {
				itemData_dataMap = DataUtils.jsonToMap(itemData);
			}
			if(itemData_dataMap!=null)
				datalist = DataUtils.toMapList(itemData_dataMap.get("itemList"));
		} catch (Throwable e) {
			e.printStackTrace();
			UserApp.showShortToast(context, UserApp.formatStringResource("ba_msg_error_msg", "错误：%s", e.getMessage()));
			return;
		}

		// No rows means no dialog, only the emptyHint text or a default toast.
		if (datalist==null || datalist.size()==0) {
			String tip = NetUtil.getUrlParam(cmdUrl, "emptyHint");
			UserApp.showShortToast(context, (tip==null || tip.length()==0)?UserApp.getStringResourceOrDefault("ba_appurl_no_item_found", "对不起，没有可选择的内容"):tip);
			return ;
		}
		// Defaults: the text field is TEXT. The value field is VALUE if the first row has that
		// key, otherwise the same field as the text.
		if (titleField==null || titleField.length()==0) titleField = "TEXT";
		if (valueField==null || valueField.length()==0) {
			if (datalist.get(0).containsKey("VALUE")) valueField = "VALUE";
			else valueField = titleField;
		}
		// The current item_value tag of parentView, after checkSpecValue expansion, preselects the
		// first row whose value equals it. Without a match the first row is preselected.
		String v0 = CtActEnvHelper.getTagItemValue(parentView, "item_value");
		v0 = CtActEnvHelper.checkSpecValue(curAct, v0, null, null);
		if (v0 == null) v0 = "";
		String vars0[] = new String[datalist.size()];
		String vars0V[] = new String[datalist.size()];
		boolean vars0C[] = new boolean[datalist.size()];
		int curSelected = -1; 
		for (int i=0;i<datalist.size();i++){
			Map<String,Object> row = datalist.get(i);
			String vc = DataUtils.toStr(row.get(titleField));
			// A missing text shows as, for example, "2:null". A missing value becomes the row
			// index as a string.
			if (vc==null) vc = Integer.toString(i)+":null";
			vars0[i] = vc;
			vars0V[i] = DataUtils.toStr(row.get(valueField));
			if (vars0V[i]==null) vars0V[i] = Integer.toString(i);
			// The check field is read as an int, and 1 means checked. It is copied to
			// "<field>_new", which the multi-choice listener updates, so the original field keeps
			// the starting state.
			if(checkField != null && checkField.length() > 0) {
				int value = DataUtils.toInt(row.get(checkField), 0);
				vars0C[i] = value == 1;
				row.put(checkField+"_new", value);
			}
			if (curSelected<0 && v0.equals(vars0V[i])) curSelected = i;
		}
		if (curSelected<0) curSelected = 0;
		Builder aldlg = UserApp.createAlertBuilder((Activity)context);
		if (title!=null && title.length()>0) aldlg.setTitle(title);
		if (msg!=null && msg.length()>0) aldlg.setMessage(msg);
		final List<Map<String, Object>> items = datalist;
		// Multi-choice mode: ticks update each row's "_new" field live. OK, labelled by okButton
		// or the default, returns the full list as "selectitem_itemlist_datalist". A cancel button
		// appears only when cancelButton is given.
		if(checkField != null && checkField.length() > 0) {
			
			DialogInterface.OnMultiChoiceClickListener clistener = new DialogInterface.OnMultiChoiceClickListener() {
				    public void onClick( DialogInterface dialog, int position, boolean isChecked) {
				    	Map<String,Object> row = items.get(position);
				    	row.put(checkField + "_new", isChecked?1:0);
				    }
				};
				DialogInterface.OnClickListener alistener = new DialogInterface.OnClickListener() {
				    public void onClick( DialogInterface dialog, int position) {
				    	returnURLResultData(curAct,parentView,cmdUrl, "selectitem_itemlist_datalist", items);
				    }				
				};
				aldlg.setMultiChoiceItems(vars0, vars0C, clistener);
				String okButton = NetUtil.getUrlParam(cmdUrl, "okButton");
				aldlg.setPositiveButton((okButton==null||okButton.length()==0)?UserApp.getStringResource("ba_btn_ok"):okButton, alistener);
				if (cancelButton!=null && cancelButton.length()>0){
					aldlg.setNegativeButton(cancelButton, null);
				}
		}else {
			// On a tap the dialog closes and the value is stored in parentView's item_value tag,
			// so the next opening preselects it. The value is then shown in the target view and
			// reported as the row (needResMap=1) or as the value alone.
			DialogInterface.OnClickListener alistener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int position) {
			    	UserApp.dismissDialog(dialog);
			         final String selvalue = vars0V[position];
			         final String selitem = vars0[position];
			         CtActEnvHelper.setTagItemValue(parentView, "item_value", selvalue);
			         View fieldV = null;
			         if (target!=null && target.length()>0) {
			        	 // target "city" tries the id "city" first and then "ct_field_city".
			        	 // Without a target, parentView itself is filled if it is a text-like
			        	 // view.
			        	 int vid = getAndroidResourceIdOfURL("res://id/"+target);
			        	 if (vid<=0) vid = getAndroidResourceIdOfURL("res://id/ct_field_"+target);
			        	 if (vid>0) fieldV = curAct.findViewById(vid);
			         }else if (parentView instanceof TextView || parentView instanceof EditText || parentView instanceof Button)
			        	 fieldV = parentView;
			         if (fieldV!=null) {
			        	 // setvalue "2" shows the text and keeps the value in the field's
			        	 // item_value tag, "1" shows the value, and anything else shows the text.
			        	 if(setValue != null && setValue.equals("2")) {
			        		 CtActEnvHelper.setCtViewValue(curAct, fieldV, null, selitem, null, null);
			        		 CtActEnvHelper.setTagItemValue(fieldV, "item_value", selvalue);
			        	 }else if(setValue != null && setValue.equals("1")) {
			        		 CtActEnvHelper.setCtViewValue(curAct, fieldV, null, selvalue, null, null);
			        	 }else {
			        		 CtActEnvHelper.setCtViewValue(curAct, fieldV, null, selitem, null, null);
			        	 }
			         }
			         Map<String,Object> curRow = items.get(position);
			         if("1".equals(needResMap)){
			        	 returnURLResultData(curAct,parentView,cmdUrl, "selectitem_itemlist_datarow", curRow);
			         }else{
			        	 returnURLResultData(curAct,parentView,cmdUrl, "selectitem_itemlist_datavalue", selvalue);
			         }
			    }
			};
			// hideRadioBox=1 gives a plain list with no radio buttons and no preselection.
			if("1".equals(NetUtil.getUrlParam(cmdUrl, "hideRadioBox")))
				aldlg.setItems(vars0, alistener);
			else
				aldlg.setSingleChoiceItems(vars0, curSelected, alistener);
			if (cancelButton!=null && cancelButton.length()>0){
				aldlg.setNegativeButton(cancelButton, null);
			}
		}
		UserApp.showDialog(aldlg.create());
	}

    /**
     * Delivers a result to the context's public onCtUrlResult(String, String, Object, View)
     * method, found by reflection including inherited methods. The result type is replaced by the
     * URL's urlResType, or else its reqId, when present. A context without that method is silently
     * skipped, and other reflection failures only toast. Unless data is a Throwable, the view
     * named by clickTargetView is then clicked.
     */
    public static void returnURLResultData(Context context, View parentView, String url, String resType,Object data){
    	String back_resType = NetUtil.getUrlParam(url,"urlResType");
    	if (back_resType==null || back_resType.length()==0) {
    		back_resType = NetUtil.getUrlParam(url,"reqId");
    	}
		if (back_resType!=null && back_resType.length()>0) resType = back_resType;
    	Method m;
		try {
			m = context.getClass().getMethod("onCtUrlResult", String.class, String.class, Object.class, View.class);
			if (m==null) return;
        	m.invoke(context, url, resType, data, parentView);
		} catch (NoSuchMethodException nsme){}catch (Exception e) {
			e.printStackTrace();
			UserApp.showShortToast(UserApp.formatStringResource("ba_appurl_url_callback_error", "返回URL结果给Activity出错：%s", e.getMessage()));
		}
    	if (data instanceof Throwable) return;
		String CT_clickTargetView = NetUtil.getUrlParam(url, "clickTargetView");
		if (CT_clickTargetView != null && CT_clickTargetView.length() > 0 && context instanceof Activity) {
			View cv = CtActEnvHelper.findActSubviewOfCtName((Activity)context, parentView, CT_clickTargetView);
			if (cv != null) {
				cv.performClick();
			}
		}		
    }

    private static void finishAct(Activity act)
    {
    	act.finish();
    }
    /**
     * OK saves target under CLICK_TARGET_URL and opens the location settings, and returnTo resumes
     * the target afterwards. Cancel dispatches target immediately, so the URL runs either way.
     */
    private static void showSettingDialogMessage(final String type,final String title, String msg, final String target, final Activity curAct)
	{
		Builder dlg = UserApp.createAlertBuilder(curAct);
		if (title != null && title.length() > 0) {
			dlg.setTitle(title);
		}
	    
		dlg.setMessage(msg);
		dlg.setPositiveButton(UserApp.getStringResource("ba_btn_ok"), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
	             UserApp.dismissDialog(dialog);
	             if("gps".equalsIgnoreCase(type)){
	            	 UserApp.getInstance().setCityInfo(AppUrlManager.CLICK_TARGET_URL, target);
	            	 showGpsOptions(curAct);
	             }
	        }
	    });
		dlg.setNegativeButton(UserApp.getStringResource("ba_btn_cancel"), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
	             UserApp.dismissDialog(dialog);
	             gotoURL(curAct, null, target);
	        }
	    });
		UserApp.showDialog(dlg.create());
	}
	/**
	 * Checks only the GPS provider; network-based location does not count.
	 */
	private static boolean isCheckGpsOpen(Activity act){
		LocationManager alm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			return true;
		}else{
			return false;
		}
	}
    /**
     * Request code 100 is the one returnTo waits for. A failure to open the settings is only
     * printed, so the saved target is not dispatched in that case.
     */
    private static void showGpsOptions(Activity act) {
    	try {
	    	Intent gpsOptionsIntent = new Intent(
	    	Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    	act.startActivityForResult(gpsOptionsIntent, 100);
    	}catch(Throwable e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Activities are expected to forward onActivityResult here. For code 100 it dispatches the
     * saved target whatever the resultCode and whether GPS is now on.
     */
    public static void returnTo(int requestCode, int resultCode, Intent  data, Activity  curAct)
    {
    	if (requestCode == 100) {
    		gotoURL(curAct, null,UserApp.getInstance().getCityInfo(CLICK_TARGET_URL) );
    	}
    }

	public static boolean isUrl(String url) {
		if (url==null || url.length()==0) return false;
		else if(url.startsWith("act://")) return true;
		for (AppUrlParserIntf parser:urlParsers) if(parser.isMyUrl(url))return true;
		return false;
	}
	public static int getHistoryTagId() {
		if (AppUrlManager.histTagId==-1) {
			AppUrlManager.histTagId = getAndroidResourceIdOfURL("res://id/history_tag");
		}
		return AppUrlManager.histTagId;
	}
	public static int getHistoryLayoutId() {
		if (AppUrlManager.histLayoutId==-1) {
			AppUrlManager.histLayoutId = getAndroidResourceIdOfURL("res://id/history_layout");
		}
		return AppUrlManager.histLayoutId;
	}
	public static int getHistoryContentId() {
		if (AppUrlManager.histContentId==-1) {
			AppUrlManager.histContentId = getAndroidResourceIdOfURL("res://id/history_content");
		}
		return AppUrlManager.histContentId;
	}
	/**
	 * Returns "" when the string resource does not exist. A null context falls back to the
	 * application instance.
	 */
	public static String getAndroidResourceString(Context context, String resName) {
		String ret = null;
		int resId = getAndroidResourceIdOfURL("res://string/"+resName);
		if (resId > 0) {
			if (context==null) context = UserApp.getInstance();
			ret = context.getResources().getString(resId);
		}
		return ret==null?"":ret;
	}
	public static int f_ba_ofused = 0; // 0-未知,-1-No,1-Yes
	/**
	 * The answer is cached in f_ba_ofused after the first call. If PluginScanner finds class
	 * com.lorrazo.ba.ct.NetUtil, the result is false. If it finds nothing, or findClasses throws,
	 * the result is true, and that true is cached as well.
	 */
	public static boolean isBaSignFused(Application app) {
		if (f_ba_ofused==1) return true;
		else if (f_ba_ofused==-1) return false;
		try {
			Iterator<?> it = PluginScanner.findClasses(app, "com.lorrazo.ba.ct.NetUtil", null).iterator();
			if (it.hasNext())	{
				f_ba_ofused = -1;
				return false;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		f_ba_ofused = 1; 
		return true;
	}
}
