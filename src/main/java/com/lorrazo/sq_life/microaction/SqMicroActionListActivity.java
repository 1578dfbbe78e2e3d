/*
 * Hosts the micro-action list screen. It reads pageType from the intent to pick the title, the add
 * button's visibility and the item binder's mode. It then installs a MicroActionItemBinder in the
 * list fragment's adapter and writes QID, SQID and CVID extras onto its own intent. The list
 * reloads only when a key built from the user id key and the per-user "MICROACTIONLIST_" counter
 * changes. onResume and the binder's refresh callback both call reloadList, so a successful like
 * or claim, which bumps that counter, causes one reload. initPageType runs before initList because
 * the binder copies pageType as its view mode.
 */
package com.lorrazo.sq_life.microaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.activity.CommCtPgListFragment;
import com.lorrazo.sq_common.activity.CommCtListAdapter;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.zyservice.SqGjApplyWishActivity;
import com.lorrazo.sq_life.zyservice.WishItemBinder;

//微行动
public class SqMicroActionListActivity extends CtFragmentActivity implements WishItemBinder.OnRefreshListener{
	/**
	 * Starts empty, while every built key begins with "UID=", so the first reloadList always
	 * reloads.
	 */
	private String lastKey="";
    private CommCtPgListFragment listFragment;
    /**
     * "0" is the default; "1" retitles the screen and hides the add button.
     */
    private String pageType="0";
    /**
     * Routes command URLs from the tag UI to handleUrl.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity theAct, View view, String url) {
            return handleUrl(view,  url);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_microaction_list);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "微行动");
        initPageType();
        initList();
    }
    private void initPageType(){
    	if(getIntent().hasExtra("pageType"))
    		pageType=getIntent().getStringExtra("pageType");
    	if(pageType.equals("1")){
    		CtActEnvHelper.setViewValue(this, "middle_title", "我的微行动");
    		findViewById(R.id.iv_add).setVisibility(View.GONE);
    	}
	}
	

	private void initList() {
		// The casts assume the fragment's header adapter is a CommCtListAdapter. The new binder is
		// initialised with this activity and the fragment's loader before its listener and mode
		// are set.
		listFragment=(CommCtPgListFragment) findFragment(R.id.frg_xlist);
		((CommCtListAdapter)listFragment.headerAdapter).msgHelper=new MicroActionItemBinder();
		((CommCtListAdapter)listFragment.headerAdapter).msgHelper.init(SqMicroActionListActivity.this, listFragment.listLoader);
		((MicroActionItemBinder)((CommCtListAdapter)listFragment.headerAdapter).msgHelper).setRefreshListener(this);
		((MicroActionItemBinder)((CommCtListAdapter)listFragment.headerAdapter).msgHelper).setViewMode(pageType);
		listFragment.setExtraParams("type="+1);
		listFragment.urlExecEvent=urlExecEvent;
		Intent intent=getIntent();
		// The check is on the current XqId, but QID takes getCurSqPId; when no XqId exists, both
		// extras become "0".
		if(OrgStore.getCurXqId()!=null){
			intent.putExtra("QID", OrgStore.getCurSqPId());
		    intent.putExtra("SQID", OrgStore.getCurXqId()); 
		}else{
			intent.putExtra("QID", "0");
		    intent.putExtra("SQID", "0"); 
		}
		// CVID is "711064" for mode "0" and "711063" for any other mode.
		if(pageType.equals("0")){
		intent.putExtra("CVID", "711064");}
		else  intent.putExtra("CVID", "711063");
	
	}
     
    protected boolean handleUrl(View view, String url) {
    	boolean ret = false;
        if (url.startsWith("cmd://add/")) {
        	
        	UserApp.gotoUrlWithContext(SqMicroActionListActivity.this,"act://"+SqGjApplyWishActivity.class.getName()+"/?pageType=1");
           
            ret = true;
        }	
        return ret;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        PageTrackHelper.onPageResume(this);
        reloadList();
    }
    /**
     * For example, key "u7" with counter 3 gives "UID=u7&DTID=3". After a like bumps the counter
     * to 4, the key differs and reloadData(true) runs; resuming with the counter unchanged skips
     * the reload.
     */
    public void reloadList() {
        String key = "UID=" + UserApp.getInstance().getUserIdKey() + 
                "&DTID=" + UserApp.getInstance().getDataUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId()); 
        if(!lastKey.equals(key)){
            lastKey = key;
            listFragment.reloadData(true);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        PageTrackHelper.onPagePause(this);  
    }

	@Override
	public void onRefresh() {
		reloadList();
	}
    
}
