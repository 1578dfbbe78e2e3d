/*
 * A community search screen backed by an input field, a result list and an empty-state view. The
 * input's text and editor-action listeners and the list's item listener are wired in onCreate.
 * search and queryCommunity each send a one-off query through a fresh loader whose outcome goes to
 * its own event object. showResults turns a loaded response into the list, or into the empty view
 * when it holds no rows. joinCommunity posts the same membership record as the choose screen, with
 * the result going to SearchJoinEvent.
 */
package cn.selritro.aisq.main.info;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCommunityActivity extends Activity {
	EditText searchInput;
	ListView resultList;
	/**
	 * Replaced wholesale by showResults rather than refilled in place.
	 */
	List<Map<String,Object>> resultItems=new ArrayList<Map<String,Object>>();
	/**
	 * Read from the intent as a string; non-numeric values fall back to 0.
	 */
	int chooseType=0;
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new ViewUrlExecEvent(this);
	LinearLayout emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_search_community);
		this.chooseType = DataUtils.toInt(getIntent().getStringExtra("chooseType"),0);
		searchInput = (EditText) findViewById(R.id.et_search);
		resultList = (ListView) findViewById(R.id.searchlist);
		emptyView = (LinearLayout) findViewById(R.id.bs);
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		resultList.setOnItemClickListener(new SearchResultClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	static void search(SearchCommunityActivity activity, String key, boolean showProgress) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new SearchDataEvent(activity, key));
		// The key is passed through NetUtil.urlEncode before it becomes SKEY, so characters such
		// as & or spaces in the typed text cannot split the query. The caller decides whether a
		// progress indicator is shown.
		loader.custDataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=11054&addparam_SKEY="+NetUtil.urlEncode(key);
		loader.showProgress = showProgress;
		// Both queries set needVerifyCode, but the join post does not.
		loader.needVerifyCode = true;
		loader.cacheExpireTm = 0L;
		loader.init(activity, 1);
		loader.loadData();
	}

	static void queryCommunity(SearchCommunityActivity activity, String id) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CommunityQueryEvent(activity));
		// Unlike the search key, the id is appended without encoding.
		loader.custDataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=11543&addparam_QID="+id;
		loader.showProgress = true;
		loader.needVerifyCode = true;
		loader.cacheExpireTm = 0L;
		loader.init(activity, 1);
		loader.loadData();
	}

	// shows the result list, or the empty view when nothing was found
	static void showResults(SearchCommunityActivity activity, CtDataLoader loader, String key) {
		// If the response has no colNameList, resultItems is left empty and the list view, empty
		// view and adapter all keep their previous state.
		activity.resultItems.clear();
		if(loader.dataMap.containsKey("colNameList")){
			activity.resultItems = DataUtils.getMapList(loader.dataMap, null, "itemList", "colNameList");
			// A fresh adapter is built for each non-empty result, and the key is passed to it
			// along with the rows.
			if(activity.resultItems.size()!=0){
				activity.emptyView.setVisibility(View.GONE);
				activity.resultList.setVisibility(View.VISIBLE);
				SearchResultAdapter adapter = new SearchResultAdapter(activity, activity.resultItems, key);
				activity.resultList.setAdapter(adapter);
			}else{
				activity.emptyView.setVisibility(View.VISIBLE);
				activity.resultList.setVisibility(View.GONE);
				activity.resultList.setAdapter(null);
			}
		}
	}

	/**
	 * Uses the same form and fields as ChooseCommunityFragment.joinCommunity.
	 */
	static void joinCommunity(SearchCommunityActivity activity, String orgId) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new SearchJoinEvent(activity));
		loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=10722";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("main.组织编号", orgId);
		params.put("main.成员编号", UserApp.getInstance().getUserId());
		params.put("main.成员名称", UserApp.getInstance().getUserName());
		loader.postParams = params;
		loader.cacheExpireTm = 0L;
		loader.init(activity, 1);
		loader.loadData();
	}


}
