// Stand-in for the Baidu search SDK (not served). SuggestionSearch uses the keyword, the city and
// cityLimit; the rest are only kept.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

public class SuggestionSearchOption {
    String keyword = "";
    String city = "";
    boolean cityLimit;
    boolean extendAdcode;
    boolean hotWord;
    LatLng location;

    public SuggestionSearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SuggestionSearchOption city(String city) {
        this.city = city;
        return this;
    }

    public SuggestionSearchOption citylimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
        return this;
    }

    public SuggestionSearchOption extendAdcode(boolean extendAdcode) {
        this.extendAdcode = extendAdcode;
        return this;
    }

    public SuggestionSearchOption hotWord(boolean hotWord) {
        this.hotWord = hotWord;
        return this;
    }

    public SuggestionSearchOption location(LatLng location) {
        this.location = location;
        return this;
    }
}
