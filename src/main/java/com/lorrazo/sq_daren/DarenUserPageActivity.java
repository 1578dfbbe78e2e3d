package com.lorrazo.sq_daren;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.NettedFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DarenUserPageActivity extends CtFragmentActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DarenPagerAdapter pagerAdapter;
    private List<NettedFragment> fragments = new ArrayList<>();
    private String darenId;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TextView smallUserName;
    private Button attentButton;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String url) {
            return handleViewUrl(view, url);
        }
    };

    /**
     * Returns true for the two attention commands, consuming them, and false for every other URL.
     * Either command first sends a signed-out user to the login command. A signed-in user trying
     * to follow their own id gets a toast instead of a request.
     */
    private boolean handleViewUrl(View view, String url) {
        String cmdPrefix = "cmd://";
        if (url.startsWith(cmdPrefix + "wx_hit_attent/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlFromContext(this, cmdPrefix + "sww/?checkLogin=4");
            } else {
                if (UserApp.getInstance().getUserId() == DataUtils.toInt(darenId)) {
                    UserApp.showShortToast(this, "自己不可以关注自己哦");
                } else {
                    updateAttention(1);
                }
            }
            return true;
        }
        if (url.startsWith(cmdPrefix + "wx_hit_unattent/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                UserApp.gotoUrlFromContext(this, cmdPrefix + "sww/?checkLogin=4");
            } else {
                // Unfollow has no own-id check; the button is hidden on one's own page in any
                // case.
                updateAttention(2);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag exists from API 19, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.act_daren_userpage);
        // Called first with an empty map; loadUserInfo calls it again with the server's data map
        // once that request succeeds.
        CtActEnvHelper.createCtTagUI(this, new HashMap<String, Object>(), urlExecEvent);
        darenId = getIntent().getStringExtra("darenId");
        initViews();
        loadUserInfo();
        checkAttention();
    }

    private void initViews() {
        findViewById(R.id.tv_fans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageType 2 opens the fan list and 1 the followed list, matching how
                // DarenAttentListActivity reads pageType.
                UserApp.gotoUrlWithContext(DarenUserPageActivity.this, "act://" + DarenAttentListActivity.class.getName() + "/?pageType=" + 2 + "&darenId=" + darenId);
            }
        });
        findViewById(R.id.tv_attention).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserApp.gotoUrlWithContext(DarenUserPageActivity.this, "act://" + DarenAttentListActivity.class.getName() + "/?pageType=" + 1 + "&darenId=" + darenId);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        smallUserName = (TextView) findViewById(R.id.tv_smallusername);
        attentButton = (Button) findViewById(R.id.btn_attent);
        // Hidden when the page belongs to the signed-in user, so no own-profile follow can start
        // from it.
        if (UserApp.getInstance().getUserId() == DataUtils.toInt(darenId)) {
            attentButton.setVisibility(View.GONE);
        } else {
            attentButton.setVisibility(View.VISIBLE);
        }
        final TabLayout.TabLayoutOnPageChangeListener
                tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);
        // The pager holds a single fragment for this user.
        fragments.add(DarenUserFragmentFactory.newInstance(darenId));
        pagerAdapter = new DarenPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The small name in the toolbar shows only while the header is fully collapsed; the
        // expanded and in-between states hide it.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                Log.d("STATE", state.name());
                if (state == State.EXPANDED) {
                    //展开状态
                    smallUserName.setVisibility(View.GONE);
                } else if (state == State.COLLAPSED) {
                    //折叠状态
                    smallUserName.setVisibility(View.VISIBLE);
                } else {
                    //中间状态
                    smallUserName.setVisibility(View.GONE);
                }
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserApp.gotoUrlWithContext(DarenUserPageActivity.this, "cmd://return/");
            }
        });
    }

    private void loadUserInfo() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // Only a result code of "0" applies the data; other codes and errors leave the
                // page as first built, with nothing shown to the user.
                if (dataLoader.resultCode.equals("0")) {
                    CtActEnvHelper.createCtTagUI(DarenUserPageActivity.this, dataLoader.dataMap, urlExecEvent);
                }
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void afterFetchData() {

            }
        });
        // darenId is appended to the query unencoded, and the same id goes to the status and
        // update requests.
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711167&itemId=1&addparam_darenid=" + darenId;
        dataLoader.init(this, 1);
        dataLoader.showProgress = true;
        dataLoader.cacheExpireTm = 0;
        dataLoader.loadData();
    }

    private void updateAttention(final int state) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (!"0".equals(dataLoader.resultCode)) {
                    return;
                }
                // Bumped on every successful response, keyed by the current user. For example, user 42
                // gives "ATTENTION_42".
                UserApp.getInstance().incDataUpdateCounter("ATTENTION_" + UserApp.getInstance().getUserId());

                // State 1 means follow and 2 unfollow, the same codes handleViewUrl passes; each
                // success shows a toast and flips the button.
                if (state == 1) {
                    UserApp.showShortToast("关注成功");
                    showAttented();
                } else if (state == 2) {
                    UserApp.showShortToast("取消关注");
                    showNotAttented();
                }
            }

            @Override
            public void onDataCanceled() {

            }

            // Errors are not shown for this request, so a failed follow or unfollow leaves the
            // button as it was.
            @Override
            public void onDataError(String msg) {

            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711168&itemId=1&addparam_darenid=" + darenId + "&addparam_state=" + state;
        dataLoader.init(this, 1);
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
    }

    private void checkAttention() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // resultCode is not checked here, so only RES decides: a RES of "1" counts as
                // followed, and any other value or a missing RES shows the follow prompt.
                if ("1".equals(dataLoader.dataMap.get("RES"))) {
                    showAttented();
                } else {
                    showNotAttented();
                }
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void onDataError(String msg) {
                // Unlike the other two requests, errors here open a dialog.
                UserApp.showDialogMessage(DarenUserPageActivity.this, "提示", msg);
            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=711169&itemId=1&addparam_darenid=" + darenId;
        dataLoader.init(this, 1);
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
    }

    /**
     * Pairs the label with the follow command, so the next press follows.
     */
    private void showNotAttented() {
        attentButton.setTag("cmd://wx_hit_attent/");
        attentButton.setText("+关注");
    }

    /**
     * Pairs the label with the unfollow command, so the next press unfollows.
     */
    private void showAttented() {
        attentButton.setTag("cmd://wx_hit_unattent/");
        attentButton.setText("已关注");
    }

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }
}
