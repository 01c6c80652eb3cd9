// Stand-in for the Baidu search SDK (not served).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    public String address;
    public int adcode;
    public List<PoiInfo> poiList;
    /**
     * This stub's GeoCoder never fills cityCode, which stays 0.
     */
    public int cityCode;
    public String sematicDescription;
    public String businessCircle;
    public AddressComponent addressDetail;
    public LatLng location;

    public static class AddressComponent {
        public String province;
        public String city;
        public int cityLevel;
        public String district;
        public String countryName;
        public int countryCode;
        public String countryCodeIso;
        public String countryCodeIso2;
        public String town;
        public String townCode;
        public String street;
        public String streetNumber;
        public String direction;
        public String distance;
        public int adcode;
    }
}
