package com.lorrazo.maps.objmap;

import android.app.ProgressDialog;
import android.content.Context;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.ReverseGeocoder;

/**
 * The address of a point, through ReverseGeocoder: the full address, the "district street 附近"
 * text (shortAddr without the suffix) and the city. While it runs, message (when set) shows in a
 * progress dialog.
 */
public class AddressQuery {
	public interface Callback {
		void onResult(String city, String fullAddr, String nearAddr, String shortAddr);

		void onCancel();

		void onError(String error);
	}

	public String message;
	private ProgressDialog progressDialog;

	/**
	 * Answers cb with (city, full address, nearby text, short address); a failed lookup answers
	 * onError.
	 */
	public void query(final Context context, double lng, double lat, final Callback cb) {
		if (message != null) {
			progressDialog = UserApp.createProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			UserApp.showDialog(progressDialog);
		}
		ReverseGeocoder geocoder = new ReverseGeocoder(context, new ReverseGeocoder.AddressCallback() {
			@Override
			public void onAddress(String addr) {
				dismiss();
				// Mode 9 gives "full\nnearby\ncity\n".
				String[] parts = (addr == null ? "" : addr).split("\n", -1);
				String full = parts.length > 0 ? parts[0] : "";
				String near = parts.length > 1 ? parts[1] : full;
				String city = parts.length > 2 ? parts[2] : "";
				String shortAddr = near.endsWith("附近") ? near.substring(0, near.length() - 2) : near;
				cb.onResult(city, full, near, shortAddr);
			}

			@Override
			public void onError(String err) {
				dismiss();
				cb.onError(err);
			}
		});
		geocoder.reverseGeocode(new NmapGeoPoint(lng, lat), 9);
	}

	private void dismiss() {
		if (progressDialog != null) {
			UserApp.dismissDialog(progressDialog);
			progressDialog = null;
		}
	}
}
