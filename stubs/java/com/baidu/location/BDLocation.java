package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix (the SDK is not served): position, accuracy radius
 * in metres and direction.
 */
public class BDLocation {
    private double longitude;
    private double latitude;
    private float radius;
    private float direction;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }
}
