/*
 * Picker for assigning an item to a person. onCreate reads PID and mailboxType from the intent,
 * and initList scopes the contact list to the current org and routes row taps to assignTo.
 * assignTo sends PID, the picked person's id and the mailbox type to the server. On result code 0
 * it finishes with RESULT_OK for the caller. onResume reloads the list only when the user key or
 * the update counter differs from the last load.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.PullListFragment;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;

import java.util.Map;

public class SqGjAssignListActivity extends CtFragmentActivity {

    private PullListFragment listFragment;
    /**
     * Starts empty and a built state is never empty, so the first onResume always reloads.
     */
    private String lastState = "";
    private String pid;
    private String mailboxType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqgj_assignlist);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "选择指派人员");

        pid = getIntent().getStringExtra("PID");
        mailboxType = getIntent().getStringExtra("mailboxType");

        initList();
    }

    private void initList() {
        listFragment = (PullListFragment) findFragment(R.id.frg_mycontacts);
        // Without a current org, extraParams is cleared so no SQID filter is sent.
        if (OrgStore.getCurOrgId() != null) {
            listFragment.listLoader.extraParams = "&addparam_SQID=" + OrgStore.getCurOrgId();
        } else {
            listFragment.listLoader.extraParams = "";
        }
        listFragment.refreshLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter row id, not position, selects the item map; negative ids are
                // skipped, and a null map ends the tap with no request.
                if (id >= 0) {
                    Map<String, Object> mp = listFragment.headerAdapter.getItemMap((int)id);
                    if (mp != null) {
                        assignTo(DataUtils.toStr(mp.get("")));
                    }
                }
            }
        });
        listFragment.loadWithParams("type=1");
        listFragment.urlExecEvent = urlExecEvent;
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String evturl) {
            return handleUrl(view, evturl);
        }
    };

    @Override
    protected void onResume() {
        PageTrackHelper.onPageResume(this);
        super.onResume();
        refreshMembers();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }

    public void refreshMembers() {
        // Example: user key K with counter 5 gives UID=K&DTID=5; the counter is read under
        // PLAZAWXBBS_ plus the user id.
        String state = "UID=" + UserApp.getInstance().getUserIdKey() + "&DTID=" + UserApp.getInstance().getDataUpdateCounter("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
        if (lastState.equals(state))
            return;
        lastState = state;
        listFragment.reloadData(true);
    }

    private void assignTo(String zprId) {
        CtUrlDataLoader custDataLoader = new CtUrlDataLoader();
        custDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Only result code 0 counts as success; any other code shows a toast and keeps the
                // list open for another pick.
                if (loader.resultCode.equals("0")) {
                    UserApp.showShortToast(SqGjAssignListActivity.this, "");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    UserApp.showShortToast(SqGjAssignListActivity.this, "");
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(SqGjAssignListActivity.this, "", msg);
            }

            @Override
            public void onDataCanceled() {
                // Cancelling closes the picker without setResult, so the caller gets the default
                // cancelled result.
                UserApp.showShortToast("获取数据操作中止");
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void afterFetchData() {
            }
        });
        custDataLoader.showProgress = true;
        // A missing PID or mailboxType extra is concatenated as the text null.
        custDataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=13441&addparam_id=" + pid + "&addparam_zprId=" + zprId + "&addparam_type=" + mailboxType;
        custDataLoader.init(this, 1);
        custDataLoader.refreshData();
    }

    /**
     * No URL is handled; every event returns false.
     */
    private boolean handleUrl(View view, String evturl) {
        return false;
    }
}
