/*
 * Holds one point of interest's id, position, texts and icon, and turns it into marker options for
 * the map. toMarkerOptions fills in an id if none is set and packs the id, title and subtitle into
 * the marker's extra Bundle, so a clicked marker can be matched back to its NmapPoi. The icon goes
 * through toBitmapDescriptor.
 */
package com.lorrazo.maps.nmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.lorrazo.ba.app.DataUtils;

public class NmapPoi {
	private String poiId;
	private NmapGeoPoint position;
	private String title;
	private String subTitle;
	private String address;
	private String phone;
	private Drawable icon;
	public Object tag;
	public String label;
	
	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public void setPosition(NmapGeoPoint position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPoiId() {
		return poiId;
	}

	public NmapGeoPoint getPosition() {
		return position;
	}

	public String getAddress() {
		return address;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getPhone() {
		return phone;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Returns null for a null drawable. A BitmapDrawable's own bitmap is reused. Any other
	 * drawable is drawn onto a new bitmap of its intrinsic size, and createBitmap needs that size
	 * to be positive.
	 */
	public static BitmapDescriptor toBitmapDescriptor(Drawable d) {
		if (d == null) return null;

		Bitmap bmp = null;
		if (d instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable)d).getBitmap();
		} else {
			// Non-opaque drawables need ARGB_8888 to keep their alpha. Opaque ones use RGB_565,
			// which has no alpha channel and takes half the bytes per pixel.
			bmp = Bitmap.createBitmap(
					d.getIntrinsicWidth(), d.getIntrinsicHeight(),
					d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

			Canvas cvs = new Canvas(bmp);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.draw(cvs);
		}

		return BitmapDescriptorFactory.fromBitmap(bmp);
	}

	public BitmapDescriptor getIconDescriptor() {
		return toBitmapDescriptor(getIcon());
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public MarkerOptions toMarkerOptions() {
		// The generated id is stored on this POI as well as in the Bundle, so a later lookup by
		// the id from a clicked marker finds this object.
		if (poiId == null || poiId.length() == 0) {
			poiId = DataUtils.newSessionId();
		}
		Bundle b = new Bundle();
		b.putString("NmapPoiId", poiId);
		b.putString("title", getTitle());
		b.putString("subTitle", getSubTitle());

		MarkerOptions out = new MarkerOptions()
			.position(getPosition())
			.icon(getIconDescriptor())
			.extraInfo(b);
		return out;
	}
	
}
