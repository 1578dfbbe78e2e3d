/*
 * Review list screen with two fixed tabs, "待审核" and "未通过", backed by two fragments built with the
 * arguments "0" and "2", from DarenHomepageFragment or ArticleListFragment depending on pageType.
 * initPageType runs before initTabs because initTabs picks the fragment class from pageType. On
 * every resume, refreshParams rebuilds a query from the user's id key and the REFRESH_CUR_ORG user
 * parameter, and keeps it in lastParams only when it has changed. Activity results with request
 * code 1 and RESULT_OK are passed on to the fragment on the visible page.
 */
package com.lorrazo.sq_daren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.lorrazo.article.ArticleListFragment;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.NettedFragment;
import com.lorrazo.sq_common.util.UserParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DarenVideoExamActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DarenPagerAdapter pagerAdapter;
    private List<NettedFragment> fragments = new ArrayList<>();
    private List<Map<String, Object>> tabData = new ArrayList<>();
    /**
     * Empty at start, so the first refreshParams call always differs and stores its query.
     */
    private String lastParams = "";
    private int pageType = 0;//0-视频页面，其他-文章页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daren_video_exam);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        initPageType();
        initTabs();
    }

    private void initPageType() {
        if (getIntent().hasExtra("pageType"))
            pageType = DataUtils.toInt(getIntent().getStringExtra("pageType"), 0);
        if (pageType == 0)
            CtActEnvHelper.setViewValue(this, "middle_title", "视频审核列表");
        else
            CtActEnvHelper.setViewValue(this, "middle_title", "文章审核列表");

    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        Log.i("DarenHomepageActivity", "onResume: ");
        // Runs on every resume, including the first one right after onCreate.
        refreshParams();
    }

    public void refreshParams() {
        String newParams = "UID=" + UserApp.getInstance().getUserIdKey() + "&" + UserParams.buildQuery(new String[]{"REFRESH_CUR_ORG"});
        // Returns early when the query matches the last one, so resuming twice as the same user
        // stores it only once.
        if (lastParams.equals(newParams))
            return;
        lastParams = newParams;

    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("DarenHomepageActivity", "onRestart: ");
    }

    private boolean handleViewUrl(View view, String url) {
        return false;
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String url) {
            return handleViewUrl(view, url);
        }
    };

    private void initTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Selecting a tab moves the pager; the page change listener below keeps the tab in step
        // when the user swipes.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        if (pageType == 0) {
            DarenHomepageFragment fragment = DarenHomepageFragment.newInstance("0");
            fragments.add(fragment);
            DarenHomepageFragment fragment2 = DarenHomepageFragment.newInstance("2");
            fragments.add(fragment2);
        } else {
            ArticleListFragment fragment = ArticleListFragment.newInstance("0");
            fragments.add(fragment);
            ArticleListFragment fragment2 = ArticleListFragment.newInstance("2");
            fragments.add(fragment2);
        }

        // tabData is in the same order as fragments: index 0, "待审核", goes with the fragment built
        // with "0", and index 1, "未通过", with the one built with "2".
        Map<String, Object> map = new HashMap<>();
        map.put("名称", "待审核");
        tabData.add(map);
        Map<String, Object> map2 = new HashMap<>();
        map2.put("名称", "未通过");
        tabData.add(map2);
        // initTabs runs once, from onCreate, so pagerAdapter is null here and the adapter is
        // created and linked to the tabs; the notify branch applies only on a later call.
        if (pagerAdapter == null) {
            pagerAdapter = new DarenPagerAdapter(getSupportFragmentManager(), fragments, tabData);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("DarenHomepageActivity", "onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("DarenHomepageActivity", "onDestroy: ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Routes the result to the fragment on the visible page; on the "未通过" tab
            // getCurrentItem() is 1, so fragment2 receives it.
            fragments.get(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
        }
    }
}
