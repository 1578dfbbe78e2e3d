/*
 * Pull list whose loader replaces the default page handling. Each load takes the item list from
 * dataMap and resets items to that page. It appends the page to listData, clearing it first on
 * page 1, and adopts the server's pageSize when it is positive.
 */
package com.lorrazo.sq_life.mailbox;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.fragment.list.PullListFragment;

import java.util.List;
import java.util.Map;

public class SqGjAssignListFragment extends PullListFragment {

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader() {

            @Override
            protected void afterLoadData() {
                List<Map<String, Object>> items = DataUtils.getMapList(dataMap, dataKey, "", "");
                this.items.clear();
                this.items.addAll(items);
                if (pageNum == 1) this.listData.clear();
                this.listData.addAll(items);
                int sz = DataUtils.toInt(dataMap.get("pageSize"));
                if (sz > 0) pageSize = sz;
                // A page shorter than pageSize ends paging, for example 7 items with pageSize 10;
                // a pageSize still at 0 also stops it.
                if (pageSize == 0 || items.size() < pageSize) hasMore = false;
            }
        };
        headerAdapter = new CtListAdapter();
    }
}
