/*
 * Loads the paged convenience-information list. makeDataUrl builds the business list request for
 * the current page and page size, and the list callback may then rewrite it. afterLoadData appends
 * each page to listData, clearing it on page 1, and decides from the page size whether more pages
 * remain.
 */
package com.lorrazo.sq_life.convenience;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.ListLoader;

import java.util.List;
import java.util.Map;

/*
 * 便民信息列表
 */
public class ConvenienceDataFragment extends ListLoader {

    public ConvenienceDataFragment() {
        super();
        cacheTableName = "sq_convenience_list";
    }

    @Override
    public void makeDataUrl() {
        String url = UserApp.getCurrentHostUrl()
                + "/wisq_apidata.nx?api_act=business/lists&page="
                + pageNum;
        // A limit is added only for a page size above 1; otherwise the URL carries none.
        if (pageSize > 1) {
            url += "&limit=" + pageSize;
        }
        url = CtActEnvHelper.checkSpecValueEx(theCtx, url, this, dataMap, true);
        if (listCallback != null) {
            url = listCallback.transformDataUrl(this, url);
        }
        custDataUrl = url;
    }

    @Override
    protected void afterLoadData() {
        items.clear();
        if (pageNum == 1) {
            listData.clear();
        }
        if (dataMap != null && dataMap.get("itemList") != null && dataMap.get("itemList") instanceof List) {
            List<Map<String, Object>> list = DataUtils.getMapList(dataMap, dataKey, "itemList", "colNameList");
            for (Map<String, Object> item : list) {
                // A missing telephone becomes an empty string, so every loaded item carries a
                // telephone key with a string value.
                if (item.get("telephone") == null) {
                    item.put("telephone", "");
                }
            }
            items.addAll(list);
            listData.addAll(list);
        }
        // A full page means more may follow. With pageSize 20, a page of 20 items sets hasMore
        // true and a page of 19 sets it false. A non-positive pageSize is treated as 10.
        int min_rows = pageSize;
        if (min_rows <= 0)
            min_rows = 10;
        if (items.size() < min_rows)
            hasMore = false;
        else
            this.hasMore = true;
    }
}
