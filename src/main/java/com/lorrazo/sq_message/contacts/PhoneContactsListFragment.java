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
        // When a first-page load changed the data, an app-wide refresh is scheduled 2000 ms later.
        if (dataLoader.curPage == 1 && dataLoader.isDataChanged()) {
            UserApp.getInstance().delayRefresh(2000L);
        }
        // 如果是下拉刷新，则重新装载数据
        if (dataLoader.curPage == 1) {
            // An indexable list gets its items grouped through its indexer, using indexField and
            // sortField.
            if (listView instanceof IndexableXListView) {
                listAdapter.setIndexedItemList(((IndexableXListView) listView).getIndexer(), dataLoader.getItemList(),
                        indexField, sortField);
            } else
                listAdapter.setItemList(dataLoader.getItemList(), false);

            // 判断列表数据是否为空
            if (dataLoader.getItemList().size() == 0) {
                listView.setFooterState(emptyState);
            } else if (!dataLoader.hasMore()) {
                listView.setFooterState(noMoreState);
            } else {
                listView.setFooterState(moreState);
            }
        } else {// 如果是上拉加载数据，则直接加到原数据后面
            listAdapter.setItemList(dataLoader.getItemList(), true);
        }

        // A tag value of "0" for "EnablePullRefresh" turns pull refresh off whatever the loader
        // says; otherwise the loader's canRefresh decides. "EnablePullLoad" = "0" only turns
        // loading off, and any other value leaves it unchanged.
        String sTag = getTag();
        String sv = CtActEnvHelper.getTagStringValue(sTag, "EnablePullRefresh");
        if (sv != null && "0".equals(sv)) {
            listView.setPullRefreshEnable(false);
        } else {
            listView.setPullRefreshEnable(dataLoader.canRefresh());
        }
        sv = CtActEnvHelper.getTagStringValue(sTag, "EnablePullLoad");
        if (sv != null && "0".equals(sv)) {
            listView.setPullLoadEnable(false);
        }
        listView.setLoadDone(true);
    }

}
