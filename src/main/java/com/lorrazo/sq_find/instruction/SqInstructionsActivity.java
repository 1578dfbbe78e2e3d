/*
 * Hosts the instruction screen: a scrollable tab strip over a ViewPager whose tabs are fetched
 * from the server, plus add and search commands reached through URLs from tagged views. onCreate
 * installs urlExecListener, sets the title, configures the views and then loads the tab list. Only
 * a successful, non-empty result creates the pager adapter. The add command passes login,
 * organisation and draft checks before opening the publishing screen. The draft check, the drafts
 * screen and the publishing screen all use the same "sq_instruction" table name.
 */
package com.lorrazo.sq_find.instruction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftHelper;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.SqCulturalSearchActivity;
import com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqInstructionsActivity extends CtFragmentActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private InstructionPagerAdapter pagerAdapter;
    private List<Map<String, Object>> tabItems = new ArrayList<Map<String, Object>>();
    private ImageView addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_instuctions);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "社区百事通");
        initViews();
        loadTabData();
    }

    private void initViews() {
        //社区百事通专用的添加按钮
        addButton = (ImageView) findViewById(R.id.iv_add);
        // The add button is hidden whenever AppPackageChecker.isGuanjiaPackage() is true, whatever
        // the role. Otherwise it is shown to any admin or to a ROLETYPE of "150", and hidden from
        // everyone else.
        String strsyrole = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE"));
        if (AppPackageChecker.isGuanjiaPackage()) {
            addButton.setVisibility(View.GONE);
        } else if (AdminRoleManager.getInstance().isAnyAdmin() || "150".equals(strsyrole)) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
    }


    @SuppressLint("NewApi")
    public boolean handleUrlCmd(View v, String url) {
        if (url.startsWith("cmd://add/")) {
            showPublishEntry();
            return true;
        } else if (url.startsWith("cmd://search/")) {
            Intent intent = new Intent(this, SqCulturalSearchActivity.class);
            intent.putExtra("whichSearch", "Instructions");
            startActivity(intent);
            return true;
        } else
            return false;

    }

    /**
     * As a field initialiser it exists before onCreate passes it to createCtTagUI. It forwards
     * every tagged-view URL to handleUrlCmd.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleUrlCmd(v, url);
        }

    };

    public void showPublishEntry() {
        // Without a login, the login check command is opened and nothing else happens.
        if (!UserApp.getInstance().isLoggedIn()) {
            UserApp.gotoUrlFromContext(this, "cmd://sww/?checkLogin=4");
            return;
        }
        // With no current organisation, the organisation chooser command is opened instead of
        // publishing.
        if (OrgStore.getCurSqId() == null) {
            UserApp.gotoUrlFromContext(this, "cmd://sww/?checkChooseOrg=1");
        } else {
            // A saved "sq_instruction" draft brings up a choice: publish a new one, open the
            // drafts list for that table, or cancel. With no draft the publish screen opens
            // directly.
            if (DraftHelper.hasDraft(this, "sq_instruction")) {
                UserApp.showDialog(UserApp.createAlertBuilder(this)
                        .setTitle("提示")
                        .setMessage("您的草稿箱里有草稿，是否继续发布新教程？")
                        .setPositiveButton("发布新教程",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        startPublishActivity();
                                    }
                                })
                        .setNeutralButton("去草稿箱",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(
                                                SqInstructionsActivity.this,
                                                SqDraftsActivity.class);
                                        intent.putExtra("draftTableName",
                                                "sq_instruction");
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton("取消", null).create());
            } else {
                startPublishActivity();
            }

        }
    }

    private void startPublishActivity() {
        Intent intent = new Intent(SqInstructionsActivity.this, SqPublishCulturalActivity.class);
        // Passes the same table name used by the draft check and by the drafts screen.
        intent.putExtra("draftTable", "sq_instruction");
        startActivity(intent);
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

    private void loadTabData() {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                onTabDataLoaded(loader.dataMap);
            }

            @Override
            public void onDataError(String errStr) {
                UserApp.showDialogMessage(SqInstructionsActivity.this, "错误", errStr);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });

        dataLoader.showProgress = true;
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11681";
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    private void onTabDataLoaded(Map<String, Object> dataMap) {
        // Tabs are built only when the response has "colNameList" and yields at least one entry.
        // Otherwise the pager is left without an adapter.
        if (dataMap.containsKey("colNameList")) {
            List<Map<String, Object>> tabList = DataUtils.getMapList(dataMap, null, "itemList", "colNameList");
            if (tabList != null && tabList.size() > 0) {
                tabItems.clear();
                // A "全部" tab with ID "81" is always placed first. Three server tabs therefore give
                // four pages, with page 0 listing category 81.
                Map<String, Object> tab0 = new HashMap<String, Object>();
                tab0.put("NAME", "全部");
                tab0.put("ID", "81");
                tabItems.add(tab0);
                tabItems.addAll(tabList);
                // Each successful load creates a new adapter and links the tab strip to the pager
                // again.
                pagerAdapter = new InstructionPagerAdapter(getSupportFragmentManager(), tabItems);
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            }

        }
    }
}
