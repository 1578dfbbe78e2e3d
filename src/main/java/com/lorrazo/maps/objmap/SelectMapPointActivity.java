/*
 * Lets the user pick a map point. A long press places a popup at the touched geographic point.
 * Tapping the popup converts the point to the requested coordinate type and returns it to the
 * caller as x, y and param. A touch more than 700 ms after the popup was placed dismisses it.
 * onCreate copies the cityGeoInfo and cityCode extras into UserApp city info as SEL_CITY_GEO and
 * SEL_CITY_CODE, and onStop resets SEL_CITY_GEO to an empty string.
 */
package com.lorrazo.maps.objmap;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.CoordinateHelper;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapActivity;
import com.lorrazo.maps.nmap.PoiPopup;

/**
 * 选择地图上的一点
 */
public class SelectMapPointActivity extends com.lorrazo.maps.nmap.NmapMapActivity {

    private MapController controller;

    private PoiPopup popup;

    private NmapGeoPoint selectedPoint;

    /**
     * The time of the last call to showSelectPopup; the touch listener compares against it.
     */
    private long lastTouchTime;
    
    /**
     * 0 returns the map point unchanged, 1 uses reportCommonOffsetLocation, and any other value
     * uses reportGpsOffsetLocation.
     */
    private int coordType = 1;  //请求返回的坐标类型
    private String param;
    
    @Override
    public void onCreate(Bundle icicle) {
        setTrackingEnabled(true);
        super.onCreate(icicle);
        setContentView(R.layout.act_map_point_select);
        controller = new MapController();
        controller.init(this);
        controller.setupPoiMap();
        // Automatic locating is turned off after setup, so only the position button locates the
        // map.
        controller.autoLocate = false;
        
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
            	// The long press takes the last touch point on the map view and converts it from
            	// screen pixels to a geographic point.
            	Point p = controller.mapView.getLastTouchPoint();
                NmapGeoPoint geoPoint = controller.mapView.screenToGeo(p.x,p.y);
                showSelectPopup(geoPoint);
                return true;
            }
        };
        controller.mapView.setOnLongClickListener(longClick);
        
        View.OnTouchListener touch = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
                // Touches within 700 ms of placing the popup keep it, so the end of the long press
                // itself does not close it. The field popup is kept after dismissal, so the next
                // long press reuses it. Returning false lets the map still handle the event.
                if (selectedPoint != null && popup != null) {
                    if (System.currentTimeMillis() - lastTouchTime > 700) {
                        selectedPoint = null;
                        controller.mapView.removeExtraView(popup.getRootView());
                    }
                }
                return false;
            }
        };
        controller.mapView.setOnTouchListener(touch);
        bindViews();
        Bundle bundle=this.getIntent().getExtras();
        if(bundle!=null){
        	if(bundle.containsKey("reqCoordType"))
				coordType=DataUtils.toInt(bundle.get("reqCoordType"));
            String title=bundle.getString("title");
            if(title!=null && title.length()>0)
                controller.titleView.setText(title);
            param = bundle.getString("param");
            // Defaults to an empty string so that returnResult always puts a non-null param.
            if(param==null)
            	param = "";
            UserApp.getInstance().setCityInfo("SEL_CITY_GEO", bundle.getString("cityGeoInfo"));
            UserApp.getInstance().setCityInfo("SEL_CITY_CODE", bundle.getString("cityCode"));
        }
    }

    protected void bindViews() {
        controller.titleLayout.setVisibility(View.VISIBLE);
        controller.titleView.setText("在地图上选取");
        if(controller.titleRightView!=null){
            controller.titleRightView.setVisibility(View.GONE);
        }
        ImageButton positionButton = (ImageButton) findViewById(R.id.position);
        positionButton.setVisibility(View.VISIBLE);
        positionButton.setBackgroundResource(R.drawable.icon_positioning);
        positionButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                controller.locate(true);
            }
        });
    }
    
    protected void onResume() {
        super.onResume();
        controller.resume();
        recenterMap();
    }
    
    @Override
    protected void onDestroy() {
        onDetachedFromWindow();
        super.onDestroy();
    }
    
    private void recenterMap(){
        // Refreshes the location overlay 200 ms later, on a Handler bound to the main thread.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                controller.locationOverlay.refresh();
            }
        }, 200);
    }
    
    @Override
    protected void onPause() {
        // Removes the popup and clears it, so the first long press after resuming builds a new
        // one.
        if (popup != null) {
            controller.mapView.removeExtraView(popup.getRootView());
            popup = null;
        }
        controller.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        UserApp.getInstance().setCityInfo("SEL_CITY_GEO", "");
        controller.stop();
        super.onStop();
    }

    /**
     * 在选中的点弹出气泡框，点击气泡框即选择此点
     * @param geoPoint
     */
    public void showSelectPopup(NmapGeoPoint geoPoint){
        // The click listener reads selectedPoint when the click happens, so a reused popup always
        // returns the latest point, not the point where it was first built.
        selectedPoint = geoPoint;
        lastTouchTime = System.currentTimeMillis();  
        if (popup == null) {
            // Only the first popup clears all extra views from the map. After that, the else
            // branch removes the existing view and shows it again at the new point.
            controller.mapView.removeAllExtraViews();
            // 初始化popup
            PoiPopup poiPopup = new PoiPopup(this);
            poiPopup.setTitle("点击即可选择此点");
            poiPopup.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	convertPoint(selectedPoint);
                }
            });
            poiPopup.setRightButton(true, R.drawable.map_switch_icon, null);
            
            controller.mapView.showInfoWindow("点击即可选择此点",poiPopup.getRootView(),geoPoint);
            popup = poiPopup;
        }else {
            controller.mapView.removeExtraView(popup.getRootView());
            controller.mapView.showInfoWindow(popup.getTitle(),popup.getRootView(),geoPoint);
        }
    }
    
    protected void convertPoint(NmapGeoPoint geoPoint){
		if (coordType==0) {
			returnResult(geoPoint);
			return;
		}
		CoordinateHelper.LocationCallback callback=new CoordinateHelper.LocationCallback() {
			@Override
			public void onLocation(NmapGeoPoint p) {
				if(p!=null)
					returnResult(p);
				else
					UserApp.showShortToast("出现错误: 转换坐标失败");
			}
		};
		CoordinateHelper helper=new CoordinateHelper(this, callback, null);
		if (coordType==1)
			helper.reportCommonOffsetLocation(geoPoint, 1500);
		else
			helper.reportGpsOffsetLocation(geoPoint, 1500);
	}
    
    /**
     * Divides the E6 integers by 1E6 to get degrees; for example, longitudeE6 116397000 becomes
     * 116.397. Sets RESULT_OK and closes the activity.
     */
    protected void returnResult(NmapGeoPoint p){
        Intent intent = new Intent();
        intent.putExtra("x",p.getLongitudeE6()*1.0/1E6);
        intent.putExtra("y",p.getLatitudeE6()*1.0/1E6);
        intent.putExtra("param", param);
        setResult(RESULT_OK,intent);
        finish();
	}
}
