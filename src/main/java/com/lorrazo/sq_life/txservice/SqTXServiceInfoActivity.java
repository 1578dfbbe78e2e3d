/*
 * Lists service committee members below a fixed header describing committee duties. onCreate binds
 * the tag UI, sets the title, builds the list and header, and then requests rows with caching off.
 * Rows are copied into committeeList, which ServiceItemAdapter reads directly. Later loads
 * therefore update the screen by changing that list and notifying the adapter. Pull-to-refresh and
 * pull-to-load are off, so this one request is the only source of rows.
 */
package com.lorrazo.sq_life.txservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 同心服务
 */
public class SqTXServiceInfoActivity extends Activity {
    /**
     * Rows appear beneath the header added in initViews.
     */
    private XListView committeeListView;
    private ServiceItemAdapter adapter;
    /**
     * Shared by reference with the adapter. It must be changed in place rather than reassigned, or
     * the adapter would keep showing the old list.
     */
    private List<Map<String, Object>> committeeList = new ArrayList<>();

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity uiActivity, View view, String cmdUrl) {
            return handleCmdUrl(view, cmdUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_txservice_info);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);

        CtActEnvHelper.setViewValue(this,"middle_title","同心服务");

        initViews();
        loadCommitteeList();
    }

    ExpandableTextView descriptionView;
    View headerView;
    protected void initViews() {
        committeeListView = (XListView) findViewById(R.id.lv_committee);
        // With both pull gestures off, the list changes only through loadCommitteeList.
        committeeListView.setPullLoadEnable(false);
        committeeListView.setPullRefreshEnable(false);

        // The null check makes initViews add the header at most once. A second call would
        // otherwise stack another copy of the header above the rows.
        if(headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.act_sq_txservice_info_header, null);
            committeeListView.addHeaderView(headerView);
            descriptionView = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
            ((TextView) headerView.findViewById(R.id.tv_committee_title)).setText("百步亭社区统战委员工作职责");
            // The duty text is fixed in code, not loaded from the server, so it appears even when
            // the row request fails.
            descriptionView.setText("一、负责组织开展本居委会的统战工作。\n" +
                    "二、定期组织居委会统战成员进行相关政策法规的学习。\n" +
                    "三、组织开展“双向服务”，主动为统战成员服务，充分调动有专长的统战成员为社区建设服务的积极性。\n" +
                    "四、定期走访重点的统战成员。\n" +
                    "五、定期向统战成员通报社区建设的情况，征求统战成员对社区建设的意见和建议，组织开展各类有益的活动。\n" +
                    "六、做好统战成员的思想工作，通过谈心、交友、走访、慰问、送温暖、送关爱等有效形式，协调关系、凝聚人心，达到社区的和谐稳定。");
        }
    }

    private void loadCommitteeList() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataTask) {
                // Without "colNameList" the response is ignored, and the list keeps its previous
                // rows with no message shown.
                if (dataTask.dataMap.containsKey("colNameList")) {
                    List<Map<String,Object>> itemList = DataUtils.getMapList(dataTask.dataMap,null,"itemList","colNameList");
                    // A null or empty result leaves the current rows untouched rather than
                    // clearing them.
                    if (itemList!=null && itemList.size()>0) {
                        committeeList.clear();
                        committeeList.addAll(itemList);
                        // The adapter is created on the first non-empty load. Later loads reuse it
                        // and only notify it, because it already holds committeeList.
                        if (adapter == null) {
                            adapter = new ServiceItemAdapter(SqTXServiceInfoActivity.this, committeeList);
                            committeeListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onDataError(String message) {
                UserApp.showDialogMessage(SqTXServiceInfoActivity.this, "错误", message);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getCurrentBaseUrl() +
                "ct/cvt.nx?cvtId=17720&isWM=1";
        // Zero expiry makes every open of the screen fetch fresh rows instead of a cached copy.
        loader.cacheExpireTm = 0; // 立即刷新
        loader.init(this, 1);
        loader.loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTrackHelper.onPageResume(this);
    }

    /**
     * Returns false, so no command URL is consumed here and the helper keeps its own handling.
     */
    public boolean handleCmdUrl(View view, String cmdUrl) {

        return false;
    }
}
