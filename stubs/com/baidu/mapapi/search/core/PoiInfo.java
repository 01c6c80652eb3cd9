// Stand-in for the Baidu search SDK (not served): a place near a reverse-geocoded location.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public enum POITYPE { POINT }

    public String uid;
    public String name;
    public String address;
    public String province;
    public String city;
    public String area;
    public String streetId;
    public String phoneNum;
    public String postCode;
    public int detail;
    public String tag;
    public String direction;
    public int distance;
    public int adCode;
    public boolean isPano;
    public boolean isHasCaterDetails;
    public POITYPE type = POITYPE.POINT;
    public LatLng location;
}
