/*
 * Shows the current user's events in an SqEventsListFragment with the filter "type=1". Each resume
 * rebuilds the list only when the user key or the "PLAZAWXBBS_" update counter has changed since
 * the last build. The URL listener declines every action.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_events.SqEventsListFragment;
import com.lorrazo.wisq_account.R;

public class MyEventsActivity extends CtFragmentActivity {

    /**
     * Empty at first, so the first resume always builds the list.
     */
    private String lastQueryKey = "";
    private SqEventsListFragment eventsFragment = null;
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String Url) {
            // Always false, so the tag UI and the fragment handle every URL on their own.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_events);
        CtActEnvHelper.createCtTagUI(this, null,urlExecListener );
        CtActEnvHelper.setViewValue(this, "middle_title", "我的活动");
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    public void refreshList() {
        // the list is only rebuilt when the user key or the update counter changed
        String qk = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" +
                UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastQueryKey.equals(qk))
            return;
        lastQueryKey = qk;
        eventsFragment = (SqEventsListFragment) findFragment(R.id.frg_wxlist);
        // The filter is set before reloadData so that the reload requests with it.
        eventsFragment.setExtraParams("type=1");
        eventsFragment.reloadData(true);
        eventsFragment.urlExecEvent = urlExecListener;
    }

}
