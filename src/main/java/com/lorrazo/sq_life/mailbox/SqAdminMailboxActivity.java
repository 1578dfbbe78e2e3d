/*
 * Four-tab mailbox screen. onCreate reads mailboxType and msgId from the intent, builds one
 * MailboxFragment per tab title and binds them to a ViewPager and TabLayout through
 * AppointPagerAdapter. When a message changes, onMessageUpdated raises the per-user mailbox
 * counter and calls loadMailboxIfChanged on the visible tab's fragment. onResume cancels a fixed
 * notification id each time the screen comes forward.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.listener.OnMsgUpdatedListener;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.Map;

public class SqAdminMailboxActivity extends CtFragmentActivity implements OnMsgUpdatedListener {

    ViewPager viewPager;
    TabLayout tabLayout;
    AppointPagerAdapter pagerAdapter;
    /**
     * Read from the intent with no default, and onCreate calls equals on it, so the launching
     * intent must carry mailboxType.
     */
    private String mailboxType;
    String msgId = null;
    /**
     * The length of this array fixes the tab count at four and indexes the fragments list.
     */
    String[] tabTitles = new String[] { "", "", "", ""};
    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_alarm_record);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        mailboxType = getIntent().getStringExtra("mailboxType");
        // Picks the title by type "1", "2" or "3"; any other value keeps the layout's title unless
        // a title extra follows.
        if (mailboxType.equals("1")) {
            CtActEnvHelper.setViewValue(this, "middle_title", "");
        } else if (mailboxType.equals("2")) {
            CtActEnvHelper.setViewValue(this, "middle_title", "");
        } else if (mailboxType.equals("3")) {
            CtActEnvHelper.setViewValue(this, "middle_title", "");
        }
        if (getIntent().hasExtra("title")) {
            CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
        }

        msgId = getIntent().getStringExtra("msgId");
		// A value stored in UserApp overrides the intent's msgId and is removed once read, so it
		// applies only once.
		if (UserApp.getInstance().getCityInfo("") != null) {
			msgId = UserApp.getInstance().getCityInfo("");
			UserApp.getInstance().removeCityInfo("");
		}

        fragments.clear();
        for (int i = 0; i < tabTitles.length; i++) {
            MailboxFragment messageListFragment;
            // Tabs 2 and 3 get a fixed first argument while tabs 0 and 1 pass their own index as a
            // string; every tab gets true as the last argument.
            if (i == 2){
                messageListFragment = MailboxFragment.newInstance("", tabTitles[i], mailboxType, true);
            } else if (i == 3){
                messageListFragment = MailboxFragment.newInstance("", tabTitles[i], mailboxType, true);
            } else {
                messageListFragment = MailboxFragment.newInstance("" + i, tabTitles[i], mailboxType, true);
            }
            fragments.add(messageListFragment);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Pages within two of the current one stay alive, so from tab 0 only tab 3 may be torn
        // down.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new AppointPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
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
        // Failures while cancelling are swallowed so resume carries on.
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(535);
        } catch (Exception ex) {

        }
    }

    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
    }

    @Override
    public void onMessageUpdated(Map<String, Object> msgDataItem) {
        final int curIdx = viewPager.getCurrentItem();
        // The counter is keyed MAILBOXMSG_ plus the user id; only the tab shown now is asked to
        // reload.
        UserApp.getInstance().incDataUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
        ((MailboxFragment)fragments.get(viewPager.getCurrentItem())).loadMailboxIfChanged();
    }

    /**
     * No URL is handled here; every event returns false.
     */
    protected boolean handleUrl(View view, String evturl) {

        return false;
    }
}
