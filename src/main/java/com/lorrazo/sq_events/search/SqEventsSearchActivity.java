/*
 * Searches events by keyword and lists them through EventListAdapter. Every edit that leaves
 * non-blank trimmed text, and every IME search action, starts a new URL data load. Each load's
 * callback shows results only if its keyword is still the latest one, refilling a single shared
 * list or showing an empty view. URL execution requests from the tag UI all go to handleUrlExec,
 * which declines them by returning false.
 */
package com.lorrazo.sq_events.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_events.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqEventsSearchActivity extends Activity{
	
	private EditText searchInput;
	private ListView resultList;
	private LinearLayout emptyView;
	/**
	 * The adapter reads this same instance, so it is cleared and refilled in place, never
	 * replaced.
	 */
	private List<Map<String, Object>> items =new ArrayList<Map<String,Object>>();
	/**
	 * Keyword of the most recent request; responses for any other keyword are dropped.
	 */
	private String latestKeyword;
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity aty, View view, String urlInfo) {
			return handleUrlExec(view, urlInfo);
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_events_search);
        searchInput=(EditText) findViewById(R.id.et_search);
        resultList=(ListView) findViewById(R.id.searchlist);
        emptyView=(LinearLayout) findViewById(R.id.bs);
        searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Typing searches without a progress dialog. Clearing the field starts no search
				// and leaves the last results on screen.
				String key = searchInput.getText().toString().trim();
				if (!"".equals(key) && key.length() != 0) {
					searchData(key, false);
				}
			}
		});
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is handled: it hides the keyboard, warns on blank input
				// and searches with a progress dialog. Other actions return false so default
				// handling still runs.
				if (actionId==EditorInfo.IME_ACTION_SEARCH){
					InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String key = searchInput.getText().toString().trim();
					if ("".equals(key) || key.length() == 0){
						UserApp.showShortToast("请输入搜索名称");
			    		return true;
					}
					searchData(key,true);
					return true;
				}
				return false;
			}	
        });
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
    }
    @Override
	protected void onResume() {
		super.onResume();
	}
    private void searchData(final String keyword, boolean showprogress) {
		// Set before the request starts, so a slower reply for an earlier keyword finds a mismatch
		// and is ignored.
		latestKeyword = keyword;
		CtUrlDataLoader eventsLoader = new CtUrlDataLoader();
		eventsLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showResults(loader, keyword);
			}

			@Override
			public void onDataError(String url) {
				UserApp.showDialogMessage(SqEventsSearchActivity.this, "错误", url);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		// With a current XqId the request is narrowed by the QID and SQID parameters. Otherwise
		// only the URL-encoded keyword is sent.
		if (OrgStore.getCurXqId() != null) {
			eventsLoader.custDataUrl = UserApp.getCurrentBaseUrl()
					+ "ct/utf8cv.nx?dataType=json&cvId=12262&itemId=1&addparam_appType=${APPTYPE}"
					+"&addparam_SKEY="+NetUtil.urlEncode(keyword)
					+"&addparam_QID="+OrgStore.getCurSqPId()
					+"&addparam_SQID="+ OrgStore.getCurXqId();
		} else {
			eventsLoader.custDataUrl = UserApp.getCurrentBaseUrl()
					+ "ct/utf8cv.nx?dataType=json&cvId=12262&itemId=1&addparam_appType=${APPTYPE}"+"&addparam_SKEY="+NetUtil.urlEncode(keyword);
		}
		eventsLoader.showProgress=showprogress;
		eventsLoader.init(this, 1);
		eventsLoader.loadData();
	}

	private void showResults(CtDataLoader ctDataLoader, String keyword) {
		// Typing "ab" then "abc" starts two loads. If the "ab" reply arrives last, "ab" no longer
		// equals latestKeyword and it is discarded.
		if (!keyword.equals(latestKeyword)) {
			return;
		}
		// With no itemList key the list is kept, and the list and empty-view visibility is
		// left as it was.
		if (!ctDataLoader.dataMap.containsKey("itemList")) {
			return;
		}
		items.clear();
		items.addAll(DataUtils.toMapList(ctDataLoader.dataMap.get("itemList")));
		if (items.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.GONE);
			// Removing the adapter on an empty result stops rows from the cleared list from being
			// drawn behind the empty view.
			resultList.setAdapter(null);
		} else {
			emptyView.setVisibility(View.GONE);
			resultList.setVisibility(View.VISIBLE);
			// A fresh adapter is built on each non-empty result, so rows are rebuilt from the
			// refilled list.
			EventListAdapter eventListAdapter = new EventListAdapter(SqEventsSearchActivity.this, items);
			resultList.setAdapter(eventListAdapter);
		}
	}

	@SuppressLint("NewApi")
	public boolean handleUrlExec(View view, String urlInfo) {
		return false;
	}
}
