/*
 * Grid-member list screen. initList wires a paged list fragment to a GridMessageBinder row helper
 * and loads it with type=1. URL events from both the tag UI and the list go through handleUrl,
 * which sends chat commands to startChat. startChat asks the server for a chat and, on success,
 * opens it and closes this screen. onResume reloads the list only when the user key or the update
 * counter has changed since the last load.
 */
package com.lorrazo.sq_life.grid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.CommCtListAdapter;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;

public class SqGjGridManagerActivity extends CtFragmentActivity {

    private CommCtPgListFragment listFragment;
    /**
     * Snapshot of the state string from the last reload; it starts empty and a built state is
     * never empty, so the first onResume always reloads.
     */
    private String lastState = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_gridmanager);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "");

        reserved();
        initList();
    }

    private void reserved() {
    }

    private void initList() {
        // The adapter is cast to CommCtListAdapter so its row helper can be replaced with a
        // GridMessageBinder and initialised with this activity and the fragment's loader before
        // the first load.
        listFragment = (CommCtPgListFragment) findFragment(R.id.frg_xlist);
        ((CommCtListAdapter) listFragment.headerAdapter).msgHelper = new GridMessageBinder();
        ((CommCtListAdapter) listFragment.headerAdapter).msgHelper.init(this, listFragment.listLoader);
        listFragment.loadWithParams("type=1");

        listFragment.urlExecEvent = urlExecEvent;
        // Writes IDs from OrgStore onto this activity's own intent; SQID takes the current XqId,
        // and both extras fall back to "0" when no XqId is set.
        Intent it = getIntent();
        if (OrgStore.getCurXqId() != null) {
            it.putExtra("", OrgStore.getCurSqPId());
            it.putExtra("SQID", OrgStore.getCurXqId());
        } else {
            it.putExtra("", "0");
            it.putExtra("SQID", "0");
        }
    }

    protected boolean handleUrl(View view, String evturl) {
        // Not logged in leads to the login check, and a missing userId shows a toast; otherwise
        // startChat runs. Every chat command returns true as handled, and any other URL returns
        // false.
        if (evturl.startsWith("cmd://chat/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
                return true;
            }
            String userId = NetUtil.getUrlParam(evturl, "userId");
            String title = NetUtil.getUrlParam(evturl, "title");
            if (TextUtils.isEmpty(userId)) {
                UserApp.showShortToast(this, "暂时无法向网格员发起会话");
                return true;
            }
            startChat(title, userId);
            return true;
        }
        return false;
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String evturl) {
            return handleUrl(view, evturl);
        }
    };

    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(this);
        refreshMembers();
    }

    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
    }

    public void refreshMembers() {
        // Example: user key K with counter 3 gives UID=K&DTID=3. The counter is read under
        // MICROACTIONLIST_ plus the user id.
        String state = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID="
                + UserApp.getInstance().getDataUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
        if (lastState.equals(state))
            return;
        lastState = state;
        listFragment.reloadData(true);
    }

    private void startChat(final String title, final String userId) {
        // Only result code 0 together with a chatId opens the chat, with the title URL-encoded,
        // and then finishes this activity. The error and cancel callbacks are empty, so on failure
        // the user stays here.
        CtUrlDataLoader customDataLoader = new CtUrlDataLoader();
        customDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if (loader.resultCode.equals("0") && loader.dataMap.containsKey("chatId")) {
                    String chatId = DataUtils.toStr(loader.dataMap.get("chatId"));
                    UserApp.gotoUrlWithContext(SqGjGridManagerActivity.this, "act://showChatMsgs/?title=" + Uri.encode(title) + "&chatId=" + chatId + "&groupId=");
                    SqGjGridManagerActivity.this.finish();
                }
            }

            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String msg) {
            }
        });
        // The request pairs the current user's id with the chosen member's id, sent as resId.
        customDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=newChat&userId=" + UserApp.getInstance().getUserId() + "&resId=" + userId + "&groupId=";
        customDataLoader.showProgress = true;
        customDataLoader.init(this, 1);
        customDataLoader.loadData();
    }
}
