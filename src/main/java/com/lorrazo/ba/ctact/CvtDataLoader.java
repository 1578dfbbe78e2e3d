package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * cvt列表加载器：init(ctx, cvtId)，取 UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=.."（附加extraParams）；
 * 记录在应答的itemList中（有colNameList时为表格形式）。缓存名"ctsys_cvt"，分类"CVT_"+cvtId。
 */
public class CvtDataLoader extends CtUrlDataLoader {
    public int cvtId;

    public CvtDataLoader() {
        cacheTableName = "ctsys_cvt";
    }

    @Override
    public void init(Context ctx, int cvtId) {
        super.init(ctx, cvtId);
        this.cvtId = cvtId;
    }

    @Override
    public String getDataUrl() {
        custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=" + cvtId;
        return super.getDataUrl();
    }

    @Override
    protected String getCacheTag() {
        return "CVT_" + cvtId;
    }

    /** 当前加载的记录列表（无数据时为空列表） **/
    public List<Map<String, Object>> getCurrentDataList() {
        return DataUtils.getMapList(dataMap, null, "itemList", "colNameList");
    }

    /** 当前记录列表，值均转为字符串 **/
    public List<Map<String, String>> getCurrentDataListSS() {
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        for (Map<String, Object> m : getCurrentDataList()) {
            Map<String, String> r = new HashMap<String, String>();
            for (Map.Entry<String, Object> e : m.entrySet())
                r.put(e.getKey(), e.getValue() == null ? null : DataUtils.toStr(e.getValue()));
            ret.add(r);
        }
        return ret;
    }

    /** 删除该cvt的全部缓存 **/
    public static void removeCacheOfCvtId(int cvtId) {
        UserApp.getInstance().getCacheDb().removeData("ctsys_cvt", "CVT_" + cvtId, null);
    }

    /** 数据操作URL：cvt://?cvtId=N[&extraParams=...][&needVerifyCode=1]，在后台执行该cvt请求 **/
    public static class CvtDataOperationUrlParser extends CtNetOperationUrlParser {
        @Override
        public boolean gotoUrl(Context context, String url) {
            if (!isMyUrl(url)) return false;
            runLoader(context, new CvtDataLoader(), url);
            return true;
        }

        @Override
        public String getSampleUrl() {
            return getUrlProtocol() + "?cvtId=1";
        }

        @Override
        public String getParserName() {
            return "CvtDataOperationUrlParser";
        }

        @Override
        public String getDescribe() {
            return "执行cvt数据请求";
        }

        @Override
        public String getUrlProtocol() {
            return "cvt://";
        }
    }

    @Override
    public void initLoaderParams(Context ctx, Map<String, String> params) {
        super.initLoaderParams(ctx, params);
        if (params.get("cvtId") != null) cvtId = DataUtils.toInt(params.get("cvtId"));
    }
}
