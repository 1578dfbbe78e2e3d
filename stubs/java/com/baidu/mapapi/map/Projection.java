package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's projection (the SDK is not served): pixels and points map
 * linearly around the map's centre, which sits at the middle of the view; one pixel spans
 * 360 / (256 * 2^zoom) degrees on both axes, and y grows southwards.
 */
public class Projection {
    private final LatLng center;
    private final double degreesPerPixel;
    private final int width;
    private final int height;

    Projection(LatLng center, float zoom, int width, int height) {
        this.center = center;
        this.degreesPerPixel = 360.0 / (256.0 * Math.pow(2, zoom));
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(center.latitude - (p.y - height / 2.0) * degreesPerPixel,
                center.longitude + (p.x - width / 2.0) * degreesPerPixel);
    }

    public Point toScreenLocation(LatLng ll) {
        return new Point((int) Math.round(width / 2.0 + (ll.longitude - center.longitude) / degreesPerPixel),
                (int) Math.round(height / 2.0 - (ll.latitude - center.latitude) / degreesPerPixel));
    }
}
