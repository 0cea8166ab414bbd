/*
 * Started service that registers itself for location updates from the GPS and network providers on
 * its first start command. Every fix it receives is stored through UserPreference under "GPS", so
 * the newest fix from either provider replaces the previous one. It cannot be bound, and onDestroy
 * drops the registration.
 */
package uni.UNI683BE87.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import bean.LocationData;
import prefs.UserPreference;
import utils.LogUtil;

/**
 * 定位服务：开启后持续接收位置，每次定位以 "GPS" 保存
 */
public class LocationService extends Service implements LocationListener {
    public LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first successful start registers; later start commands reuse the existing
        // registration.
        if (locationManager == null) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (manager.getAllProviders().contains(provider)) {
                        // Asks for updates at most every 5000 ms with no minimum distance;
                        // providers the device lacks are skipped.
                        manager.requestLocationUpdates(provider, 5000, 0, this);
                    }
                }
                // Set only after the loop finishes, so a SecurityException leaves it null and the
                // next start command tries again.
                locationManager = manager;
            } catch (SecurityException e) {
                LogUtil.log("LocationService", "没有定位权限：" + e.getMessage());
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service gets a null intent.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationData data = new LocationData();
        data.setLatitude(location.getLatitude());
        data.setLongitude(location.getLongitude());
        data.setAccuracy(location.getAccuracy());
        data.setTime(location.getTime());
        data.setProvider(location.getProvider());
        UserPreference.putObject(this, data, "GPS");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }
}
