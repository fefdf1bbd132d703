/*
 * Finishes a map download when the download manager reports a completed download whose id matches
 * the one saved in the "download preferences" store. It reads the downloaded file's path, takes
 * the map version from the file name and hands both to a background task. The task swaps the file
 * into the map file path, records the version in MetaDb, clears the saved id and flags the map
 * cache for clearing. The receiver keeps its context and preferences in fields because the task
 * reads them after onReceive has returned.
 */
package com.jalvetor.mymap.service.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvetor.mymap.service.MapUpdateService;

import java.io.File;

import unnamed.AppUtils;
import unnamed.MapHelper;
import unnamed.Meta;
import unnamed.MetaDb;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    SharedPreferences preferences;
    Context context;
    MetaDb mapFileManager;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            this.context = context;
            mapFileManager = new MetaDb(context);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            preferences = context.getSharedPreferences("download preferences", Context.MODE_PRIVATE);
            // A missing stored id reads as 0 and a missing extra as -1, so an intent without a
            // download id never matches.
            long activeDownloadId=preferences.getLong("active download id", 0);

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

             //we dont want to track all of the system's downloads but the ones associated with our component
            if(downloadId==activeDownloadId) {

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                // The query filters on one id, so the first row is that download's row.
                Cursor c = dm.query(query);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    //Success download
                    String localFileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    String[] splitted = localFileName.split("/");
                    // the file name starts with the map version, followed by '_'
                    String mapId = splitted[splitted.length - 1].split("_")[0];
                    new MapDownloadTask().execute(new String[]{localFileName, mapId});
                    if (AppUtils.isServiceRunning(context, MapUpdateService.class))
                        context.stopService(new Intent(context, MapUpdateService.class));

                } else {
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("==> DownloadComplete", "onReceive: " + e.getMessage());
        }
    }

    class MapDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the downloaded file's path and params[1] its version text, in the order
            // onReceive passes them.
            int version=Integer.parseInt(params[1]);
            File d = new File(params[0]);
            File nd = new File(MapHelper.mapFilePath);
            // The old map is moved aside first so the rename can take its place; if the rename
            // then fails, it is moved back.
            File old = new File(MapHelper.mapFilePath + ".old");
            if (nd.exists()){
                nd.renameTo(old);
            }
            try {
                if (d.renameTo(nd)){
                    old.delete();
                    Meta meta=new Meta("M", version);
                    mapFileManager.update(meta);

                    // Resetting the stored id to 0 means a later completion broadcast for this
                    // download no longer matches and is ignored.
                    preferences.edit().putLong("active download id",0).commit();
                    preferences.edit().putBoolean("clear_map_cache",true).commit();
                } else {
                    old.renameTo(nd);
                }
            } catch (Exception ex) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Stops the map update service again after the swap, in addition to the stop issued
            // right after the task was launched.
            if (AppUtils.isServiceRunning(context, MapUpdateService.class))
                context.stopService(new Intent(context, MapUpdateService.class));
        }
    }
}
