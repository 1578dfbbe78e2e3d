/*
 * Builds the pending-appointment URL with role 3 from its state, committee and community
 * arguments. It renders each row by delegating to AppointmentListAdapter over the shared items.
 * Refreshes go through refreshIfChanged, which compares a key built from the user and a per-user
 * counter against the last key seen. A detail screen returning RESULT_OK increments that counter
 * first, so the following check reloads.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.fragment.list.ListLoader;
import com.lorrazo.fragment.list.PullListFragment;

import java.util.Map;

/**
 * One tab of the staff appointment list (state "0" 预约中, "1" 已完结) of a committee, rows as
 * AppointmentListAdapter shows them. It reloads when the APPROINT_REFRESH counter changed.
 */
public class AppointListFragment extends PullListFragment {
    private String state;
    private String committeeId;
    private String communityId;
    /**
     * Starts empty, while every built key begins with "UID=", so the first resume always loads.
     */
    private String lastKey = "";

    public static AppointListFragment newInstance(String state, String title, String committeeId, String communityId) {
        Bundle b = new Bundle();
        b.putString("state", state);
        b.putString("titleTag", title);
        b.putString("committeeId", committeeId);
        b.putString("communityId", communityId);
        AppointListFragment fragment = new AppointListFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void initLoaderAndAdapter() {
        listLoader = new ListLoader();
        headerAdapter = new CtListAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh AppointmentListAdapter over the same items list is created for each row,
                // so rows always reflect the current items.
                return new AppointmentListAdapter(theAct, items).getView(position, convertView, parent);
            }
        };
    }

    @Override
    public void setupList() {
        Bundle b = getArguments();
        // Defaults to "0" (预约中) when the argument is missing.
        state = b.getString("state", "0");
        committeeId = b.getString("committeeId");
        communityId = b.getString("communityId");
        emptyText = "暂无预约信息";
        dataUrl = UserApp.getCurrentBaseUrl() + "sqgj_committee.nx?api_act=appoint/pendingAppoint&userId=" + UserApp.getInstance().getUserId()
                + "&communityid=" + communityId + "&committeeid=" + committeeId + "&role=3&state=" + state;
        super.setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfChanged();
    }

    /** Reloads when the user or the APPROINT_REFRESH counter changed since the last load. */
    public void refreshIfChanged() {
        // Example: user key 7 with counter value 3 gives "UID=7&DTID=3"; a change of user or
        // counter yields a different key.
        String key = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID="
                + UserApp.getInstance().getDataUpdateCounter("APPROINT_REFRESH" + UserApp.getInstance().getUserId());
        if (lastKey.equals(key)) return;
        lastKey = key;
        // The key is stored before reloading, so repeated calls with nothing changed return early.
        reloadData(true, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Looks the row up by its id; a missing map ignores the click.
        Map<String, Object> item = headerAdapter.getItemMap((int) id);
        if (item == null) return;
        Intent intent = new Intent(getActivity(), SqAppointDetailActivity.class);
        intent.putExtra("appointid", DataUtils.toStr(item.get("appointid")));
        // Any RESULT_OK answer counts, because onActivityResult does not check the request code.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The counter is shared per user, so other tabs see a new key on their next resume;
            // this tab refreshes immediately.
            UserApp.getInstance().incDataUpdateCounter("APPROINT_REFRESH" + UserApp.getInstance().getUserId());
            refreshIfChanged();
        }
    }
}
