/*
 * Holds one point of interest built from a key-value row. populate copies the row's fields through
 * DataUtils conversions, fromMapList does this for every row in a list, and toGeoPoint turns the
 * stored coordinate strings into a map point.
 */
package com.lorrazo.maps.objmap;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.maps.nmap.NmapGeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PoiInfo {
    private int icon;
    private String name;
    private String address;
    private int distance;
    private String typeCode;
    private String phone;
    private String poiId;
    private String coordX, coordY;
    public String clickUrl;
    public Object extra;

    public String getCoordX() {
        return coordX;
    }

    public void setCoordX(String coordX) {
        this.coordX = coordX;
    }

    public String getCoordY() {
        return coordY;
    }

    public void setCoordY(String coordY) {
        this.coordY = coordY;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getDistance() {
        return distance;
    }

    public String getPhone() {
        return phone;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    /**
     * A null row leaves every field unchanged. The row keys "x" and "y" fill the coordinate
     * strings. distance and phone have no setters and can be set only here, and extra is not
     * touched.
     */
    public void populate(Map<String, Object> row) {
        if (row == null) return;
        icon = DataUtils.toInt(row.get("icon"));
        name = DataUtils.toStr(row.get("name"));
        address = DataUtils.toStr(row.get("address"));
        distance = DataUtils.toInt(row.get("distance"));
        phone = DataUtils.toStr(row.get("phone"));
        typeCode = DataUtils.toStr(row.get("typeCode"));
        poiId = DataUtils.toStr(row.get("poiId"));
        coordX = DataUtils.toStr(row.get("x"));
        coordY = DataUtils.toStr(row.get("y"));
        clickUrl = DataUtils.toStr(row.get("clickUrl"));
    }

    /**
     * Returns null for a null list and an empty list for an empty one. Each row gives one entry,
     * in the same order, and null rows give entries with default fields.
     */
    public static List<PoiInfo> fromMapList(List<Map<String, Object>> rows) {
        if (rows == null) return null;
        List<PoiInfo> res = new ArrayList<PoiInfo>();
        for (Map<String, Object> row : rows) {
            PoiInfo p = new PoiInfo();
            p.populate(row);
            res.add(p);
        }
        return res;
    }

    public NmapGeoPoint toGeoPoint() {
        // Coordinates are stored as strings and parsed only here, with x as the first constructor
        // argument and y as the second.
        double x = DataUtils.toDouble(getCoordX()), y = DataUtils.toDouble(getCoordY());
        return new NmapGeoPoint(x, y);
    }
}
