/*
 * Shows a pull-to-refresh list of convenience entries, filtered by category and by the device's
 * position. Every loader URL passes through the list callback to buildUrl. For the property
 * category, buildUrl replaces the URL with a community business request; for any other category,
 * it appends the query and coordinates. The coordinates start at 0, and a reload or refresh while
 * either is below 1 runs locate instead. A good fix stores the coordinates and then reloads, so
 * the first real load waits for a location. Pull-to-load starts disabled and is switched on after
 * each load unless the tag sets it to "0".
 */
package com.lorrazo.sq_life.convenience;

import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.util.OrgStore;

/**
 * 便民电话列表
 */
public class SqConvenienceListFragment extends PullListFragment {

    /**
     * Set only by locate's callback; a value below 1 counts as no position yet.
     */
    public double latitude;
    public double longitude;
    /**
     * Used until setCategory is called; the activity replaces it with its first category name.
     */
    private String category = "医疗";

    /**
     * The untrimmed name is kept for buildUrl, which trims it each time, while the header adapter
     * receives the trimmed name. This does not reload; callers reload afterwards.
     */
    public void setCategory(String category) {
        this.category = category;
        ((ConvenienceListAdapter) headerAdapter).setCategory(category.trim());
    }

    @Override
    protected void initLoaderAndAdapter() {
        // The loader is stored in listLoader, and buildUrl reads pageNum and pageSize from it.
        listLoader = new ConvenienceDataFragment();
        headerAdapter = new ConvenienceListAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        locate(); // first locate
    }

    @Override
    public void setupList() {
        // transformDataUrl sends every URL the loader builds through buildUrl, and getItemView
        // returns each row unchanged.
        listCallback = new PullListFragment.ListCallback() {
            @Override
            public String transformDataUrl(ListLoader frag, String curUrl) {
                return buildUrl(curUrl);
            }

            @Override
            public View getItemView(CtListAdapter lst, int pos, View v) {
                return v;
            }
        };
        super.setupList();
    }

    private String buildUrl(String curUrl) {
        String url = curUrl;
        // The property category ignores curUrl and builds a getBusinessList request with type=5
        // for the current community, page and limit. Every other category keeps the loader's URL
        // and only gets the extra parameters. For example, " 物业 " trims to a match, and with page
        // 2 and pageSize 10 the URL continues "&page=2&limit=10&query=…".
        if (category.trim().equals("物业")) {
            url = UserApp.getCurrentHostUrl() + "/wisq_apidata.nx?api_act=business/getBusinessList&type=5&communityid="
                    + OrgStore.getCurSqId() + "&page=" + listLoader.pageNum;
            if (listLoader.pageSize > 1) {
                url += "&limit=" + listLoader.pageSize;
            }
            // query and location params
            url += "&query=" + NetUtil.urlEncode(category.trim());
            // The coordinates are appended as Java's default double text, so a value like 116.4
            // appears as "116.4".
            url += "&lng=" + longitude;
            url += "&lat=" + latitude;
        } else {
            // query and location params
            url += "&query=" + NetUtil.urlEncode(category.trim());
            url += "&lng=" + longitude;
            url += "&lat=" + latitude;
        }
        return url;
    }

    @Override
    protected void onListLoaded() {
        super.onListLoaded();
        String tag = getTag();
        String s = CtActEnvHelper.getTagStringValue(tag, "EnablePullRefresh");
        // pull load
        s = CtActEnvHelper.getTagStringValue(tag, "EnablePullLoad");
        // Only an explicit "0" keeps pull-to-load off. A missing value or any other value turns it
        // on after each load.
        if (s != null && "0".equals(s)) {
            refreshLayout.setPullLoadEnable(false);
        } else {
            refreshLayout.setPullLoadEnable(true);
        }
    }

    @Override
    public void reloadData(boolean showProgress) {
        // Without a fix, locate runs instead, and its success calls reloadData(true), so the
        // showProgress value passed here is dropped in that case.
        if (longitude < 1 || latitude < 1) {
            locate();
        } else {
            super.reloadData(showProgress);
        }
    }

    @Override
    protected void setupListListener() {
        XListView.IXListViewListener l = new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                if (longitude < 1 || latitude < 1) {
                    locate();
                } else {
                    reloadData(true);
                }
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        };
        refreshLayout.setXListViewListener(l);
        // Starts disabled; onListLoaded decides whether to enable it after the first load.
        refreshLayout.setPullLoadEnable(false);
    }

    public void locate() {
        LocationHelper lh = UserApp.getInstance().createHelper();
        lh.addrMode = 1;
        lh.coordType = 3;
        LocationHelper.LocationListener locListener = new LocationHelper.LocationListener() {
            @Override
            public void onLocated(double longitude, double latitude, String address, String baiduLocAddr) {
                // Fixes below 1 are ignored and the stored values are left as they were. Storing
                // them and calling reloadData would only start locate again.
                if (longitude < 1 || latitude < 1) {
                    return;
                }
                SqConvenienceListFragment.this.longitude = longitude;
                SqConvenienceListFragment.this.latitude = latitude;
                reloadData(true);
            }

            @Override
            public void onError(String errInfo) {
                // On error and on cancel no reload follows, so the refresh indicator is stopped
                // here and the user is told why.
                refreshLayout.setRefreshing(false);
                UserApp.showDialogMessage(SqConvenienceListFragment.this.getActivity(), "定位出错", errInfo);
            }

            @Override
            public void onCancel() {
                refreshLayout.setRefreshing(false);
                UserApp.showShortToast("定位操作取消");
            }
        };
        lh.startLocating(getActivity(), locListener, true);
    }
}
