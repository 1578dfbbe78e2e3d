/*
 * Shows search results as POIs on a map. loadPois picks the list from the first source present:
 * the city info entry "POI_INFO_DATA_LIST", which is removed once read; then the serializable
 * "POI_INFO_LIST" extra, converted by PoiInfo.fromMapList; then a single POI built from the POI_X,
 * POI_Y, POI_NAME and POI_CLICK_URL extras. The list is loaded only once per activity instance.
 * onPause and onStop are passed on to the MapController.
 */
package com.lorrazo.maps.objmap;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.NmapMapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询结果地图
 */
public class PoiMapActivity extends NmapMapActivity {

    public List<PoiInfo> poiList = null;
	public MapController controller;
	private TextView titleView;

	protected SlidingDrawer drawer;
	
	protected boolean loaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTrackingEnabled(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_poi_map);
		controller = new MapController();
		controller.init(this);
		controller.setupPoiMap();
		bindViews();
	}

	/**
	 * Each optional view is null-checked, so a layout without it is skipped. The left layout
	 * closes the activity and the right layout is hidden.
	 */
	protected void bindViews() {
		titleView = (TextView) findViewById(R.id.middle_title);
		titleView.setText("查询结果");
		
		ImageView rightImg = (ImageView) findViewById(R.id.more_city);
		if(rightImg != null){
			rightImg.setVisibility(View.GONE);
		}
		
		View leftLayer = (View) findViewById(R.id.left_layout);
		if(leftLayer != null){
			leftLayer.setVisibility(View.VISIBLE);
			leftLayer.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		View rightLayer = (View) findViewById(R.id.right_layout);
		if(rightLayer != null){
			rightLayer.setVisibility(View.GONE);
		}
		
		//点击定位图标,则地图定位在当前位置
        ImageButton positionButton = (ImageButton) findViewById(R.id.position);
        if(positionButton != null){
        	positionButton.setVisibility(View.VISIBLE);
        	positionButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                  controller.locate(true);
                }
            });
        }

		drawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
	}
	
	@Override
	protected void onDestroy() {
		// onDetachedFromWindow is called explicitly before the superclass teardown.
		onDetachedFromWindow();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The controller resumes before loadPois, and super.onResume runs last.
		controller.resume();
		loadPois();
		super.onResume();		
	}

	public void loadPois() {
		// loaded is set before any check, so a missing bundle or list is not tried again on later
		// resumes.
		if(loaded){  //地图如果输入已经完成,则不再处理
			return;
		}
		loaded = true;
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null) {
			return;
		}
		String title = bundle.getString("title");
		if (UserApp.getInstance().getCityInfoObject("POI_INFO_DATA_LIST") != null) {
			poiList = (List<PoiInfo>) UserApp.getInstance().getCityInfoObject("POI_INFO_DATA_LIST");
			UserApp.getInstance().removeCityInfo("POI_INFO_DATA_LIST");
		} else {
			List plist = (List) getIntent()
					.getSerializableExtra("POI_INFO_LIST");
			if (plist != null) {
				poiList = PoiInfo.fromMapList(plist);
			} else {
				String poiX = getIntent().getStringExtra("POI_X");
				String poiY = getIntent().getStringExtra("POI_Y");
				String poiName = getIntent().getStringExtra("POI_NAME");
				String poiClickUrl = getIntent().getStringExtra("POI_CLICK_URL");
				// Both coordinates must be non-empty, and the name falls back to the title. For
				// example, POI_X="120.1", POI_Y="30.2" and no POI_NAME give one "SIMPLE" POI named
				// after the title.
				if (poiX != null && poiX.length() > 0) {
					if (poiY != null && poiY.length() > 0) {
						if (poiName == null || poiName.length() == 0)
							poiName = title;
						poiList = new ArrayList();
						PoiInfo info = new PoiInfo();
						info.setName(poiName);
						info.setCoordX(poiX);
						info.setCoordY(poiY);
						info.setTypeCode("SIMPLE");
						info.clickUrl = poiClickUrl;
						poiList.add(info);
					}
				}
			}
		}
		if (poiList == null) {
			return;
		}
		String focusPoiId = bundle.getString("focusPoiId");
		if(title != null){
			titleView.setText(title);
		}
		int defaultPoiIcon = DataUtils.toInt(bundle.get("defaultPoiIcon"));
		String showPoiLinkLine = bundle.getString("showPoiLinkLine");
		String showStartEndMark = bundle.getString("showStartEndMark");
		int cType=1;
		if(bundle.containsKey("coordType"))
			cType=DataUtils.toInt(bundle.get("coordType"));
		// The two options are on only for the exact string "YES"; coordType defaults to 1 when the
		// key is absent.
		this.controller.showPois(this.poiList, true, defaultPoiIcon, "YES".equals(showPoiLinkLine), "YES".equals(showStartEndMark), cType);
		// 显示focusPoiId指示的Popup
		if (focusPoiId != null && focusPoiId.length() > 0 ) {
			this.controller.showPoiPopup(focusPoiId);
			drawer.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onPause() {
		
		controller.pause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		controller.stop();
		super.onStop();
	}

}
