/*
 * Shows the 我的工作 screen. onCreate builds one MailboxListFragment per mailbox the user's admin
 * roles allow, all with job kind "1", and places them in a ViewPager tied to a TabLayout. The
 * fragments list is the pager's data and is also used by onAlarmMessage, which clears the ALARMMSG
 * counter and asks the page on screen to reload if its key changed. onResume records the page view
 * and cancels notification 535; onPause records the pause.
 */
package com.lorrazo.sq_message.myjob;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.listener.OnAlarmListener;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_life.mailbox.AppointPagerAdapter;
import com.lorrazo.sq_message.R;

import java.util.ArrayList;
import java.util.Map;

public class MyJobActivity extends CtFragmentActivity implements OnAlarmListener {


    String pageTitle = null;
    TabLayout tabLayout;
    ViewPager viewPager;
    AppointPagerAdapter adapter;
    /**
     * Filled in onCreate and handed to the pager adapter; its order is the tab order.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private String[] tabTitles;
    /**
     * Passed to every page; this screen always uses "1".
     */
    private String jobType = "1";//1:待办工作;2:已办工作


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.act_myjob);
        // urlExecEvent is an instance field initialized at construction, so it is already set when
        // passed here.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "我的工作");
        //如果是我的工作页面需要显示已办工作按钮
        findViewById(R.id.btn_history).setVisibility(View.VISIBLE);

        fragments.clear();
        // Roles are tested from the most combined to the fewest. All three roles give three tabs
        // with types "0", "1" and "2" taken from the loop index.
        if (AdminRoleManager.getInstance().isSecretary() && AdminRoleManager.getInstance().isProperty() && AdminRoleManager.getInstance().isGrid()) {
            tabTitles = new String[]{"找书记", "找物业", "找网格"};
            for (int i = 0; i < tabTitles.length; i++) {
                // In these loops a page's type matches its title ("0" for 找书记, "1" for 找物业,
                // "2" for 找网格). The list it loads is chosen by its title.
                MailboxListFragment fragment = MailboxListFragment.newInstance("" + i, tabTitles[i], jobType);
                fragments.add(fragment);
            }
        } else if (AdminRoleManager.getInstance().isSecretary() && AdminRoleManager.getInstance().isProperty() ||
                AdminRoleManager.getInstance().isSecretaryStaff() && AdminRoleManager.getInstance().isPropertyStaff()) {
            // && binds tighter than ||, so this branch is taken for secretary plus property, or
            // for both staff roles. The types are "0" and "1".
            tabTitles = new String[]{"找书记", "找物业"};
            for (int i = 0; i < tabTitles.length; i++) {
                MailboxListFragment fragment = MailboxListFragment.newInstance("" + i, tabTitles[i], jobType);
                fragments.add(fragment);
            }
        } else if (AdminRoleManager.getInstance().isSecretary() && AdminRoleManager.getInstance().isGrid() ||
                AdminRoleManager.getInstance().isSecretaryStaff()) {
            tabTitles = new String[]{"找书记", "找网格"};
            for (int i = 0; i < tabTitles.length; i++) {
                // i * 2 gives types "0" and "2", so the 找网格 tab gets the same type it has in the
                // three-tab case.
                MailboxListFragment fragment = MailboxListFragment.newInstance("" + (i * 2), tabTitles[i], jobType);
                fragments.add(fragment);
            }
        } else if (AdminRoleManager.getInstance().isProperty() && AdminRoleManager.getInstance().isGrid() ||
                AdminRoleManager.getInstance().isSecretaryStaff() && AdminRoleManager.getInstance().isPropertyStaff()) {
            tabTitles = new String[]{"找物业", "找网格"};
            for (int i = 0; i < tabTitles.length; i++) {
                // i + 1 gives types "1" and "2".
                MailboxListFragment fragment = MailboxListFragment.newInstance("" + (i + 1), tabTitles[i], jobType);
                fragments.add(fragment);
            }
        } else {
            // 只有一种角色时只显示一个标签
            MailboxListFragment singleFragment = null;
            // Secretary roles are checked first, then property roles, then grid. With none of
            // them, tabTitles stays null and no page is built.
            if (!AdminRoleManager.getInstance().isSecretary() && !AdminRoleManager.getInstance().isSecretaryStaff()) {
                if (!AdminRoleManager.getInstance().isProperty() && !AdminRoleManager.getInstance().isPropertyStaff()) {
                    if (AdminRoleManager.getInstance().isGrid() || AdminRoleManager.getInstance().isSecretaryStaff()) {
                        tabTitles = new String[]{"找网格"};
                        singleFragment = MailboxListFragment.newInstance("2", tabTitles[0], jobType);
                    }
                } else {
                    tabTitles = new String[]{"找物业"};
                    singleFragment = MailboxListFragment.newInstance("1", tabTitles[0], jobType);
                }
            } else {
                tabTitles = new String[]{"找书记"};
                singleFragment = MailboxListFragment.newInstance("0", tabTitles[0], jobType);
            }
            // a user with no staff role gets no page
            if (singleFragment != null) fragments.add(singleFragment);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With two or three tabs, an offscreen limit of 2 keeps every page alive while the user
        // swipes. A single tab, or none, uses scrollable mode and a limit of 1.
        if(tabTitles != null && tabTitles.length > 1) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            viewPager.setOffscreenPageLimit(2);
        }
        else {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            viewPager.setOffscreenPageLimit(1);
        }
        // The adapter gets the same list object that onAlarmMessage later indexes by the current
        // item.
        adapter = new AppointPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

    }

    /**
     * Forwards view url events to handleViewUrl.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String url) {
            return handleViewUrl(view, url);
        }
    };
    /**
     * Returns false for every url forwarded by urlExecEvent.
     */
    protected boolean handleViewUrl(View v, String url) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(this);
        // 清空此页面的消息提示图标
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Any exception from the notification service is swallowed so that resuming goes on.
            nm.cancel(535);
        } catch (Exception err) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
    }
    @Override
    public void onAlarmMessage(Map<String, Object> msgInfo) {

        viewPager.getCurrentItem();
        // Clears ALARMMSG_<userId>. The reload below compares the MAILBOXMSG key, not this
        // counter.
        UserApp.getInstance().clearDataUpdateCounter("ALARMMSG_" + UserApp.getInstance().getUserId());
        // With no pages, get() would throw, so the method stops here; otherwise only the page on
        // screen is asked to reload.
        if (fragments.isEmpty()) return;
        ((MailboxListFragment) fragments.get(viewPager.getCurrentItem())).reloadIfChanged();
    }
}
