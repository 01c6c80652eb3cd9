// Part of the Baidu search SDK's stand-in (not served): the small table of real places in places.csv that
// GeoCoder and SuggestionSearch search, and the distance between two coordinates.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PlaceTable {
    public static final List<Place> PLACES = load();

    public static final class Place {
        public final String uid;
        public final String name;
        public final String address;
        public final String province;
        public final String city;
        public final String district;
        public final String street;
        public final int adcode;
        public final LatLng location;

        Place(String uid, String[] row) {
            this.uid = uid;
            name = row[0];
            address = row[1];
            province = row[2];
            city = row[3];
            district = row[4];
            street = row[5];
            adcode = Integer.parseInt(row[6]);
            location = new LatLng(Double.parseDouble(row[7]), Double.parseDouble(row[8]));
        }

        /** A city given as "北京" or "北京市" is this place's city. */
        public boolean inCity(String name) {
            // An empty name is contained in every city, so an empty city matches every place.
            return city.contains(name) || name.contains(city);
        }
    }

    private PlaceTable() {
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b.longitude - a.longitude) / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    private static List<Place> load() {
        List<Place> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlaceTable.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            // Skips the header row; each later row needs nine comma-separated columns, with no
            // commas inside a value, and its uid is its 1-based row number.
            reader.readLine();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                places.add(new Place(String.valueOf(places.size() + 1), line.split(",")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return places;
    }
}
