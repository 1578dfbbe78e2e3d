// Stand-in for SmartRefreshLayout 1.0.x's RefreshLayout interface (the library is not served).
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Declares only some of the library interface's methods; unlike the library, none here sets a
 * header or footer.
 */
public interface RefreshLayout {
    RefreshLayout setOnRefreshListener(OnRefreshListener listener);
    RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener);
    RefreshLayout setEnableLoadmore(boolean enable);
    RefreshLayout setPrimaryColorsId(int... colorIds);
    RefreshLayout finishRefresh();
    RefreshLayout finishRefresh(boolean success);
    RefreshLayout finishLoadmore();
    RefreshLayout finishLoadmore(boolean success);
    RefreshLayout setLoadmoreFinished(boolean finished);
    boolean isRefreshing();
    boolean isLoading();
    boolean isLoadmoreFinished();
    boolean autoRefresh();
    boolean autoLoadmore();
}
