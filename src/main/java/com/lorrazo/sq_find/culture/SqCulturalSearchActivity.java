/*
 * Searches either cultural lessons or instructions, chosen by the whichSearch extra, and lists the
 * hits below a search box. Each text edit sends a search without a progress indicator. The
 * keyboard search action sends one too, with progress shown only for the cultural search. Replies
 * arrive asynchronously, so each result handler first drops any reply whose keyword no longer
 * matches the box, and only the latest query fills the list. Hits are shown through
 * CulturalSearchAdapter or InstructionAdapter, both given urlExecListener.
 */
package com.lorrazo.sq_find.culture;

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
import android.widget.TextView.OnEditorActionListener;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.instruction.InstructionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqCulturalSearchActivity extends Activity
{
	private EditText searchInput;
	private ListView resultList;
	/**
	 * Shown in place of resultList when a search returns no rows.
	 */
	private LinearLayout emptyView;

	/**
	 * Each reply that has colNameList replaces this list, and a new adapter is built on it.
	 */
	private List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();

	/**
	 * Only "Cultural" and "Instructions" start a search; any other value makes the box do nothing.
	 */
	private String searchType;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity act, View srcView, String url) {
			return handleUrlCmd(srcView, url);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_sq_events_search);

		searchType=getIntent().getStringExtra("whichSearch");

		searchInput = (EditText) findViewById(R.id.et_search);
		searchInput.setHint("请输入搜索名称");
		resultList = (ListView) findViewById(R.id.searchlist);
		emptyView = (LinearLayout)findViewById(R.id.bs);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Searches on every non-empty edit; clearing the box sends nothing and leaves the
				// last results on screen.
				if(!"".equals(searchInput.getText().toString()) && searchInput.getText().toString() != null && searchInput.getText().toString().length() != 0){
					if (searchType.equals("Cultural")){
						searchCultural(s.toString(),false);
					}else if (searchType.equals("Instructions")){
						searchInstructions(s.toString(),false);
					}
				}
			}
		});
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Only the IME search action is consumed; returning false leaves other actions to
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					//隐藏输入法
					((InputMethodManager)searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					if (searchType.equals("Cultural")){
						searchCultural(searchInput.getText().toString(),true);
					}else if (searchType.equals("Instructions")){
						searchInstructions(searchInput.getText().toString(),false);
					}
					return true;
				} else {
					return false;
				}
			}
		});

		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Requests cvtId 11242 with the keyword. When a current org is set it also adds QID from
	 * getCurSqPId and SQID from getCurOrgId; otherwise it sends only the keyword.
	 */
	private void searchCultural(final String keyword, boolean showProgress) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showCulturalResults(loader, keyword);
			}
			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(SqCulturalSearchActivity.this, "错误", msg);
			}
			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}
			@Override
			public void afterFetchData() {
			}
		});
		if(OrgStore.getCurOrgId() != null){
			// URL-encoding stops characters such as & or spaces in the keyword from splitting the
			// query string.
			dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11242&addparam_appType=${APPTYPE}&addparam_SKEY="+ NetUtil.urlEncode(keyword)
			+"&addparam_QID="+OrgStore.getCurSqPId()+"&addparam_SQID="+OrgStore.getCurOrgId();
		}else{
			dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11242&addparam_appType=${APPTYPE}&addparam_SKEY="+ NetUtil.urlEncode(keyword);
		}
		dataLoader.showProgress = showProgress;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * Builds the same request as searchCultural but with cvtId 11241, and passes its replies to
	 * showInstructionResults.
	 */
	private void searchInstructions(final String keyword, boolean showProgress){
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showInstructionResults(loader, keyword);
			}
			@Override
			public void onDataError(String msg) {
				UserApp.showDialogMessage(SqCulturalSearchActivity.this, "错误", msg);
			}
			@Override
			public void onDataCanceled() {
				UserApp.showShortToast("获取数据操作中止");
			}
			@Override
			public void afterFetchData() {
			}
		});
		if(OrgStore.getCurOrgId() != null){
			dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11241&addparam_appType=${APPTYPE}&addparam_SKEY="+ NetUtil.urlEncode(keyword)
					+"&addparam_QID="+OrgStore.getCurSqPId()+"&addparam_SQID="+OrgStore.getCurOrgId();
		}else{
			dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()+"ct/cvt.nx?isWM=1&cvtId=11241&addparam_appType=${APPTYPE}&addparam_SKEY="+ NetUtil.urlEncode(keyword);
		}
		dataLoader.showProgress = showProgress;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	/**
	 * Drops replies for an older keyword. Typing "ab" sends "a" and then "ab", and if the "a"
	 * reply arrives last it is ignored because the box reads "ab". A reply without colNameList
	 * changes no view.
	 */
	private void showCulturalResults(CtDataLoader loader, String keyword) {
		if (!keyword.equals(searchInput.getText().toString())) {
			return;
		}
		results.clear();
		if (loader.dataMap.containsKey("colNameList")) {
			results = DataUtils.getMapList(loader.dataMap, null, "itemList","colNameList");
			// An empty result swaps the list for emptyView and detaches the adapter.
			if(results.size() != 0){
				emptyView.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				CulturalSearchAdapter adapter = new CulturalSearchAdapter(this,results,urlExecListener);
				resultList.setAdapter(adapter);

			}else{
				emptyView.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				resultList.setAdapter(null);
			}
		}
	}

	/**
	 * Works like showCulturalResults, differing only in building an InstructionAdapter.
	 */
	private void showInstructionResults(CtDataLoader loader, String keyword){
		if (!keyword.equals(searchInput.getText().toString())) {
			return;
		}
		results.clear();
		if (loader.dataMap.containsKey("colNameList")) {
			results = DataUtils.getMapList(loader.dataMap, null, "itemList","colNameList");
			if(results.size() != 0){
				emptyView.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				InstructionAdapter adapter = new InstructionAdapter(this,results,urlExecListener);
				resultList.setAdapter(adapter);
			}else{
				emptyView.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
				resultList.setAdapter(null);
			}
		}
	}

	/**
	 * Claims no URL, so cmd URLs passed from the adapters are not handled here.
	 */
	@SuppressLint("NewApi")
	public boolean handleUrlCmd(View srcView, String url)
	{
		return false;
	}
}
