/*
 * Started service that sends every stored contribution record and deletes each one that was sent
 * successfully. Records that fail remain stored for a later run. The work runs in a background
 * task, and the service stops when the task ends.
 */
package com.jalvetor.mymap.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.List;

import unnamed.Contribution;
import unnamed.ContributionDb;
import unnamed.DebugLog;
import unnamed.ShareTextBuilder;

public class ContributionService extends Service {
    ContributionDb contributionManager;
    public ContributionService() {
        contributionManager = new ContributionDb(this);
    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new ContributeTask().execute();
        return START_NOT_STICKY;
    }

    class ContributeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSuccess = false;
            // Records are read once up front, so ones added during the run wait for the next
            // start.
            List<Contribution> contributions = contributionManager.getAll();
            if (!contributions.isEmpty()) {
                DebugLog.logDebug("==> ContributionService", "doInBackground: items to contribute --> " + contributions.size());
                for (Contribution contribution : contributions) {
                    if (ShareTextBuilder.sendContributionRecord(contribution)) {
                        contributionManager.delete(contribution);
                    }
                }
                // True means there was something to send, even if every send failed.
                isSuccess = true;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Both outcomes stop the service.
            if (aBoolean) {
                stopSelf();
            } else {
                stopSelf();
            }
        }
    }
}
