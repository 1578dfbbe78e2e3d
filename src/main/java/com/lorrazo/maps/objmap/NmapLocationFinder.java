/*
 * Gets one position fix from a LocationTracker and hands it to a LocationListener, optionally with
 * a resolved address and converted coordinates. startLocating starts the tracker and the timeout.
 * Tracker callbacks feed onLocation, which stores the coordinates and posts MSG_LOCATED from a
 * background thread. The handler then either runs an AddressQuery or goes straight to
 * deliverResult, which checks the point and may convert it through CoordinateHelper. The shared
 * cancelled flag, the progressDialog field and the stored coordinates tie these steps together, so
 * every path clears pending messages and dismisses the dialog before it reports.
 */
package com.lorrazo.maps.objmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.baidu.location.BDLocation;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.helpers.LocationHelper;
import com.lorrazo.maps.nmap.CoordinateHelper;
import com.lorrazo.maps.nmap.LocationTracker;
import com.lorrazo.maps.nmap.NmapGeoPoint;

public class NmapLocationFinder extends LocationHelper {
	// handler message codes
	private static final int MSG_LOCATED = 3000;
	private static final int MSG_LOCATION_FAIL = 1001;
	private static final int MSG_LOCATION_TIMEOUT = 3001;
	/**
	 * Posted 1800 ms after the dialog is shown, and makes the transparent dialog visible; a fix
	 * arriving sooner removes it, so the spinner never appears.
	 */
	private static final int MSG_SHOWPROGRESS_TIMEOUT = 3002;

	/**
	 * Coordinates of the accepted fix, written by onLocation and read when MSG_LOCATED is handled;
	 * the initial 0 values fail the near-zero check in deliverResult.
	 */
	private double longitude = 0;
	private double latitude = 0;
	/**
	 * Filled only by the address query callback, with the full address.
	 */
	public String address;
	private ProgressDialog progressDialog = null;
    protected LocationTracker locator;
	private String displayName;
    /**
     * Passing a listener turns on address mode 1 and the progress dialog; a null listener gets
     * neither. coordType 0 keeps raw coordinates, 1 applies the common offset and any other value
     * applies the GPS offset.
     */
    public static void launch(Context ctx, LocationListener listener, int coordType) {
        NmapLocationFinder nf = new NmapLocationFinder();
        if (listener != null)
            nf.addrMode = 1;
        nf.coordType = coordType;
        nf.startLocating(ctx, listener, listener != null);
    }

    @Override
    public void startLocating(Context context, final LocationListener listener, boolean showProgress) {
        super.startLocating(context, listener, showProgress);
        // Reset after the base call so a reused finder does not carry the previous label into the
        // next result.
        displayName = null;
        this.showProgress = showProgress;
		if (showProgress) {
            progressDialog = UserApp.createProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
			progressDialog.setMessage("正在获取位置...");
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i,
                        KeyEvent keyEvent) {
					// Back consumes the key and cancels fully: it drops both timeouts so neither
					// fires after cancel, then notifies onCancel.
					if (i == KeyEvent.KEYCODE_BACK) {
						cancelled = true;
						handler.removeMessages(MSG_LOCATION_TIMEOUT);
						handler.removeMessages(MSG_SHOWPROGRESS_TIMEOUT);
						dismissDialog();
						if (NmapLocationFinder.this.listener != null)
							NmapLocationFinder.this.listener.onCancel();
						return true;
					}
					return false;
				}
			};
			progressDialog.setOnKeyListener(keyListener);
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
					// Clearing the field first keeps dismissDialog from dismissing twice; the
					// tracker then stops whichever path closed the dialog.
					progressDialog = null;
					stopLocating();
                }
            };
            progressDialog.setOnDismissListener(dismissListener);
            // keep the dialog invisible until the show-progress delay has passed
            android.view.Window window = progressDialog.getWindow();
            android.view.WindowManager.LayoutParams wl = window.getAttributes();
            // Zero alpha and zero dim keep the dialog invisible until MSG_SHOWPROGRESS_TIMEOUT
            // raises alpha to 1.
            wl.alpha = 0.0f;
            wl.dimAmount = 0.0f;
            window.setAttributes(wl);
			UserApp.showDialog(progressDialog);
            handler.sendMessageDelayed(Message.obtain(handler,
                    MSG_SHOWPROGRESS_TIMEOUT), 1800);
		}

        boolean isRunning = LocationHelper.running;
        // Both update and first-fix events go to onLocation, which accepts them only while
        // remainingFixes is above zero.
        LocationTracker.LocationTrackerCallback callback = new LocationTracker.LocationTrackerCallback() {
            @Override
            public void onUpdate(NmapGeoPoint location) {
                onLocation(location);
            }

            @Override
            public void onFirstFix(NmapGeoPoint location) {
                onLocation(location);
            }

            @Override
            public void onStart() {
                dismissDialog();
                if(NmapLocationFinder.this.listener!=null)
                    NmapLocationFinder.this.listener.onError("Location not found");
            }
        };

        String mapKey = "";
        locator = new LocationTracker(context, callback, mapKey);
        locator.start();
        // A timeoutMillis of zero or less sets no timeout, so only a fix or a cancel ends the
        // attempt.
        if (timeoutMillis > 0)
            handler.sendMessageDelayed(Message.obtain(handler,MSG_LOCATION_TIMEOUT),timeoutMillis);
    }

    @Override
    public boolean cancel() {
        // Unlike the back-key path, this cancel does not call the listener's onCancel.
        cancelled = true;
        handler.removeMessages(MSG_LOCATION_TIMEOUT);
        handler.removeMessages(MSG_SHOWPROGRESS_TIMEOUT);
        dismissDialog();
        if (locator != null)
            locator.stop();
        return true;
    }

    @Override
    public void stopLocating() {
        if(locator!=null)
            locator.stop();
    }

    public void onLocation(NmapGeoPoint loc){
        // Drops fixes after cancel and null points, and drops them once the fix budget is used; a
        // point without a BDLocation in its tag is ignored too.
        if(cancelled || loc==null || remainingFixes<=0) return;
        BDLocation bdLoc =(BDLocation)loc.tag;
        if(bdLoc==null) return;
        latitude = bdLoc.getLatitude();
        longitude = bdLoc.getLongitude();
        // For example, a budget of 1 becomes 0 here, so later tracker callbacks return at the
        // guard above.
        remainingFixes--;
        stopLocating();
        // cancelled is checked again on the worker thread; the handler, built without an explicit
        // Looper, runs handleMessage on the thread that created this finder.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                handler.sendMessage(Message.obtain(handler,
                        MSG_LOCATED));
            }
        }).start();
        return;
    }

	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == MSG_LOCATED) {
				// Removing the timeout first stops a late MSG_LOCATION_TIMEOUT from reporting an
				// error after a success.
				handler.removeMessages(MSG_LOCATION_TIMEOUT);
                handler.removeMessages(MSG_SHOWPROGRESS_TIMEOUT);
				stopLocating();
				// A finishing activity counts as a cancel, so nothing is shown or delivered to it.
				if (context instanceof Activity && ((Activity) context).isFinishing())
					cancelled = true;
				if (cancelled) {
					dismissDialog();
					return;
				}
				if (addrMode > 0) {
					AddressQuery.Callback addrCb = new AddressQuery.Callback() {
						public void onResult(String city, String fullAddr, String nearAddr, String shortAddr) {
							dismissDialog();
							if (cancelled)
								return;
							// Mode 1 (and any mode other than 2 or 3) labels the result with the
							// nearby address.
							displayName = nearAddr;
							// addrMode 3 shows the short address and 2 shows fullAddr; address is
							// always set to fullAddr.
							if(addrMode==3)
                                displayName = shortAddr;
                            else if(addrMode==2)
                                displayName = fullAddr;
                            address = fullAddr;
                            // One fixed placeholder label from the query is swapped for the
                            // generic current-position label.
                            if(displayName!=null && displayName.equals("从地图上选取"))
                                displayName = "我的位置";
							deliverResult(longitude, latitude, displayName,address);
						}
                        @Override
                        public void onCancel() {
                            dismissDialog();
                            if(listener!=null)
                                listener.onCancel();
                        }

                        @Override
                        public void onError(String error) {
                            dismissDialog();
                            if(listener!=null)
                                listener.onError(error);
                        }
                    };
					// The locating dialog is closed before the query, and AddressQuery gets its
					// own message only when progress display was requested.
					dismissDialog();
                    if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
                        if(listener!=null)
                            listener.onError("定位中止");
                        return;
                    }
					AddressQuery aq = new AddressQuery();
                    if(showProgress)
                        aq.message = "正在获取地址信息...";
                    else
                        aq.message = null;
					aq.query(context, longitude, latitude, addrCb);
				} else {
					deliverResult(longitude, latitude, displayName,address);
				}
			} else if (msg.what == MSG_LOCATION_FAIL) {
                handler.removeMessages(MSG_LOCATION_TIMEOUT);
                handler.removeMessages(MSG_SHOWPROGRESS_TIMEOUT);
				dismissDialog();
				stopLocating();
				if (listener != null)
					listener.onError("获取位置失败，请检查网络连接");
			} else if (msg.what == MSG_LOCATION_TIMEOUT) {
                // Setting cancelled makes any fix that arrives later a no-op in onLocation and in
                // the MSG_LOCATED branch.
                cancelled = true;
                dismissDialog();
                stopLocating();
                if (listener != null)
                    listener.onError("获取位置失败，请检查网络连接.");
            }else if(msg.what==MSG_SHOWPROGRESS_TIMEOUT){
                // The dialog is revealed only if it is still open and the attempt was not
                // cancelled.
                if(progressDialog!=null && !cancelled){
                    android.view.Window window = progressDialog.getWindow();
                    android.view.WindowManager.LayoutParams wl = window.getAttributes();
                    wl.alpha = 1f;
                    window.setAttributes(wl);
                }
            }
		}
	};

	private void deliverResult(double longitude, double latitude, String displayName,String address) {
		// A coordinate within 0.1 of zero is treated as no fix; for example latitude 0.05 reports
		// an error even if longitude is valid.
		if (Math.abs(longitude) < 0.1 || Math.abs(latitude) < 0.1) {
			if (listener != null) {
				listener.onError("定位失败");
			}
			return;
		}
		if (listener != null && !cancelled) {
			String label = displayName;
			// In mode 2 a null full address stays null; every other mode falls back to the generic
			// label.
			if ((label == null) && (addrMode!=2))
				label = "我的位置";
			if (coordType == 0) {
                dismissDialog();
				if (listener != null)
                    listener.onLocated(longitude, latitude, label, address);
				return;
			}
			// The point is converted asynchronously, and lbl and addr are copied into finals so
			// the callback can use them.
			NmapGeoPoint point = new NmapGeoPoint(longitude, latitude);
			final String addr = address;
            final String lbl = label;
			CoordinateHelper.LocationCallback cb = new CoordinateHelper.LocationCallback() {
				@Override
				public void onLocation(NmapGeoPoint gpoint) {
					dismissDialog();
					if (gpoint != null) {
						listener.onLocated(gpoint.getLongitude(), gpoint.getLatitude(),
								lbl, addr);
					} else if (listener != null) {
						listener.onError("定位出现错误: 转换坐标失败");
					} else
						UserApp.showShortToast("定位出现错误: 转换坐标失败");
				}
			};
			CoordinateHelper cd = new CoordinateHelper(context, cb, null);
			// Both conversions pass 1500.0 along with the point, and the callback reports the
			// converted point or an error.
			if (coordType == 1)
				cd.reportCommonOffsetLocation(point, 1500.0);
			else
				cd.reportGpsOffsetLocation(point, 1500.0);
		} else {
			dismissDialog();
		}
	}

	private void dismissDialog() {
		if (progressDialog != null) {
			try {
                UserApp.dismissDialog(progressDialog);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// The field is cleared even when dismissal throws, so later calls do nothing.
			progressDialog = null;
		}
	}

}
