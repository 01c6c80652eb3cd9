// Stand-in for the Baidu search SDK (not served).
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
    public List<SuggestionInfo> allSuggestions;

    public static class SuggestionInfo {
        public String key;
        public String city;
        public String district;
        public String uid;
        /**
         * This stub's SuggestionSearch always sets tag to an empty string.
         */
        public String tag;
        public String address;
        public int adCode;
        public LatLng pt;
    }
}
