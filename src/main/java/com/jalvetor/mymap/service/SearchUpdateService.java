/*
 * Started service that applies search-data updates in order, once the initial search data has been
 * loaded. It asks for updates newer than the stored source version and imports each one from its
 * URL. After every successful import it advances the stored version, and it stops at the first
 * failure. A notification shows per-item progress and ends with either a success message or being
 * cancelled. The service stops when the task finishes.
 */
package com.jalvetor.mymap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.app.AppInstance;

import java.util.List;

import unnamed.Meta;
import unnamed.MetaDb;
import unnamed.PoiImporter;
import unnamed.ProgressNotification;
import unnamed.ShareTextBuilder;
import unnamed.MapUpdate;

public class SearchUpdateService extends Service {

    MetaDb mapFileManager;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public SearchUpdateService() {
        mapFileManager = new MetaDb(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the initial load there is no base data to update, so the service stops at once.
        if (AppInstance.isSearchDataLoaded()) {
            new SearchUpdateTask(this).execute();
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    class SearchUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Context context;
        ProgressNotification progressNotification;
        public SearchUpdateTask(Context applicationContext) {
            this.context = applicationContext;
            this.progressNotification =
                    new ProgressNotification(
                            context, null, "Updating map items",
                            R.drawable.ic_icon_notification_marker);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isUpdated = false;
            List<MapUpdate> searchUpdates = null;
            Meta metaData = mapFileManager.getSourceMeta();
            // Version 1 is assumed when no source meta is stored, matching what
            // SearchDataLoadService records.
            int currentVersion = 1;
            if (metaData != null) {
                currentVersion = metaData.getVersion();
            }

            searchUpdates = ShareTextBuilder.checkSearchDataUpdates(currentVersion);
            int i = 1;

            if (!searchUpdates.isEmpty()) {
                this.progressNotification.show();
                int items = searchUpdates.size();
                for (MapUpdate searchUpdate : searchUpdates) {
                    // Progress is reported before each import: with 3 updates this shows 33, 66,
                    // then 100 percent.
                    float update = i / (float) items;
                    this.progressNotification.updateProgress(((int) (update * 100)), "Updating item " + i + " of " + items);
                    try {
                        boolean importOk = PoiImporter.importFromUrl(context, searchUpdate.getUrl());
                        if (importOk) {
                            // The version advances only on a successful import; a failed item
                            // stops the run, so it is tried again next time before later items.
                            mapFileManager.update(new Meta("S", searchUpdate.getVersion()));
                            // True once any update was imported.
                            isUpdated = true;
                        } else {
                            break;
                        }
                    } catch (Exception ignored) {
                        // Any exception ends the run just like a failed import, leaving the
                        // versions imported so far recorded.
                        break;
                    }
                    i++;
                }
            }
            return isUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            stopSelf();
            if (result) {
                this.progressNotification.showResult("Update complete", "Yay! Another successful touchdown.", false);
            } else {
                // With nothing imported, the notification is removed rather than showing a result.
                this.progressNotification.cancel();
            }
        }
    }
}
