/*
 * Sets up the list, its adapter and the empty view once in onCreate, then reloads the chats on
 * every onResume, so returning from a chat refreshes the list. The adapter is given the activity's
 * own items list, and each load clears and refills that same list before notifying the adapter.
 * The empty view's visibility is set only when a load completes, so until the first response it
 * stays as the layout sets it.
 */
package com.lorrazo.sq_message.chats;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_message.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的消息 (cmd://news/ of MainActivity's "+" menu): the user's chats, read from the cv that
 * WisqApp names in APP_SETTINGS.MY_MESSAGES.CVID. A row opens the chat (ChatsInfoActivity with
 * its chatId); with no chats the empty view shows.
 */
public class MyChatsActivity extends Activity {

    /**
     * Shared with the adapter by reference, so it must only be changed together with a
     * notifyDataSetChanged call.
     */
    private final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private CtListViewAdapter adapter;
    private ListView listView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_chats);
        CtActEnvHelper.setViewValue(this, "middle_title", "我的消息");
        listView = (ListView) findViewById(R.id.lv_chats);
        emptyView = findViewById(R.id.tv_empty);
        adapter = new CtListViewAdapter();
        adapter.setTheAct(this);
        adapter.setItemLayoutId(R.layout.act_my_chats_item);
        adapter.setItemList(items, false);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadChats();
    }

    private void loadChats() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        // The cv id is read from the city settings on each load; itemId is always 1.
        loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId="
                + UserApp.getInstance().getCityInfo("APP_SETTINGS.MY_MESSAGES.CVID") + "&itemId=1";
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        // No progress dialog, since this load runs on every resume.
        loader.showProgress = false;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String msg) {
                // An error only shows a toast and leaves the previous rows and the empty view as
                // they were.
                UserApp.showShortToast(msg);
            }

            @Override
            public void onDataLoaded(CtDataLoader l) {
                // Cleared before the result code is checked, so a result other than "0" empties
                // the list and shows the empty view instead of keeping old rows.
                items.clear();
                if ("0".equals(l.resultCode))
                    items.addAll(DataUtils.getMapList(l.dataMap, null, "itemList", "colNameList"));
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        loader.loadData();
    }
}
