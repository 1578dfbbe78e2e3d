/*
 * Shows a map with layer and locate buttons, centers it on a coordinate passed in the extras and
 * draws a POI list handed over through UserApp city info. onCreate builds a MapController, sets it
 * up as a common map and wires the buttons. onResume centers the map, applies the title, resumes
 * the controller and shows the POIs, in that order. onPause and onStop are passed on to the
 * controller. onNewIntent swaps the intent so that the next onResume reads the new extras.
 */
package com.lorrazo.maps.objmap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.CoordinateHelper;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapActivity;

import java.util.List;

/**
 * 简单的地图应用
 */
public class CommonMapActivity extends NmapMapActivity {

	protected MapController controller;

	protected List<PoiInfo> poiList;

	protected ImageButton layerButton;
	protected ImageButton positionButton;
	protected ImageButton listButton;

	public Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_road_map);
		// The controller has to be initialised and set up before bindViews, because bindViews
		// reads its layer selector, searchLayout and titleLayout.
		controller = new MapController();
		controller.init(this);
		controller.setupCommonMap();
		bindViews();
		intent = getIntent();

	}

	protected void bindViews() {
		layerButton = (ImageButton) findViewById(R.id.layer);
		layerButton.setVisibility(View.VISIBLE);
		layerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.layerSelector.show();
			}
		});

		positionButton = (ImageButton) findViewById(R.id.position);
		positionButton.setVisibility(View.VISIBLE);
		positionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.locate(true);
			}
		});

		listButton = (ImageButton) findViewById(R.id.list);
		// The list button stays hidden and its click handler does nothing.
		listButton.setVisibility(View.GONE);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		drawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		drawer.setVisibility(View.GONE);

		controller.searchLayout.setVisibility(View.GONE);
		controller.titleLayout.setVisibility(View.VISIBLE);
	}

	protected void onResume() {
		super.onResume();
		focusOnCoordinate();
		 Bundle bundle=this.getIntent().getExtras();
		 if(bundle!=null){
			 String title=bundle.getString("title");
			 if(title!=null)
				 controller.titleView.setText(title);
		 }
		controller.resume();

		showPoiList();
	}

	/**
	 * mapX and mapY are parsed with Double.parseDouble, so a non-numeric value throws
	 * NumberFormatException. A coordType of 0 centers directly. A coordType of 1, which is also
	 * the value when the key is absent, goes through reportCommonLocation, and any other value
	 * goes through reportGpsLocation. The callback centers one level below the maximum zoom, or
	 * shows a toast when the converted point is null.
	 */
	private void focusOnCoordinate() {
		Bundle extras = this.getIntent().getExtras();
		if (extras == null)
			return;
		String x = extras.getString("mapX");
		String y = extras.getString("mapY");
		if(x!=null&&y!=null) {
			int cType=1;
			if (extras.containsKey("coordType")) {
				cType = DataUtils.toInt(extras.get("coordType"));
			}
			NmapGeoPoint geoPoint = new NmapGeoPoint(Double.parseDouble(x),
					Double.parseDouble(y));
			if (cType!=0) {
				CoordinateHelper.LocationCallback callback=new CoordinateHelper.LocationCallback() {
					@Override
					public void onLocation(NmapGeoPoint p) {
						if(p!=null)
							controller.centerAt(p, controller.mapView.getNmapMaxZoomLevel()-1);
						else
							UserApp.showShortToast("出现错误: 处理坐标失败");
					}
				};
				CoordinateHelper helper=new CoordinateHelper(this, callback, null);
				if (cType==1)
					helper.reportCommonLocation(geoPoint, 1500);
				else
					helper.reportGpsLocation(geoPoint, 1500);
			} else {
				controller.centerAt(geoPoint, controller.mapView.getNmapMaxZoomLevel()-1);
			}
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

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets focusOnCoordinate and showPoiList read the new extras on the
		// next onResume.
		setIntent(intent);
		this.intent = intent;
	}

	SlidingDrawer drawer;

	/**
	 * The city info list is removed once it is read, so it is consumed a single time and later
	 * resumes redraw the stored poiList. The link line and start/end mark options are on only for
	 * the exact string "YES". coordType defaults to 1. A focusPoiId opens that POI's popup and
	 * hides the drawer.
	 */
	public void showPoiList() {
		if (UserApp.getInstance().getCityInfoObject("POI_INFO_DATA_LIST") != null) {
			poiList = (List<PoiInfo>) UserApp.getInstance().getCityInfoObject(
					"POI_INFO_DATA_LIST");
			UserApp.getInstance().removeCityInfo("POI_INFO_DATA_LIST");
		}

		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null)
			return;
		String focusPoiId = bundle.getString("focusPoiId");
		int defaultPoiIcon = DataUtils.toInt(bundle.get("defaultPoiIcon"));
		String showPoiLinkLine = bundle.getString("showPoiLinkLine");
		String showStartEndMark = bundle.getString("showStartEndMark");
		int cType=1;
		if(bundle.containsKey("coordType"))
			cType=DataUtils.toInt(bundle.get("coordType"));
		controller.showPois(this.poiList, true, defaultPoiIcon,
				"YES".equals(showPoiLinkLine), "YES".equals(showStartEndMark),
				cType);

		// 显示focusPoiId指示的Popup
		if (focusPoiId != null && focusPoiId.length() > 0) {
			controller.showPoiPopup(focusPoiId);
			drawer.setVisibility(View.GONE);
		}

	}

}
