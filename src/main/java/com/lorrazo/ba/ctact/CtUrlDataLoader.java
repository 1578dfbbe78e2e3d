package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 按URL（custDataUrl，可含${...}，extraParams附加在后）从服务器取JSON。needVerifyCode时附加
 * &tk=毫秒&verifyCode=签名；postParams非null时用POST提交；cacheExpireTm>0时使用缓存
 * （缓存名cacheTableName），refreshData()不读缓存。
 */
public class CtUrlDataLoader extends CtDataLoader {
    public String custDataUrl;
    public String extraParams = "";
    public Map<String, Object> postParams;
    public boolean needVerifyCode = false;
    /** 缓存有效时长（毫秒），0为不用缓存 **/
    public long cacheExpireTm = 0;
    public String cacheTableName = "url_json_data";
    /** true时本次加载不读缓存 **/
    protected boolean refreshing = false;
    protected CtDataEvt urlDataEvt;

    /** 从URL参数设置加载器（url、extraParams、needVerifyCode、cacheExpireTm、showProgress、loadingMessage） **/
    public void initLoaderParams(Context ctx, Map<String, String> params) {
        if (ctx != null) theCtx = ctx;
        // Only keys present in params override the fields. For the flag keys "1" means true and
        // any other value false, so showProgress=0 hides the dialog.
        if (params.get("url") != null) custDataUrl = params.get("url");
        if (params.get("extraParams") != null) extraParams = params.get("extraParams");
        if (params.get("needVerifyCode") != null) needVerifyCode = "1".equals(params.get("needVerifyCode"));
        if (params.get("cacheExpireTm") != null) cacheExpireTm = DataUtils.toLong(params.get("cacheExpireTm"));
        if (params.get("showProgress") != null) showProgress = "1".equals(params.get("showProgress"));
        if (params.get("loadingMessage") != null) loadingMessage = params.get("loadingMessage");
    }

    public void setCtDataEvt(final CtDataEvt evt) {
        urlDataEvt = evt;
        // Replaces any earlier OnCtDataEvent, since the base holds one listener. Cancels are not
        // forwarded, and evt must be non-null.
        setCtDataEvt(new OnCtDataEvent() {
            public void afterFetchData() {
            }

            public void onDataCanceled() {
            }

            public void onDataError(String msg) {
                evt.onDataLoadError(custDataUrl, msg, CtUrlDataLoader.this);
            }

            public void onDataLoaded(CtDataLoader loader) {
                // The second argument carries resultCode, not the reply body.
                evt.onDataLoaded(custDataUrl, resultCode, CtUrlDataLoader.this);
                evt.onDataLoadEnd(dataMap, CtUrlDataLoader.this);
            }
        });
    }

    @Override
    public void loadData() {
        // refreshing selects which mode value doGetCtNetJsonData passes to NetUtil; loadData
        // allows the cache, and refreshData does not.
        refreshing = false;
        startLoading();
    }

    /** 不读缓存，重新从服务器加载 **/
    public void refreshData() {
        refreshing = true;
        startLoading();
    }

    protected void startLoading() {
        // Fires on the caller's thread before any fetching, in both async and sync modes.
        if (urlDataEvt != null) urlDataEvt.onDataLoadBegin(custDataUrl, this);
        super.loadData();
    }

    /** 实际请求的URL：${...}已替换，附加extraParams，需要时带签名；无URL时为null **/
    public String getDataUrl() {
        String url = custDataUrl;
        // No URL makes doGetCtNetJsonData return null, which the base treats as success with
        // resultCode "0".
        if (url == null || url.length() == 0) return null;
        if (extraParams != null && extraParams.length() > 0) {
            if (url.indexOf('?') < 0) url += "?";
            // Example: "ct/a.nx" with "x=1" gives "ct/a.nx?&x=1", while "a?b=2" with "&x=1" gives
            // "a?b=2&x=1".
            url += (extraParams.startsWith("&") ? "" : "&") + extraParams;
        }
        // Placeholders are filled after extraParams is appended, so extraParams may also hold
        // ${...}.
        url = NetUtil.resolveUrl(CtActEnvHelper.checkSpecValueEx(theCtx, url, this, null, true), theCtx);
        if (needVerifyCode) {
            // Each call adds a fresh tk, so two calls give different URLs. The signature covers
            // the URL with tk, and verifyCode is appended last, outside the signed text.
            url += (url.indexOf('?') < 0 ? "?" : "&") + "tk=" + Long.toString(System.currentTimeMillis());
            url += "&verifyCode=" + NetUtil.signUrl(url);
        }
        return url;
    }

    /** 缓存的分类（tag），子类按cv/cvt区分 **/
    protected String getCacheTag() {
        return null;
    }

    @Override
    public JSONObject doGetCtNetJsonData() {
        String url = getDataUrl();
        if (url == null) return null;
        // Recorded before the request so cancelDataLoading can kill this connection.
        queryingUrl = url;
        return NetUtil.requestJsonWithRelogin(cacheTableName, getCacheTag(), url, postParams, UserApp.getInstance(),
                cacheExpireTm, refreshing ? 3 : 0);
    }

    /** 只从缓存中加载（同步，不通知事件）；缓存有效时解析到dataMap并返回true **/
    public boolean tryLoadFromCache() {
        // With caching off, this returns at once without touching the network layer.
        if (cacheExpireTm <= 0) return false;
        try {
            String url = getDataUrl();
            if (url == null) return false;
            // Runs synchronously with no events. A null reply counts as a miss, and a hit also
            // sets resultCode through parseJsonData.
            JSONObject jo = NetUtil.requestJsonCore(cacheTableName, getCacheTag(), url, postParams, UserApp.getInstance(), cacheExpireTm, 1);
            if (jo == null) return false;
            parseJsonData(jo);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 网络操作URL：ctnet://?url=服务器URL[&needVerifyCode=1][&extraParams=...][&showProgress=0]
     * [&loadingMessage=...]，在后台执行该服务器操作，出错时提示。
     */
    public static class CtNetOperationUrlParser implements AppUrlParserIntf {
        public boolean isMyUrl(String url) {
            // The match is case-sensitive and made after trimming surrounding whitespace.
            return url != null && url.trim().startsWith(getUrlProtocol());
        }

        public boolean gotoUrl(Context context, String url) {
            if (!isMyUrl(url)) return false;
            // Returns true once the protocol matches; the load continues in the background.
            runLoader(context, new CtUrlDataLoader(), url);
            return true;
        }

        public String getSampleUrl() {
            return getUrlProtocol() + "?url=ct/utf8cv.nx%3FdataType%3Djson%26cvId%3D1%26itemId%3D1&needVerifyCode=1";
        }

        public String getParserName() {
            return "CtNetOperationUrlParser";
        }

        public String getDescribe() {
            return "执行服务器数据操作";
        }

        public String getUrlProtocol() {
            return "ctnet://";
        }
    }

    /** 按URL参数设置并运行加载器：出错提示错误信息 **/
    static void runLoader(final Context context, CtUrlDataLoader loader, String url) {
        Map<String, String> params = new HashMap<String, String>();
        // The query parameters are converted to strings for initLoaderParams.
        for (Map.Entry<String, Object> e : NetUtil.parseUrlParams(url.trim()).entrySet())
            params.put(e.getKey(), DataUtils.toStr(e.getValue()));
        // init sets theCtx, with a fallback to the application, before initLoaderParams overrides
        // it with a non-null context.
        loader.init(context, 1);
        loader.initLoaderParams(context, params);
        // This is the base OnCtDataEvent overload, so urlDataEvt stays null and no begin event is
        // raised.
        loader.setCtDataEvt(new OnCtDataEvent() {
            public void afterFetchData() {
            }

            public void onDataCanceled() {
            }

            // Errors become a toast; success and cancel stay silent.
            public void onDataError(String msg) {
                UserApp.showShortToast(context, msg);
            }

            public void onDataLoaded(CtDataLoader l) {
            }
        });
        loader.loadData();
    }
}
