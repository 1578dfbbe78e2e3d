/*
 * Wraps native map library startup and shutdown around one Application context. init stores the
 * listener in a static field, registers handler d with the native engine under id 2000, and then
 * runs b_3.a(c). Only if that succeeds does it start the permission check, register a receiver for
 * connectivity and Wi-Fi state changes, and call start. handleManagerMessage turns incoming
 * messages into permission-state and network-state callbacks. destroy undoes this in order and
 * clears the shared listener and the context.
 */
package com.baidu.mapapi;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.utils.PermissionCheck;
import com.baidu.platform.comapi.a_2;

public class BMapManager implements PermissionCheck.c {
	private a_2 b_3 = null;
	/**
	 * Static, so the latest init replaces the listener for every instance and destroy clears it
	 * for all.
	 */
	static MKGeneralListener a_4 = null;
	private Context c;
	private Handler d = null;
	private b e = null;

	public BMapManager(Context context) {
		// Any non-Application context is rejected with IllegalArgumentException.
		if (context instanceof Application) {
			this.c = context;
			this.e = new b();
		} else
			throw new IllegalArgumentException(
					"BMapManager is a Globle object , context should be a Application context");
	}

	private void a() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		if ((this.c != null) && (this.e != null))
			this.c.registerReceiver(this.e, filter);
	}

	private void b() {
		if ((this.e != null) && (this.c != null))
			try {
				// Android throws IllegalArgumentException for a receiver that is not registered;
				// catching it lets b() run even when init never registered one.
				this.c.unregisterReceiver(this.e);
			} catch (IllegalArgumentException ex) {
			}
	}

	public void destroy() {
		// Stops before detaching the handler and receiver. b_3 is left non-null, while c becomes
		// null.
		stop();
		if (this.d != null) {
			com.baidu.platform.comjni.engine.a.b(2000, this.d);
			this.d = null;
		}
		PermissionCheck.destory();
		b();

		if (this.b_3 != null)
			this.b_3.c();
		a_4 = null;
		this.e = null;
		this.c = null; 
	}

	public Context getContext() {
		return this.c;
	}

	public void handleManagerMessage(Message msg) {
		// Messages are dropped until b_3 exists and the static flag a_2.a_4 is set.
		if ((this.b_3 == null) || (!a_2.a_4))
			return;
		if (msg.what == 2012) {
			if (a_4 != null)
				a_4.onGetPermissionState(msg.arg2);
		} else {
			// arg2 values 2, 404 and 5 are all reported as network state 2; value 3 is reported as
			// 3.
			if ((msg.arg2 == 3) && (a_4 != null))
				a_4.onGetNetworkState(3);
	     	int i = msg.arg2;

			if (((i == 2) || (i == 404) || (msg.arg2 == 5))
					&& (a_4 != null))
				a_4.onGetNetworkState(2);
		}
	}

	public boolean init(MKGeneralListener listener) {
	    if (b_3 == null) {
	        b_3 = new a_2();
	    }
	    a_4 = listener;
	    this.d = new a(this);
		com.baidu.platform.comjni.engine.a.a(2000, this.d);
	    // On failure the handler stays registered, and the permission check, receiver and start
	    // are skipped.
	    if (!b_3.a(c)) {
	        return false;
	    }
		PermissionCheck.init(this.c);
		PermissionCheck.setPermissionCheckResultListener(this);
		a();
		start();
		com.baidu.platform.comapi.d.a.a(this.c);
		if (e != null) {
		    e.a(c);
		}
		return true;
	}

	@Override
	public void onGetPermissionCheckResult(PermissionCheck.b checkResult) {
		if(checkResult != null) {
		    if(this.d != null && checkResult.a != 0) {
		        // A non-zero result code is posted as message 2012 in both arg1 and arg2.
		        // handleManagerMessage reads arg2, and a zero code is never posted.
		        Message.obtain(this.d, 2012, checkResult.a, checkResult.a, null).sendToTarget();
		    }

		    if(checkResult.a == 0) {
		        com.baidu.platform.comapi.d.b.a(checkResult.b, checkResult.c);
		    } else {
		        Log.e("baidumapsdk", "Authentication Error " + checkResult.toString());
		    }
		}
	}

	public boolean start() {
		// Needs b_3, which init creates, whereas stop tolerates a null b_3 and returns false.
		return this.b_3.a();
	}

	public boolean stop() {
		return this.b_3 != null ? this.b_3.b() : false;
	}

	static {
		// Loads the native library when the class is first initialised, before any native call
		// runs.
		System.loadLibrary("BaiduMapSDK_v2_4_2");
	}
}
