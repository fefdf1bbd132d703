/*
 * Started service that gets one location fix and stores it. On each start it checks for location
 * permission and at least one enabled provider; if either is missing it stops at once. Otherwise
 * it subscribes to every enabled provider among GPS, network and passive. The first reported fix
 * is saved, all subscriptions are removed and the service stops. onDestroy removes subscriptions
 * again in case the service is stopped before a fix arrives.
 */
package com.jalvetor.mymap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.jalvetor.mymap.app.AppInstance;

import unnamed.DebugLog;
import unnamed.PermissionHelper;

public class BackgroundLocationService extends Service implements LocationListener {
    LocationManager locationManager;
    PermissionHelper permissionHelper;

    /**
     * Zero minimum time and distance ask for fixes as fast as each provider gives them. A
     * SecurityException from a revoked permission is logged rather than thrown.
     */
    private void enableLocationUpdates() {
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
            }
        } catch (SecurityException ex) {
            DebugLog.logError("==> BackgroundLocation", "enableLocationUpdates: " + ex.getMessage());
        }
    }

    private void disableLocationUpdates() {
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException ex) {
            DebugLog.logError("==> BackgroundLocation", "disableLocationUpdates: " + ex.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("==> BackgroundLocation", "onLocationChanged() called with: " + "location = [" + location + "]");
        AppInstance.saveLocation(location);
        disableLocationUpdates();
        stopSelf();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The manager is created here, not in onCreate; without permission or an enabled
        // provider no updates can come, so the service stops.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        permissionHelper = new PermissionHelper(this);
        if (permissionHelper.hasLocationPermission() && !locationManager.getProviders(true).isEmpty()) {
            enableLocationUpdates();
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The manager is null if the service was destroyed before any start command, in which case
        // nothing was registered.
        if (locationManager != null) {
            disableLocationUpdates();
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
