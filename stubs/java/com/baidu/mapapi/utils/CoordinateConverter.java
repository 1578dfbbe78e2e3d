package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's coordinate converter (the SDK is not served): the stand-in map
 * uses one coordinate system for all sources, so convert() returns the given point unchanged.
 */
public class CoordinateConverter {
    public enum CoordType {COMMON, GPS}

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        this.from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        if (coord == null) return null;
        return new LatLng(coord.latitude, coord.longitude);
    }
}
