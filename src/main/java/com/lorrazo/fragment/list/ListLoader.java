package com.lorrazo.fragment.list;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Paged list loader. dataUrl is a server path ("/ct/cvt.nx?...") fetched one page at a time;
 * items holds the latest page and listData every page since the first.
 */
public class ListLoader extends CtUrlDataLoader {

    public String dataUrl;
    /** Key of the map in dataMap that holds the list ("" or null: dataMap itself). */
    public String dataKey;
    public int pageNum = 1;
    public int pageSize = 20;
    public String sortBy;
    /** Query text added to each page's URL ("type=1"). */
    public String urlParams;
    public boolean hasMore = true;
    public List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    public PullListFragment.ListCallback listCallback;
    private boolean dataChanged = false;

    /** Loads the first page (again) when fromStart, else the current page. */
    public void load(boolean fromStart) {
        if (fromStart) {
            pageNum = 1;
            hasMore = true;
        }
        refreshData();
    }

    /** Loads the next page; false when there is none. */
    public boolean loadMore() {
        if (!hasMore) return false;
        pageNum++;
        refreshData();
        return true;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /** Whether pull-down may reload the list. */
    public boolean canRefresh() {
        return true;
    }

    /** Whether the latest first page differs from the one shown before it. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    /** The latest page. */
    public List<Map<String, Object>> getItems() {
        return items;
    }

    /** Every page loaded since the first. */
    public List<Map<String, Object>> getDataList() {
        return listData;
    }

    @Override
    public String getDataUrl() {
        makeDataUrl();
        return super.getDataUrl();
    }

    /** Sets custDataUrl for the current page. */
    public void makeDataUrl() {
        if (dataUrl == null || dataUrl.length() == 0) return;
        String url = dataUrl.startsWith("http") ? dataUrl : UserApp.getCurrentHostUrl() + dataUrl;
        if (url.indexOf('?') < 0) url += "?";
        if (urlParams != null && urlParams.length() > 0)
            url += (urlParams.startsWith("&") ? "" : "&") + urlParams;
        url += "&pageNo=" + pageNum;
        if (pageSize > 1)
            url += "&pageSize=" + pageSize;
        if (sortBy != null && sortBy.length() > 0)
            url += "&sortBy=" + NetUtil.urlEncode(sortBy);
        url = CtActEnvHelper.checkSpecValueEx(theCtx, url, this, dataMap, true);
        if (listCallback != null)
            url = listCallback.transformDataUrl(this, url);
        custDataUrl = url;
    }

    /** Takes the page's rows on the thread that reports the result, not the fetching one: the adapters show items and listData. */
    @Override
    public void doCtResultProcess(Object result) {
        if (!queryCanceled && !(result instanceof Throwable) && !UserApp.isCancelError(result))
            afterLoadData();
        else if (result instanceof Throwable && !UserApp.isCancelError(result) && pageNum > 1)
            pageNum--;
        super.doCtResultProcess(result);
    }

    /** Takes the page's rows out of dataMap into items and listData and updates hasMore. */
    protected void afterLoadData() {
        List<Map<String, Object>> page = DataUtils.getMapList(dataMap, dataKey, "itemList",
                dataMap != null && dataMap.get("colNameList") != null ? "colNameList" : "");
        items.clear();
        items.addAll(page);
        if (pageNum == 1) {
            dataChanged = !page.equals(listData.subList(0, pageSize > 0 ? Math.min(pageSize, listData.size()) : listData.size()));
            listData.clear();
        }
        listData.addAll(page);
        int ps = dataMap == null ? 0 : DataUtils.toInt(dataMap.get("pageSize"));
        if (ps > 0)
            pageSize = ps;
        if (pageSize == 0 || page.size() < pageSize)
            hasMore = false;
    }
}
