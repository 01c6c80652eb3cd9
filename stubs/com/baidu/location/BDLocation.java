// Stand-in for the Baidu location SDK (not served): one fix. Only what Android's LocationManager gives is
// filled in; the address fields and the real-location check stay empty.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    public String time;
    public String country;
    public String countryCode;
    public String province;
    public float radius;
    public String city;
    public String cityCode;
    public String adCode;
    public String addrStr;
    public double altitude;
    public double latitude;
    public double longitude;
    public String coorType;
    public float direction;
    public String district;
    public String floor;
    public String buildingID;
    public String buildingName;
    public int locType;
    public String locationID;
    public String networkLocationType;
    public float speed;
    public String street;
    public String streetNumber;
    public String town;
    public String locationDescribe;
    public int mockGnssStrategy;
    public int mockGnssProbability = -1;
    public BDLocation reallLocation;
    public double disToRealLocation;
}
