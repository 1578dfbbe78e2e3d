/*
 * Loads the paged event list, cached under lr_plaza_list. After each load it replaces items with
 * the page's itemList_WmList maps, appends them to listData (cleared on page 1), and stops paging
 * on a short page.
 */
package com.lorrazo.sq_events;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.fragment.list.ListLoader;

import java.util.List;
import java.util.Map;

public class EventsPageFragment extends ListLoader {

    public EventsPageFragment() {
        cacheTableName = "lr_plaza_list";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void afterLoadData() {
        List<Map<String, Object>> newItems = DataUtils.getMapList(dataMap, dataKey, "itemList_WmList", "");
        items.clear();
        items.addAll(newItems);
        if (pageNum == 1)
            listData.clear();
        listData.addAll(newItems);
        int pgSz = pageSize;
        // A pageSize of zero or less counts as 25. For example, 12 items against 25 sets hasMore
        // to false.
        if (pgSz <= 0)
            pgSz = 25;
        if (newItems.size() < pgSz)
            hasMore = false;
    }
}
