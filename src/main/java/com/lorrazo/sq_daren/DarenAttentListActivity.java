/*
 * Shows a paged list of people tied to the user given by the darenId extra: pageType "2" lists
 * that user's fans, and any other value, "1" by default, lists whom they follow. initPageParams
 * runs before initList because it settles pageType, sets the CVID extra on the intent and picks
 * the title. initList then hands pageType to the DarenFollowAdapter that binds each row's follow
 * button. Page resume and pause are reported to PageTrackHelper, and view URLs are never handled
 * here.
 */
package com.lorrazo.sq_daren;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.activity.CommCtListAdapter;

import java.util.HashMap;

public class DarenAttentListActivity extends CtFragmentActivity {
    CommCtPgListFragment listFragment;
    private String pageType = "1";
    private String darenId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daren_attentlist);
        CtActEnvHelper.createCtTagUI(this, new HashMap<>(), urlExecEvent);
        initPageParams();
        initList();
    }

    private void initPageParams() {
        if (getIntent().hasExtra("pageType"))
            pageType = getIntent().getStringExtra("pageType");
        if (getIntent().hasExtra("darenId")) {
            darenId = getIntent().getStringExtra("darenId");
            getIntent().putExtra("darenId", darenId);
        }


        if (pageType.equals("2")) {
            getIntent().putExtra("CVID", "17664");
            // darenId falls back to 0 when absent or not a number; when it matches the signed-in
            // user the title uses the "我的" wording, otherwise the "TA" wording.
            if (DataUtils.toInt(darenId, 0) == UserApp.getInstance().getUserId())
                CtActEnvHelper.setViewValue(DarenAttentListActivity.this, "middle_title", "我的粉丝");
            else
                CtActEnvHelper.setViewValue(DarenAttentListActivity.this, "middle_title", "TA的粉丝");
        } else {
            getIntent().putExtra("CVID", "17663");
            if (DataUtils.toInt(darenId, 0) == UserApp.getInstance().getUserId())
                CtActEnvHelper.setViewValue(DarenAttentListActivity.this, "middle_title", "我关注的");
            else
                CtActEnvHelper.setViewValue(DarenAttentListActivity.this, "middle_title", "TA关注的");
        }
    }

    private void initList() {
        listFragment = (CommCtPgListFragment) findFragment(R.id.frg_wxlist);
        DarenFollowAdapter followAdapter = new DarenFollowAdapter();
        // The type is set before the adapter is attached and initialised.
        followAdapter.setType(pageType);
        ((CommCtListAdapter) listFragment.headerAdapter).msgHelper = followAdapter;
        ((CommCtListAdapter) listFragment.headerAdapter).msgHelper.init(this, listFragment.listLoader);


        // The type parameter sent with the list request is 1 for both page types.
        listFragment.addUrlParams("type=" + 1);
        listFragment.urlExecEvent = urlExecEvent;
        listFragment.refreshData(true);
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

    private boolean handleViewUrl(View view, String url) {
        return false;
    }

    /**
     * A field initialiser, so it already exists when onCreate passes it to createCtTagUI.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String url) {
            return handleViewUrl(view, url);
        }
    };
}
