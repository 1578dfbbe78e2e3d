/*
 * Shows a pull-to-refresh list of the shop's events. A custom loader copies each page of records
 * out of the loaded response into the accumulated list data and works out whether more pages
 * remain. After a load completes, the creator id from the same response is passed to the adapter.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessEventListFragment extends PullListFragment {
    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader()
        {
            @Override
            protected void afterLoadData() {
                // Only the current page's records are in items, while listData keeps every page
                // loaded so far.
                List<Map<String, Object>> items = DataUtils.getMapList(dataMap, dataKey, "活动信息", "活动信息");
                this.items.clear();
                this.items.addAll(items);

                // Page 1 is a fresh load, so earlier pages are dropped before appending; later
                // pages are appended.
                if(pageNum == 1){
                    listData.clear();
                }
                listData.addAll(items);

                // A positive pageSize in the response replaces the loader's value; a zero or
                // missing value keeps the current one.
                int size = DataUtils.toInt(dataMap.get("pageSize"));
                if (size > 0) {
                    pageSize = size;
                }
                // A short page ends paging. For example, with pageSize 10, a page of 7 items sets
                // hasMore to false. A pageSize that is still 0 also stops further loads.
                if(pageSize == 0 || items.size() < pageSize){
                    hasMore = false;
                }
            }
        };

        headerAdapter = new BusinessEventAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void refreshList() {
        super.refreshList();
    }

    @Override
    protected void onListLoaded() {
        // The creator id is handed to the adapter before super.onListLoaded(), so the adapter
        // already has it when the base class continues.
        Map<String, Object> shopInfo = listLoader.dataMap;
        // With no response map kept, the adapter keeps whatever creator id it already had.
        if(shopInfo != null){
            int creatorId = DataUtils.toInt(shopInfo.get("创建人编号"));
            ((BusinessEventAdapter)headerAdapter).setCreatorId(creatorId);
        }
        super.onListLoaded();
    }
}
