/*
 * Hosts two AppointListFragment tabs for one committee and community, state "0" and state "1", in
 * a ViewPager linked to a TabLayout. The community id falls back to the current organization's
 * XqId when the extra is empty. onNewIntent and onMessage compare an incoming committee/community
 * pair with the current one. If either id differs, they navigate to the appoint_list URL for the
 * new pair instead of rebuilding the tabs here. Otherwise onMessage bumps the APPROINT_REFRESH
 * counter and asks the visible fragment to refresh.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.listener.MessageListener;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.mailbox.AppointPagerAdapter;

import java.util.ArrayList;
import java.util.Map;

public class SqGjAdminAppointListActivity2 extends CtFragmentActivity implements MessageListener {
    ViewPager viewPager;
    TabLayout tabLayout;
    AppointPagerAdapter pagerAdapter;

    private String committeeId;
    private String communityId;
    /**
     * Index order matches the fragments list: index 0 is state "0" and index 1 is state "1".
     */
    String[] tabTitles = {"预约中", "已完结"};
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };

    public boolean handleUrl(View view, String url) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_alarm_record);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "预约列表");
        committeeId = getIntent().getStringExtra("committeeid");
        communityId = getIntent().getStringExtra("communityid");
        if(TextUtils.isEmpty(communityId)){
            communityId = OrgStore.getCurXqId();
        }

        // Cleared first so the list holds exactly these two fragments, in tab order.
        fragments.clear();
        fragments.add(AppointListFragment.newInstance("0", tabTitles[0], committeeId, communityId));
        fragments.add(AppointListFragment.newInstance("1", tabTitles[1], committeeId, communityId));

        tabLayout = (TabLayout) this.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Create an adapter that knows which fragment should be shown on each page
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // A limit of 2 keeps both pages alive when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new AppointPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        //别忘了将TabLayout和ViewPager关联起来哦~
        tabLayout.setupWithViewPager(viewPager);
        // Keeps the tab indicator in step while the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String curCommunityId = DataUtils.toStr(intent.getStringExtra("communityid"));
        String curCommitteeId = DataUtils.toStr(intent.getStringExtra("committeeid"));
        // Both ids must be non-empty; an incomplete pair is ignored.
        if(!TextUtils.isEmpty(curCommunityId) && !TextUtils.isEmpty(curCommitteeId)) {
            if(!communityId.equals(curCommunityId) || !committeeId.equals(curCommitteeId)){
                UserApp.gotoUrlFromContext(this,"act://appoint_list/?committeeid=" + curCommitteeId + "&communityid=" + curCommunityId);
            }
        }
    }
    @Override
    public void onMessage(Map<String, Object> map) {
        String curCommunityId = DataUtils.toStr(map.get("communityId"));
        String curCommitteeId = DataUtils.toStr(map.get("committeeId"));
        if(!TextUtils.isEmpty(curCommunityId) && !TextUtils.isEmpty(curCommitteeId)) {
            if(!communityId.equals(curCommunityId) || !committeeId.equals(curCommitteeId)){
                UserApp.gotoUrlFromContext(this,"act://appoint_list/?committeeid=" +curCommitteeId + "&communityid=" + curCommunityId);
                return;
            }
        }

        // A message with an incomplete or matching pair falls through to here.
        int curPage = viewPager.getCurrentItem();
        // The counter is incremented before refreshIfChanged is called, and only on the fragment
        // for the currently shown page.
        UserApp.getInstance().incDataUpdateCounter("APPROINT_REFRESH" + UserApp.getInstance().getUserId());
        ((AppointListFragment)fragments.get(viewPager.getCurrentItem())).refreshIfChanged();
    }
}
