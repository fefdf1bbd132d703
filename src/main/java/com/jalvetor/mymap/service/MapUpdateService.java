/*
 * Started service that looks for a newer map and queues the first available one with the system
 * download manager. It runs only when no download id is stored, and only during hour 23 unless the
 * start intent asks for a forced download. The id of a queued download is kept in preferences,
 * which blocks further checks while that id stays set. The service stops unless a download was
 * queued.
 */
package com.jalvetor.mymap.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.Calendar;
import java.util.List;

import unnamed.Meta;
import unnamed.MetaDb;
import unnamed.ShareTextBuilder;
import unnamed.MapUpdate;

public class MapUpdateService extends Service {

    SharedPreferences downloadPreferences;
    MetaDb mapFileManager;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mapFileManager = new MetaDb(this);
        downloadPreferences = this.getSharedPreferences("download preferences", MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reading the extra from the intent requires a non-null intent, which a non-sticky service
        // receives for each delivered start.
        boolean isForceUpdate = intent.getBooleanExtra("force_download",false);
        long lastDownloadId = downloadPreferences.getLong("active download id", 0L);
        // A stored id of 0 means no download is pending; any other value stops the service without
        // checking.
        if (lastDownloadId == 0L) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY runs from 0 to 23, so only 23:00–23:59 qualifies: 22:30 gives 22 and is
            // skipped, while 23:10 gives 23 and runs.
            if (hour > 22 || isForceUpdate) {
                new MapUpdateTask(this).execute();
            } else {
                stopSelf();
            }
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    class MapUpdateTask extends AsyncTask<Void, Void, Boolean> {
        DownloadManager downloadManager;
        public MapUpdateTask(Context context) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isDownloadQueued = false;
            List<MapUpdate> mapUpdates = null;
            Meta mapMeta = mapFileManager.getMapMeta();
            // Version 1 is assumed when no map meta is stored, matching what loadMapFile records
            // for the bundled map.
            int currentVersion = 1;
            if (mapMeta != null) {
                currentVersion = mapMeta.getVersion();
            }
            mapUpdates = ShareTextBuilder.checkMapUpdates(currentVersion);

            if (!mapUpdates.isEmpty()) {
                // Only the first listed update is downloaded per run.
                MapUpdate mapUpdate = mapUpdates.get(0);
                Uri mapUri = Uri.parse(mapUpdate.getUrl());
                DownloadManager.Request request = new DownloadManager.Request(mapUri);
                // Limited to Wi-Fi, so the download waits while the device is on mobile data.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.setTitle("Updating map to version " + mapUpdate.getVersion());
                request.setDescription("Cancel process from download manager.");
                request.setDestinationInExternalPublicDir("/.mymap/temp", mapUpdate.getVersion() + "_" + mapUpdate.getSuffix());
                request.setVisibleInDownloadsUi(true);
                long id = downloadManager.enqueue(request);
                // commit writes synchronously; this runs on the background thread, so the UI
                // thread is not blocked.
                downloadPreferences.edit().putLong("active download id", id).commit();
                isDownloadQueued = true;
            }
            return isDownloadQueued;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // After a successful enqueue the service is left running.
            if (!result) {
                stopSelf();
            }
        }
    }
}
