/*
 * Started service that fills the search database from a bundled text asset. The database is reset
 * first, then each line with exactly eight "||"-separated fields is parsed into a point of
 * interest and inserted. A progress notification advances as lines are read. On success it records
 * meta "S" version 1 and marks search data as loaded; on failure it resets the database again so
 * no partial data stays behind.
 */
package com.jalvetor.mymap.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.app.AppInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.Category;
import unnamed.DbHelper;
import unnamed.Meta;
import unnamed.MapHelper;
import unnamed.MetaDb;
import unnamed.Poi;
import unnamed.PoiDb;
import unnamed.ProgressNotification;

public class SearchDataLoadService extends Service {
    DbHelper searchStore;
    ProgressNotification progressNotification;
    MetaDb mapFileManager;
    private SearchDataLoadTask loadTask;

    private boolean loadSearchData() {
        searchStore.resetDatabase();
        int items = 0;
        double total = 0;
        double progress;
        String line;
        BufferedReader streamReader;
        InputStreamReader isr = null;
        // Progress moves one step per 165 valid lines, so 16,500 lines reach step 100.
        int linesPerStep = 165;
        PoiDb poiManager = new PoiDb(this);

        try {
            progressNotification.show();
            isr = new InputStreamReader(getAssets().open("data/sdf_20151216.txt"));
            streamReader = new BufferedReader(isr);
            while (((line) = streamReader.readLine()) != null) {
                String[] parts = line.split("\\|\\|");
                // Lines with any other field count are skipped without counting toward progress.
                if (parts.length == 8) {
                    total++;
                    progress = total % linesPerStep;
                    if (progress == 0) {
                        // Steps 11 to 14 show the longer "taking a while" text instead of the
                        // normal progress line.
                        if (items > 10 && items < 15) {
                            progressNotification.updateProgressWithDetail(items, "This is taking a while", "Grab yourself a coffee.");
                        } else {
                            // Progress is capped at 99: the value is clamped here and then
                            // incremented, so it moves between 99 and 100 on later steps.
                            if (items > 99) {
                                items = 99;
                            }
                            progressNotification.updateProgress(items, "Initializing map items . . .");
                        }
                        items++;
                    }
                    try {
                        String category = parts[6];
                        // Field 7 holds the latitude and longitude as "lat,lon", and field 6 holds
                        // the category name, which is also mapped to a category id.
                        String[] data = parts[7].split(",");
                        Location location = new Location("search_data");
                        location.setLatitude(Double.parseDouble(data[0]));
                        location.setLongitude(Double.parseDouble(data[1]));

                        poiManager.insert(new Poi(Integer.parseInt(parts[0]), parts[1], parts[2], parts[4], parts[3], parts[5],
                                location, 0, MapHelper.toCategoryId(category), new Category(category)));

                    } catch (Exception ex) {
                        // Any bad field in a line that has eight fields aborts the whole load with
                        // false, and onPostExecute then wipes the database.
                        isr.close();
                        return false;
                    }
                }
            }
            isr.close();
        } catch (IOException ex) {
            try {
                if (isr != null) isr.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        return true;
    }

    class SearchDataLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return loadSearchData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressNotification.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled load is reported and cleaned up the same way as a failed one.
            onPostExecute(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                progressNotification.showResult("Yay! Its finally done.", "You can now search offline, freely! ", true);
                // Version 1 of the search data is recorded here; SearchUpdateService starts its
                // update check from this version.
                mapFileManager.insert(new Meta("S", 1));
                AppInstance.setSearchDataLoaded(true);
                stopSelf();
            } else {
                progressNotification.showResult("Initialization Failed", "We shall try again next time.", true);
                searchStore.resetDatabase();
                stopSelf();
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mapFileManager = new MetaDb(this);
        // Shared database helper; resetDatabase on it clears the search tables at the start of a
        // load and again after a failure.
        searchStore = DbHelper.getInstance(this);
        progressNotification = new ProgressNotification(this, null, "Initializing map items . . .", R.drawable.ic_icon_notification_marker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadTask = new SearchDataLoadTask();
        loadTask.execute();
        return START_NOT_STICKY;
    }

}
