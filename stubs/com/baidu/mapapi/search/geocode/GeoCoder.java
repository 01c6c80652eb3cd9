// Stand-in for the Baidu search SDK (not served): geocodes against the place table in
// com/baidu/mapapi/search/core/places.csv. Results reach the listener later, on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PlaceTable.Place;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** The place in the city whose address or name contains the given address. */
    public boolean geocode(GeoCodeOption option) {
        if (destroyed || option.address == null || option.address.isEmpty()) {
            return false;
        }
        GeoCodeResult result = new GeoCodeResult();
        result.error = GeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
        for (Place place : PlaceTable.PLACES) {
            // Unlike Baidu's server-side geocoder, the first matching row in table order wins, and
            // an empty city (the option's default) allows any city.
            if (place.inCity(option.city)
                    && (place.address.contains(option.address) || place.name.contains(option.address))) {
                boolean exact = place.address.equals(option.address) || place.name.equals(option.address);
                result.error = GeoCodeResult.ERRORNO.NO_ERROR;
                result.location = place.location;
                result.precise = exact ? 1 : 0;
                result.confidence = exact ? 100 : 50;
                result.level = "兴趣点";
                break;
            }
        }
        mainHandler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    /** The nearest place's address, and the places within the radius, nearest first, one page of them. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option.location == null) {
            return false;
        }
        List<Place> byDistance = new ArrayList<>(PlaceTable.PLACES);
        byDistance.sort(Comparator.comparingDouble(place -> PlaceTable.distance(option.location, place.location)));
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        // The table must hold at least one place, or get(0) throws.
        Place nearest = byDistance.get(0);
        int nearestDistance = (int) Math.round(PlaceTable.distance(option.location, nearest.location));
        result.location = option.location;
        result.address = nearest.address;
        result.adcode = nearest.adcode;
        result.sematicDescription = nearest.name + "附近" + nearestDistance + "米";
        result.businessCircle = "";
        ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
        detail.countryName = "中国";
        detail.countryCodeIso = "CHN";
        detail.countryCodeIso2 = "CN";
        detail.province = nearest.province;
        detail.city = nearest.city;
        detail.district = nearest.district;
        detail.street = nearest.street;
        detail.distance = String.valueOf(nearestDistance);
        detail.adcode = nearest.adcode;
        result.addressDetail = detail;
        result.poiList = new ArrayList<>();
        // Paging counts only places within the radius: with pageNum 1 and pageSize 10, the nearest
        // ten are skipped and the next ten are returned, as far as they lie within the radius.
        int skip = option.pageNum * option.pageSize;
        for (Place place : byDistance) {
            int distance = (int) Math.round(PlaceTable.distance(option.location, place.location));
            if (distance > option.radius || result.poiList.size() == option.pageSize) {
                break;
            }
            if (skip-- > 0) {
                continue;
            }
            PoiInfo poi = new PoiInfo();
            poi.uid = place.uid;
            poi.name = place.name;
            poi.address = place.address;
            poi.province = place.province;
            poi.city = place.city;
            poi.area = place.district;
            poi.adCode = place.adcode;
            poi.distance = distance;
            poi.location = place.location;
            result.poiList.add(poi);
        }
        mainHandler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
