// Stand-in for the Baidu location SDK (not served): takes its fixes from Android's LocationManager
// (GPS when openGps is set, else the network provider, every scanSpan ms) and hands each to its listeners
// as a BDLocation. It does not convert coordinates: they stay WGS84, and coorType says so.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient implements LocationListener {
    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption locOption = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationClientOption getLocOption() {
        return locOption;
    }

    public void setLocOption(LocationClientOption locOption) {
        this.locOption = locOption;
    }

    public boolean isStarted() {
        return started;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (!started) {
            // The scan span goes to LocationManager unchanged, so a span of 0 or under 1000 ms
            // still gives repeated updates. The Baidu SDK, by contrast, treats such a span as a
            // request to locate once.
            locationManager.requestLocationUpdates(provider(), locOption.scanSpan, 0f, this, Looper.getMainLooper());
            started = true;
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
        started = false;
    }

    /** Asks for one fix besides the regular ones. */
    public void requestLocation() {
        locationManager.requestSingleUpdate(provider(), this::onLocationChanged, Looper.getMainLooper());
    }

    private String provider() {
        return locOption.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    @Override
    public void onLocationChanged(Location location) {
        BDLocation fix = new BDLocation();
        fix.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(location.getTime()));
        fix.latitude = location.getLatitude();
        fix.longitude = location.getLongitude();
        fix.altitude = location.getAltitude();
        fix.radius = location.getAccuracy();
        fix.speed = location.getSpeed();
        fix.direction = location.getBearing();
        fix.coorType = "wgs84";
        fix.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
