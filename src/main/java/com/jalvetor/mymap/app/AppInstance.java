package com.jalvetor.mymap.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.MapHelper;

/**
 * The application: sets the storage paths on start and holds app-wide state (preferences, the last
 * known location, whether the search data is loaded).
 */
public class AppInstance extends Application {
    public static AppConfig.BuildMode buildMode = AppConfig.BuildMode.PRODUCTION;
    private static AppInstance instance;
    private static Location lastLocation;
    private static boolean canLoadFragment;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Cleared on each start, so the default location is used until a fix is saved.
        lastLocation = null;
        // Paths are set here so they exist before any activity reads them. With storage at
        // /storage/emulated/0 the map file is /storage/emulated/0/.mymap/nepal.map.
        AppConstants.appDirectory = Environment.getExternalStorageDirectory() + "/.mymap";
        AppConstants.cacheDirectory = AppConstants.appDirectory + "/cache";
        MapHelper.mapFilePath = AppConstants.appDirectory + "/nepal.map";
        MapHelper.routesDirectory = AppConstants.appDirectory + "/routes";
    }

    public static SharedPreferences getPreferences() {
        // Relies on instance, which is set in onCreate.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /** The last location saved, or a default in central Kathmandu (time 0) before any fix. */
    public static Location getLastLocation() {
        // A new default is built on each call, and its time of 0 marks it as not being a real fix.
        if (lastLocation == null) {
            Location location = new Location("default");
            location.setLatitude(27.7005925);
            location.setLongitude(85.3118682);
            location.setTime(0);
            return location;
        }
        return lastLocation;
    }

    public static void saveLocation(Location location) {
        // A null location is ignored, so the previous fix is kept.
        if (location != null) lastLocation = location;
    }

    public static boolean isSearchDataLoaded() {
        // The flag is stored in preferences, so it survives restarts.
        return getPreferences().getBoolean("search_data_loaded", false);
    }

    public static void setSearchDataLoaded(boolean loaded) {
        getPreferences().edit().putBoolean("search_data_loaded", loaded).apply();
    }

    /** Map items (the search data) are ready once the search data has been loaded. */
    public static boolean isMapReady() {
        return isSearchDataLoaded();
    }

    public static void setCanLoadFragment(boolean canLoad) {
        canLoadFragment = canLoad;
    }
}
