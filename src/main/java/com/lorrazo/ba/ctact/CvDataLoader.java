package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

import java.util.Map;

/**
 * cv记录加载器：init(ctx, cvId)，loadData(itemId) 取 baServerUrl + "ct/cv.nx?isWM=1&cvId=..&itemId=.."
 * （附加extraParams）；缓存名"ctsys_cv"，分类getCvCacheType(cvId)。
 */
public class CvDataLoader extends CtUrlDataLoader {
    public int cvId;
    public int itemId;
    /** 服务器地址（以/结尾），未设置时用UserApp.getServerUrl() **/
    public String baServerUrl;

    public CvDataLoader() {
        cacheTableName = "ctsys_cv";
    }

    public void init(Context ctx) {
        super.init(ctx, cvId);
    }

    @Override
    public void init(Context ctx, int cvId) {
        super.init(ctx, cvId);
        this.cvId = cvId;
    }

    public void loadData(int itemId) {
        this.itemId = itemId;
        loadData();
    }

    @Override
    public String getDataUrl() {
        String base = baServerUrl != null && baServerUrl.length() > 0 ? baServerUrl : UserApp.getServerUrl();
        custDataUrl = base + "ct/cv.nx?isWM=1&cvId=" + cvId + "&itemId=" + itemId;
        return super.getDataUrl();
    }

    public String getCvCacheType(int cvId) {
        return "CV_" + cvId;
    }

    @Override
    protected String getCacheTag() {
        return getCvCacheType(cvId);
    }

    /** 删除该cv的全部缓存 **/
    public static void removeCacheOfCvId(int cvId) {
        UserApp.getInstance().getCacheDb().removeData("ctsys_cv", new CvDataLoader().getCvCacheType(cvId), null);
    }

    /** 数据操作URL：cv://?cvId=N&itemId=M[&extraParams=...][&needVerifyCode=1]，在后台执行该cv操作 **/
    public static class CvDataOperationUrlParser extends CtNetOperationUrlParser {
        @Override
        public boolean gotoUrl(Context context, String url) {
            if (!isMyUrl(url)) return false;
            runLoader(context, new CvDataLoader(), url);
            return true;
        }

        @Override
        public String getSampleUrl() {
            return getUrlProtocol() + "?cvId=1&itemId=1";
        }

        @Override
        public String getParserName() {
            return "CvDataOperationUrlParser";
        }

        @Override
        public String getDescribe() {
            return "执行cv数据操作";
        }

        @Override
        public String getUrlProtocol() {
            return "cv://";
        }
    }

    @Override
    public void initLoaderParams(Context ctx, Map<String, String> params) {
        super.initLoaderParams(ctx, params);
        if (params.get("cvId") != null) cvId = DataUtils.toInt(params.get("cvId"));
        if (params.get("itemId") != null) itemId = DataUtils.toInt(params.get("itemId"));
    }
}
