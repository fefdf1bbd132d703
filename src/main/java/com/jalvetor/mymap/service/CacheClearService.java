/*
 * Started service that clears the app's cache on a background thread, logs how long it took, and
 * stops once the task finishes. Each start command runs its own clearing task.
 */
package com.jalvetor.mymap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import unnamed.AppUtils;
import unnamed.DebugLog;

public class CacheClearService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new ClearCacheTask(this).execute();
        return START_NOT_STICKY;
    }
    class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {
        Context context;
        public ClearCacheTask(Context applicationContext) {
            this.context = applicationContext;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            long start = System.currentTimeMillis();
            AppUtils.clearCache(context);
            long end = System.currentTimeMillis();
            DebugLog.logDebug("==> CacheClearService", "doInBackground: cache cleared in " + (end - start) + " millis ");
            // The result is not inspected; onPostExecute stops the service whatever comes back.
            return null;
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            stopSelf();
        }
    }
}
