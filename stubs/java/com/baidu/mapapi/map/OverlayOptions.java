package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's overlay options (the SDK is not served): each kind builds the
 * overlay that BaiduMap.addOverlay puts on the map.
 */
public abstract class OverlayOptions {
    abstract Overlay createOverlay();
}
