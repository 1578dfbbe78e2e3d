/*
 * Loads the committee list as one unpaged page. The request URL is built from the configured
 * dataUrl, and each load's itemList replaces the items. hasMore is set false at construction and
 * again after every load, so no further page is requested.
 */
package com.lorrazo.sq_life.committee;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.ListLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 委员会列表数据
 */
public class CommitteeListFragment extends ListLoader {

    public CommitteeListFragment() {
        super();
        cacheTableName = "sq_list";
        hasMore = false;
    }

    @Override
    public void makeDataUrl() {
        String url = UserApp.getCurrentHostUrl() + dataUrl;
        url = CtActEnvHelper.checkSpecValueEx(theCtx, url, this, dataMap, true);
        if (listCallback != null) {
            url = listCallback.transformDataUrl(this, url);
        }
        this.custDataUrl = url;
    }

    @Override
    protected void afterLoadData() {
        List<Map<String, Object>> filter;
        // A missing or non-list itemList gives an empty list, which clears items and, on page 1,
        // also clears listData.
        if (dataMap.get("itemList") != null && dataMap.get("itemList") instanceof List) {
            filter = DataUtils.toMapList(dataMap.get("itemList"));
        } else {
            filter = new ArrayList<>();
        }
        items.clear();
        items.addAll(filter);
        if (pageNum == 1) {
            listData.clear();
        }
        listData.addAll(filter);
        this.hasMore = false;
    }
}
