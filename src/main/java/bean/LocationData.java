/*
 * Serializable record of one fix, with setters only. Nothing here reads the fields back, so they
 * leave the object only as a whole, through serialization or reflection. The comments give units:
 * metres for accuracy and milliseconds for time.
 */
package bean;

import java.io.Serializable;

/**
 * 一次定位结果（LocationService 以 "GPS" 保存，getGpsInfo 返回给页面）
 */
public class LocationData implements Serializable {
    private double latitude;      // 纬度
    private double longitude;     // 经度
    private float accuracy;       // 精度（米）
    private long time;            // 定位时间（毫秒）
    private String provider;      // gps / network

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
