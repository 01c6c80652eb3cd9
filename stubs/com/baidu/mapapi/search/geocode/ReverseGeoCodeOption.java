// Stand-in for the Baidu search SDK (not served).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;
    int newVersion;
    String poiType;
    int pageNum;
    int pageSize = 10;
    int radius = 1000;
    /**
     * This stub's GeoCoder ignores newVersion, poiType and extensionsRoad; it reads only location,
     * pageNum, pageSize and radius.
     */
    boolean extensionsRoad;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public ReverseGeoCodeOption newVersion(int newVersion) {
        this.newVersion = newVersion;
        return this;
    }

    public ReverseGeoCodeOption poiType(String poiType) {
        this.poiType = poiType;
        return this;
    }

    public ReverseGeoCodeOption pageNum(int pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    public ReverseGeoCodeOption pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public ReverseGeoCodeOption radius(int radius) {
        this.radius = radius;
        return this;
    }

    public ReverseGeoCodeOption extensionsRoad(boolean extensionsRoad) {
        this.extensionsRoad = extensionsRoad;
        return this;
    }
}
