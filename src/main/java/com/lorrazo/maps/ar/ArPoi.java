package com.lorrazo.maps.ar;

/**
 * A place seen from the observer on the AR radar: its position and name, and (set by PoiView)
 * its distance in metres, bearing, and the clamped offsets that place its radar dot.
 */
public class ArPoi {
	private final double longitude;
	private final double latitude;
	private final String name;
	private double distance;
	private double bearing;
	private double lngOffset;
	private double latOffset;

	public ArPoi(double longitude, double latitude, String name) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getName() {
		return name;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getBearing() {
		return bearing;
	}

	public void setBearing(double bearing) {
		this.bearing = bearing;
	}

	public void setLngOffset(double lngOffset) {
		this.lngOffset = lngOffset;
	}

	public void setLatOffset(double latOffset) {
		this.latOffset = latOffset;
	}

	/**
	 * The radar is drawn turned a quarter turn (north up after PoiView's -90 rotation), so the
	 * north offset runs along x and the east offset along y.
	 */
	public double getRadarX() {
		return latOffset;
	}

	public double getRadarY() {
		return lngOffset;
	}
}
