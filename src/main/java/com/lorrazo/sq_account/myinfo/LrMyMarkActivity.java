/*
 * Shows a pull-to-refresh list of entries fetched from a server URL. onCreate wires the list, its
 * refresh listener and an adapter bound to dataList, then calls loadData, whose results go to a
 * MarkDataEvent tied to this activity.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.account.R;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.ui.XListView;

import java.util.ArrayList;
import java.util.Map;

public class LrMyMarkActivity extends Activity {
    XListView listView;
    MarkAdapter adapter;
    /**
     * Shared by reference with the adapter, so filling this list and notifying the adapter changes
     * the rows shown.
     */
    ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lr_my_mark);

        CtActEnvHelper.createCtTagUI(this, null, null);

        listView = (XListView) findViewById(R.id.list_view);
        listView.setPullRefreshEnable(true);
        // Only pull-down refresh is offered; load-more paging is turned off.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new MarkListRefreshListener(this));

        adapter = new MarkAdapter();
        adapter.itemLayoutId = R.layout.lr_my_mark_item;
        adapter.itemList = dataList;
        adapter.theAct = this;

        listView.setAdapter(adapter);
        loadData();
    }

    /**
     * Builds a new loader on each call, so each call issues its own request.
     */
    final void loadData() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new MarkDataEvent(this));
        dataLoader.custDataUrl = UserApp.getBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=10843";
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    final class MarkAdapter extends CtListViewAdapter {
    }

}
