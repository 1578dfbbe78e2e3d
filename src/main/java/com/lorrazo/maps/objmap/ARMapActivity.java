/*
 * Shows a full-screen camera preview and, once a position is known, overlays a PoiView that draws
 * nearby points using the latest orientation sensor values. onCreate reads a starting address and
 * coordinates from the intent extras and stacks the preview surface and a text view in a
 * FrameLayout. onResume registers the sensor listener and starts a loop that posts message 1 every
 * 10 seconds, and the handler answers that message by calling requestLocation. Each accepted fix
 * updates currentX, currentY and currentAddress, then rebuilds the overlay through showPoiView.
 * onPause unregisters the sensor and cancels the loop.
 */
package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.maps.R;
import com.lorrazo.maps.ar.ArPoi;
import com.lorrazo.maps.ar.CameraPreviewCallback;
import com.lorrazo.maps.ar.PoiView;

import java.util.List;

/**
 * <p>说明: 实时获得照相设备的画面来显示 </p>
 */
public class ARMapActivity extends Activity {

	FrameLayout mapLayout;
	private TextView infoView;
	private SensorManager sensorManager;
	private PoiView poiView;
	/**
	 * Replaced by each sensor event and passed to every new PoiView when it is built.
	 */
	private float[] sensorValues;
	private List<ArPoi> poiList;
	private double currentX;
	private double currentY;
	private Thread locationThread;
	
	/**
	 * Set only when onResume gets through registration, so onPause unregisters only after a
	 * registration attempt completed.
	 */
	private Boolean sensorRegistered = false;
	private final SensorListener sensorListener = new SensorListener() {
		public void onSensorChanged(int sensors, float[] values) {
			// Keeps the newest values and asks the overlay to redraw; before the first fix poiView
			// is null and only the values are stored.
			sensorValues = values;
			if(poiView != null){
				poiView.invalidate();
			}
		}
		public void onAccuracyChanged(int sensor, int accuracy) {
		}
	};
	
	private String currentAddress = null;
	
	/**
	 * Message 1 triggers a location request; the no-argument Handler binds to the looper of the
	 * thread that builds the activity.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				requestLocation();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The first run happens on the thread made by startRefresh; after that it reposts itself
	 * through the handler every 10000 ms, so later runs happen on the handler's thread, and each
	 * run sends message 1.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
			handler.postDelayed(this, 10000);
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//隐藏标题栏和显示层
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.act_armap);

        // A non-empty curLocAddr seeds the position; currentAddress also acts as the flag that
        // showPoiView checks before it draws anything.
        Bundle bundle=this.getIntent().getExtras();
        if(bundle!=null){
        	//显示当前位置
        	String curAddr=bundle.getString("curLocAddr");
        	if(curAddr != null && curAddr.length()>0){
	        	currentAddress=curAddr;
	        	currentX = DataUtils.toDouble(bundle.get("curLocX"));
	        	currentY = DataUtils.toDouble(bundle.get("curLocY"));
        	}
        }
        
        mapLayout = (FrameLayout) findViewById(R.id.MainLayout);
        // The surface is added first so that infoView and any later PoiView stack above the camera
        // picture in the FrameLayout.
        SurfaceView surface = new SurfaceView(this);
        SurfaceHolder holder = surface.getHolder();
        holder.addCallback(new CameraPreviewCallback());

        // Deprecated
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mapLayout.addView(surface, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        infoView = new TextView(this);
		mapLayout.addView(infoView, new ViewGroup.LayoutParams(
	        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	}

	protected void onResume() {
		super.onResume();
		
		if (sensorManager != null) {
        	// Both branches register the same listener for SENSOR_ORIENTATION, and the checks only
        	// require that the named sensor exists. A failed registration shows a toast and
        	// returns before startRefresh, so no location loop starts.
        	if(sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0){
				if (!sensorManager.registerListener(sensorListener,
						SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME)) {
	            	Toast.makeText(this, "MAGNETIC_FIELD Reg Error", Toast.LENGTH_SHORT).show();
	            	return;
	            }
        	}
			if(sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0){
				if (!sensorManager.registerListener(sensorListener,
						SensorManager.SENSOR_ORIENTATION,
						SensorManager.SENSOR_DELAY_GAME)) {
	    			Toast.makeText(this, "ACCELEROMETER Reg Error", Toast.LENGTH_SHORT).show();
	    			return;
	    		}
			}
            sensorRegistered = true;
        }
        
        startRefresh();
	}
	
	/**
	 * Errors are ignored. A fix with x or y equal to 0 is dropped and the previous position is
	 * kept. An empty address becomes the label "我的位置", so showPoiView's non-empty check passes.
	 * The final argument 1 is passed through unchanged.
	 */
	public void requestLocation(){
		MapLocationUtil.locate(this, new LocationHelper.LocationListener() {
			public void onError(String msg) {

			}
			public void onLocated(double x, double y, String address,
						  String desc) {
				if(x == 0 || y == 0)return;
				currentX = x;
				currentY = y;
				currentAddress = address;
				if(currentAddress == null || currentAddress.length()==0){
					currentAddress = "我的位置";
				}
				showPoiView();
			}
			public void onCancel() {
				UserApp.showShortToast("已取消定位操作");
			}
		}, 1);
	}
	
	/**
	 * Draws nothing until an address is known. When the shared "NEAR_POI_LIST" entry exists it
	 * becomes poiList; otherwise the list from an earlier call is reused. Index 0 always holds the
	 * current position.
	 */
	private void showPoiView(){
		if(currentAddress != null && currentAddress.length() > 0){
			if(UserApp.getInstance().getCityInfoObject("NEAR_POI_LIST")!=null){
				poiList = (List<ArPoi>)UserApp.getInstance().getCityInfoObject("NEAR_POI_LIST");
				ArPoi poi = new ArPoi(currentX, currentY, currentAddress);
				poiList.set(0, poi);
			}
			if(poiList != null && poiList.size() > 0){
				//更新第一位置的数据
				ArPoi poi = new ArPoi(currentX, currentY, currentAddress);
				poiList.set(0, poi);
				
				// The old overlay is removed first so that only one PoiView sits on the preview.
				if(poiView != null){
					mapLayout.removeView(poiView);
				}
				poiView = new PoiView(this, poiList, sensorValues);
				mapLayout.addView(poiView, new ViewGroup.LayoutParams(
		        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				
			}
		}
	}
	
	public void startRefresh() {
		// Each onResume makes a new thread, and that thread only carries out the first run of
		// refreshTask.
		locationThread = new Thread(refreshTask);
		locationThread.start();
	}

	public void stopRefresh() {
		if (handler != null && refreshTask != null) {
			// Cancels the pending repost of refreshTask; both onPause and onStop call this method.
			handler.removeCallbacks(refreshTask);
		}
	}
	
	@Override
	protected void onPause() {
		if (sensorManager != null && sensorRegistered) {
            sensorManager.unregisterListener(sensorListener);
            sensorRegistered = false;
        }
		stopRefresh();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		stopRefresh();
		super.onStop();
	}
	
}
