// Stand-in for the Baidu location SDK (not served): the client's options. LocationClient uses openGps
// (GPS, else the network provider) and scanSpan (the interval in ms); the rest are only kept.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    public enum FirstLocType { SPEED_IN_FIRST_LOC, ACCURACY_IN_FIRST_LOC }

    public String coorType = "gcj02";
    public LocationMode locationMode = LocationMode.Hight_Accuracy;
    public FirstLocType firstLocType = FirstLocType.SPEED_IN_FIRST_LOC;
    public boolean isNeedAddress;
    public boolean openGps;
    public boolean openGnss;
    public int scanSpan;
    public int timeOut;
    public int wifiCacheTimeOut;
    public String prodName;
    public boolean isIgnoreCacheException;
    public boolean isIgnoreKillProcess;
    public boolean enableSimulateGps;
    public boolean enableSimulateGnss;
    public boolean mIsNeedDeviceDirect;
    public boolean isNeedAltitude;
    public boolean isNeedNewVersionRgc;
    public boolean isNeedLocationDescribe;
    public boolean isLocationNotify;
    /**
     * This stub has setters only for the fields below, while the SDK also has setters such as
     * setScanSpan, setOpenGps and setCoorType.
     */
    public int[] autoNotifyMode;

    public void setFirstLocType(FirstLocType firstLocType) {
        this.firstLocType = firstLocType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void setLocationNotify(boolean isLocationNotify) {
        this.isLocationNotify = isLocationNotify;
    }

    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int locSensitivity) {
        autoNotifyMode = new int[]{minTimeInterval, minDistance, locSensitivity};
    }
}
