// Stand-in for the Baidu search SDK (not served).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
    public LatLng location;
    public int confidence;
    public String level;
    public int precise;
}
