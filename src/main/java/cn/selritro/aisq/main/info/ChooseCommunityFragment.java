/*
 * Browses a tree of communities one level at a time in a list. It starts at parent id 0, and
 * loadLevel moves to the children of a given id. When a page arrives, onListLoaded fills each
 * row's display name, records which parent id was loaded at which level, and shows a back header
 * row only below the root. joinCommunity posts a membership record that holds the organization id
 * plus the current user's id and name.
 */
package cn.selritro.aisq.main.info;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.list.PullListFragment;

import java.util.HashMap;
import java.util.Map;

public class ChooseCommunityFragment extends PullListFragment {
	public int level = 0;
	/**
	 * Maps each level to the parent id that was loaded there; level 0 maps to "0".
	 */
	public SparseArray<String> levelNames = new SparseArray<String>();
	{ dataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=10324&pid=0"; }
	String parentId = "0";
	/**
	 * Level of a pending load. A value of zero or more tells onListLoaded to record it, and -1
	 * means it has already been recorded. It starts at 0, so the first load records the root.
	 */
	int queryType = 0;
	private View headerView=null;
	public int chooseType=0;
	
	@Override
	protected final void initLoaderAndAdapter() {
		// Seeds the root entry before the base class sets up loading.
		levelNames.put(0, "0");
		super.initLoaderAndAdapter();
		headerAdapter = new CommunityListAdapter(this);
	}

	@Override
	protected final void refreshList() {
		super.refreshList();
		refreshLayout.setOnItemClickListener(new CommunityItemClickListener(this));
	}
	@Override
	protected final void onListLoaded() {
		for(Map<String,Object> item:listLoader.getDataList()){
			String name = DataUtils.toStr(item.get("名称"));
			String shortName;
			// Uses the short name unless it is missing or empty, so a row with short name "" and
			// name "X" displays "X".
			if(item.get("名称简称")==null||(shortName=DataUtils.toStr(item.get("名称简称"))).length()<=0)shortName = name;
			item.put("显示名称", shortName);
		}
		super.onListLoaded();
		if(queryType>=0){
			level = queryType;
			levelNames.put(level, parentId);
			queryType = -1;
		}
		if(headerView==null){
			// The header is inflated once and reused; its text is the back-to-upper-level label.
			headerView = getActivity().getLayoutInflater().inflate(R.layout.act_choose_community_item,null);
			((TextView)(headerView.findViewById(R.id.textView))).setText("返回上一级");
			headerView.setOnClickListener(new BackHeaderClickListener(this));
		}
		// Removing before re-adding keeps the header from being added twice across reloads and
		// drops it at level 0.
		refreshLayout.removeHeaderView(headerView);
		if(level>0){
			refreshLayout.addHeaderView(headerView);
		}
		refreshLayout.setSelection(0);
	}

	// loads the entries below parentId; level 3 is queried by QID
	static void loadLevel(ChooseCommunityFragment fragment, String parentId, int level) {
		// For example, loadLevel(f, "12", 2) reloads with pid=12. Once loaded, level becomes 2 and
		// levelNames maps 2 to "12". Level 3 uses a different query keyed by QID.
		fragment.queryType = level;
		fragment.parentId = parentId;
		if(level==3){
			fragment.dataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=11141&addparam_QID="+parentId;
		}else{
			fragment.dataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=10324&pid="+parentId;
		}
		fragment.reloadData(false);
	}

	static void joinCommunity(ChooseCommunityFragment fragment, String orgId) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new JoinCommunityEvent(fragment));
		// The record is created with ctAction=NewAndSave.
		loader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=10722";
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("main.组织编号", orgId);
		params.put("main.成员编号", UserApp.getInstance().getUserId());
		params.put("main.成员名称", UserApp.getInstance().getUserName());
		loader.postParams = params;
		loader.cacheExpireTm = 0L;
		// The loader is fully configured before loadData starts the post, and JoinCommunityEvent
		// receives its result.
		loader.init(fragment.getActivity(), 1);
		loader.loadData();
	}
	
}
