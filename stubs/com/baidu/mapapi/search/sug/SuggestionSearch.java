// Stand-in for the Baidu search SDK (not served): suggests the places of the table in
// com/baidu/mapapi/search/core/places.csv whose name contains the keyword, within the city when cityLimit
// is set. Results reach the listener later, on the main thread.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PlaceTable.Place;

import java.util.ArrayList;

public class SuggestionSearch {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;
    private boolean destroyed;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (destroyed || option.keyword == null || option.keyword.isEmpty()) {
            return false;
        }
        SuggestionResult result = new SuggestionResult();
        result.allSuggestions = new ArrayList<>();
        for (Place place : PlaceTable.PLACES) {
            // Every place whose name contains the keyword is returned in table order, with no
            // ranking or limit; with cityLimit set and the default empty city, every city passes.
            if (place.name.contains(option.keyword) && (!option.cityLimit || place.inCity(option.city))) {
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.key = place.name;
                info.city = place.city;
                info.district = place.district;
                info.uid = place.uid;
                info.tag = "";
                info.address = place.address;
                info.adCode = place.adcode;
                info.pt = place.location;
                result.allSuggestions.add(info);
            }
        }
        if (result.allSuggestions.isEmpty()) {
            result.error = SuggestionResult.ERRORNO.RESULT_NOT_FOUND;
        }
        mainHandler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetSuggestionResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
