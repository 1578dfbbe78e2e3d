package com.lorrazo.sq_life;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtListViewAdapter;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.OrgStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the property services of the current community and shows one service's details in the same
 * screen. onCreate sets up the XListView with a CtListViewAdapter bound to the shared items list,
 * then loads the list with a PropertyListDataEvent as the callback. loadPropertyDetail fetches a
 * single service into a PropertyDetailDataEvent. The detail* and photo fields are kept so those
 * callbacks can fill them. onBackPressed turns the detail view back into the list before it lets
 * the activity close.
 */
public class SqPropertyServicesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_services);
		CtActEnvHelper.createCtTagUI(this,null,urlExecEvent);
		CtActEnvHelper.setViewValue(this,"middle_title","物业服务");
		detailView = findViewById(R.id.layout_detail);
		detailNameView = (TextView)findViewById(R.id.tv_detail_name);
		detailTypeView = (TextView)findViewById(R.id.tv_detail_type);
		detailPhoneView = (TextView)findViewById(R.id.tv_detail_phone);
		detailAddressView = (TextView)findViewById(R.id.tv_detail_address);
		photoView = (ImageView)findViewById(R.id.iv_photo);
		listView = (XListView)findViewById(R.id.lv_property);
		// Pull-to-refresh and load-more are both off, so the list comes only from the single load
		// at the end of onCreate.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
        // On a fresh activity the adapter field is always null here, so this block runs on every
        // onCreate.
        if(adapter == null){
            adapter = new CtListViewAdapter();
            adapter.setTheAct(this);
            adapter.setItemLayoutId(R.layout.item_property_service);
            // The adapter gets the items field itself, so filling items later changes what the
            // adapter shows.
            adapter.setItemList(items, false);
            listView.setEmptyText("暂无物业服务数据");
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(new PropertyItemClickListener(this));
		CtUrlDataLoader cdl = new CtUrlDataLoader();
		cdl.setCtDataEvt(new PropertyListDataEvent(this));
		// The community id is concatenated as is; if getCurSqId() returns null, the URL carries
		// the text "null".
		cdl.custDataUrl = UserApp.getBaseUrl()
				+ "wisq_apidata.nx?api_act=property/lists&community_id="+ OrgStore.getCurSqId();
		cdl.needVerifyCode = true;
		// The list and detail requests both set needVerifyCode to true and cacheExpireTm to 0L.
		cdl.cacheExpireTm = 0L;
		cdl.init(this, 1);
		cdl.loadData();
	}

    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    XListView listView;
    CtListViewAdapter adapter;
	View detailView;
	TextView detailNameView;
	TextView detailTypeView;
	TextView detailPhoneView;
	TextView detailAddressView;
	ImageView photoView;

	@Override
	protected void onResume() {
		// The app-wide resume and pause hooks are called before the matching super call, in the
		// same order as the other activities here.
		UserApp.getInstance().onActResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		UserApp.getInstance().onActPause(this);
		super.onPause();
	}

	// Loads the details of one property service
	void loadPropertyDetail(String propertyId) {
		CtUrlDataLoader cdl = new CtUrlDataLoader();
		cdl.setCtDataEvt(new PropertyDetailDataEvent(this));
		cdl.custDataUrl = UserApp.getBaseUrl()
				+ "wisq_apidata.nx?api_act=property/detail&propertyid=" + propertyId;
		cdl.needVerifyCode = true;
		cdl.cacheExpireTm = 0L;
		cdl.init(this, 1);
		cdl.loadData();
	}
	
	@Override
	public void onBackPressed() {
		// Back only returns to the list when the detail is VISIBLE and the list is GONE; any other
		// combination falls through to the default behaviour.
		if(detailView.getVisibility()==View.VISIBLE && listView.getVisibility()==View.GONE)
		{
			detailView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}else {
			super.onBackPressed();
		}
	}
	
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new PropertyServicesUrlExecEvent(this);
}
