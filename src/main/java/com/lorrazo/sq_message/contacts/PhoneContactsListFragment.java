/*
 * Pages the phone contacts list: initDataAndAdapter supplies the model and adapter, and
 * afterLoadData runs after each page arrives. Page 1 replaces the list, indexed when the list view
 * is an IndexableXListView, and sets the footer to the empty, no-more or more state. Later pages
 * are appended to the existing items. Pull refresh and pull load follow the fragment tag, where a
 * value of "0" turns them off.
 */
package com.lorrazo.sq_message.contacts;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.ui.indexlv.IndexableXListView;
import com.lorrazo.fragment.pglist.CtPgListFragment;

/**
 * 手机通讯录（联系人）列表,带上拉刷新/下拉翻页功能
 */
public class PhoneContactsListFragment extends CtPgListFragment {

    @Override
    protected final void initDataAndAdapter() {
        dataLoader = new PhoneContactsModel();
        listAdapter = new PhoneContactsAdapter();
    }

    @Override
    protected final void afterLoadData() {
        // When a first-page load changed the data, the app checks for data changes again after 2000 ms.
        if (dataLoader.pageNum == 1 && dataLoader.isDataChanged()) {
            UserApp.getInstance().setCheckDelay(2000L);
        }
        // 如果是下拉刷新，则重新装载数据
        if (dataLoader.pageNum == 1) {
            if (listView instanceof IndexableXListView) {
                listAdapter.setIndexedItemList(((IndexableXListView) listView).getIndexer(), dataLoader.getItems(),
                        indexField, sortField);
            } else
                listAdapter.setItemList(dataLoader.getItems(), false);

            // 判断列表数据是否为空
            if (dataLoader.getItems().size() == 0) {
                listView.setNoMoreData(emptyState);
            } else if (!dataLoader.hasMore()) {
                listView.setNoMoreData(noMoreState);
            } else {
                listView.setNoMoreData(moreState);
            }
        } else {// 如果是上拉加载数据，则直接加到原数据后面
            listAdapter.setItemList(dataLoader.getItems(), true);
        }

        String sTag = getTag();
        String sv = CtActEnvHelper.getTagStringValue(sTag, "EnablePullRefresh");
        if (sv != null && "0".equals(sv)) {
            listView.setPullRefreshEnable(false);
        } else {
            listView.setPullRefreshEnable(dataLoader.canRefresh());
        }
        // Pull load is only ever turned off here; otherwise its current setting is kept. Pull
        // refresh, by contrast, follows canRefresh whenever its tag value is not "0".
        sv = CtActEnvHelper.getTagStringValue(sTag, "EnablePullLoad");
        if (sv != null && "0".equals(sv)) {
            listView.setPullLoadEnable(false);
        }
        listView.stopLoadMore();
    }

}
