package com.lorrazo.sq_products;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.views.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A shop's publish form with a grid of entries (specs or coupons), each made by another screen that
 * gets the extra dpId and returns the entry as JSON in the result extra "map". cmd://publish/ runs
 * submit(); post() sends the form with the entries as addparam_JSONSTR {"list": [...]}.
 */
public abstract class EntryPublishActivity extends Activity {

    private static final int ENTRY_REQUEST = 1;
    private final List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
    private CouponSpecAdapter entryAdapter;

    /** Shows layoutId under title, its grid gridId listing the entries in mode (CouponSpecAdapter's), then the cell that opens addScreen. */
    protected void initForm(int layoutId, String title, int gridId, int mode, final Class<? extends Activity> addScreen) {
        setContentView(layoutId);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity act, View v, String url) {
                if (url.startsWith("cmd://publish/")) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        CtActEnvHelper.setViewValue(this, "middle_title", title);
        // The last entry stands for the "add" cell.
        entries.add(new HashMap<String, Object>());
        entryAdapter = new CouponSpecAdapter(this, entries);
        entryAdapter.setMode(mode);
        entryAdapter.setShowAddButton(true);
        NoScrollGridView grid = (NoScrollGridView) findViewById(gridId);
        grid.setAdapter(entryAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == entries.size() - 1) {
                    Intent intent = new Intent(EntryPublishActivity.this, addScreen);
                    intent.putExtra("dpId", getIntent().getStringExtra("dpId"));
                    startActivityForResult(intent, ENTRY_REQUEST);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ENTRY_REQUEST && resultCode == RESULT_OK && data != null) {
            entries.add(entries.size() - 1, DataUtils.jsonToMap(data.getStringExtra("map")));
            entryAdapter.notifyDataSetChanged();
        }
    }

    /** The entries added so far (the "add" cell left out). */
    protected List<Map<String, Object>> addedEntries() {
        return new ArrayList<Map<String, Object>>(entries.subList(0, entries.size() - 1));
    }

    /** Checks the form and posts it. */
    protected abstract void submit();

    /** Posts params with the entries to cvId as a new record: toasts done, bumps the user's counter (the list's) and closes, or shows the error. */
    protected void post(String cvId, Map<String, Object> params, final String done, final String counter) {
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("list", addedEntries());
        params.put("addparam_JSONSTR", DataUtils.toJson(json));
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader l) {
                if ("0".equals(l.resultCode)) {
                    UserApp.showShortToast(done);
                    UserApp.getInstance().incDataUpdateCounter(counter + UserApp.getInstance().getUserId());
                    finish();
                } else {
                    UserApp.showDialogMessage(EntryPublishActivity.this, "错误", DataUtils.toStr(l.dataMap.get("errorMsg")));
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(EntryPublishActivity.this, "错误", msg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=" + cvId + "&ctAction=NewAndSave";
        loader.postParams = params;
        loader.showProgress = true;
        loader.init(this, 1);
        loader.loadData();
    }
}
