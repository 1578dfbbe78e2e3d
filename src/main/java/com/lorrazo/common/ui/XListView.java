/*
 * Adds pull-to-refresh and load-more to ListView through two TextView rows and the flags
 * refreshing, loading, noMoreData and the two enable switches. onTouchEvent resizes the header
 * during a drag at the top and, on release past refreshHeight, enters refreshing and calls
 * onRefresh; the caller ends it with stopRefresh. Load-more starts from a footer tap or from
 * scrolling to rest at the end, and ends with stopLoadMore or setNoMoreData(true).
 */
package com.lorrazo.common.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-down refresh (a text header that grows as the list is pulled down at its top)
 * and load-more (a text footer; scrolling to it or clicking it asks for more).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener listener;
    private OnScrollListener scrollListener;
    private final TextView headerText, footerText;
    private final int refreshHeight;
    private boolean pullRefreshEnable = true, pullLoadEnable = false, noMoreData = false;
    private boolean refreshing = false, loading = false;
    private String noMoreDataHint = "没有更多了", emptyText;
    private float lastY = -1;
    /**
     * This is the caller's adapter; ListView wraps it together with the header and footer, so its
     * count holds data rows only.
     */
    private ListAdapter dataAdapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateFooter();
        }
    };

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 60 dp: at density 2 this is 120 px, and the footer's minimum is two thirds of it, 80 px.
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerText = newText(context);
        LinearLayout header = new LinearLayout(context);
        // The header text starts at height 0, so it stays invisible until pulled; setHeaderHeight
        // changes only this height.
        header.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Header and footer are added as non-selectable rows, in the constructor, before any
        // adapter is set.
        addHeaderView(header, null, false);
        footerText = newText(context);
        footerText.setMinHeight(refreshHeight * 2 / 3);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        // The list listens to its own scrolling through super, because the overridden
        // setOnScrollListener only stores the caller's listener, which then gets each event
        // forwarded.
        super.setOnScrollListener(this);
        updateFooter();
    }

    private static TextView newText(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) setHeaderHeight(0);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) loading = false;
        updateFooter();
    }

    public void setNoMoreData(boolean noMore) {
        noMoreData = noMore;
        if (noMore) loading = false;
        updateFooter();
    }

    public void setNoMoreDataHint(String hint) {
        noMoreDataHint = hint;
        updateFooter();
    }

    /** Text shown in the footer while the list has no rows. */
    public void setEmptyText(String text) {
        emptyText = text;
        updateFooter();
    }

    /** Shows (true) or ends (false) the refreshing state, without asking the listener. */
    public void setRefreshing(boolean on) {
        if (on) {
            refreshing = true;
            headerText.setText("正在刷新...");
            setHeaderHeight(refreshHeight);
        } else {
            stopRefresh();
        }
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
        updateFooter();
    }

    public void stopLoadMore() {
        loading = false;
        updateFooter();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (dataAdapter != null) dataAdapter.unregisterDataSetObserver(observer);
        dataAdapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        super.setAdapter(adapter);
        updateFooter();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    private int dataCount() {
        return dataAdapter == null ? 0 : dataAdapter.getCount();
    }

    private void updateFooter() {
        String text;
        // Order decides the text: with no data rows, an empty text set and nothing in progress,
        // emptyText wins even over noMoreData; otherwise loading, then no-more, then the load-more
        // hint; with none of these the footer is hidden.
        if (dataCount() == 0 && emptyText != null && !loading && !refreshing) text = emptyText;
        else if (loading) text = "正在加载...";
        else if (noMoreData) text = noMoreDataHint;
        else if (pullLoadEnable) text = "加载更多";
        else text = null;
        int visibility = text == null ? GONE : VISIBLE;
        // Visibility and text are set only when they change, since every data change calls this
        // method.
        if (footerText.getVisibility() != visibility) footerText.setVisibility(visibility);
        if (text != null && !text.contentEquals(footerText.getText())) footerText.setText(text);
    }

    private void startLoadMore() {
        // Ignored while disabled, exhausted, already loading or refreshing, or with no listener;
        // the flag and footer change before onLoadMore, so a stopLoadMore called synchronously
        // inside it still ends in the right state.
        if (!pullLoadEnable || noMoreData || loading || refreshing || listener == null) return;
        loading = true;
        updateFooter();
        listener.onLoadMore();
    }

    private void setHeaderHeight(int h) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerText.getLayoutParams();
        // Negative heights from an upward drag are clamped to 0.
        lp.height = Math.max(h, 0);
        headerText.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int h = headerText.getLayoutParams().height;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Without a DOWN baseline, the first MOVE only sets lastY and gives dy = 0.
                if (lastY < 0) lastY = ev.getRawY();
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header follows half the finger's travel, so a 100 px pull adds 50 px; while
                // shown it also shrinks on an upward drag.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (h > 0 || dy > 0)) {
                    setHeaderHeight(h + (int) (dy / 2));
                    headerText.setText(h + dy / 2 > refreshHeight ? "松开刷新" : "下拉刷新");
                    setSelection(0);
                    return true;
                }
                break;
            // Any other action, such as UP or CANCEL, ends the drag: a header taller than
            // refreshHeight starts a refresh when a listener is set, and otherwise collapses.
            default:
                lastY = -1;
                if (!refreshing && h > 0) {
                    if (h > refreshHeight && listener != null) {
                        setRefreshing(true);
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer, so reaching position getCount() - 1 means the
        // footer is visible; only lists with data rows trigger load-more this way.
        if (scrollState == SCROLL_STATE_IDLE && dataCount() > 0 && getLastVisiblePosition() >= getCount() - 1) startLoadMore();
        if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
