/*
 * First-run gate that asks for storage permission first, then location, one request at a time.
 * Each full grant re-enters checkPermissions, which moves on to the next missing permission. Once
 * both are held, SetupTask prepares storage and start-up data on a worker thread, then opens
 * DirectionsActivity and closes this screen. A denial or a cancelled request shows a toast and
 * finishes.
 */
package com.jalvetor.mymap.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalvetor.mymap.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.LaunchTasks;
import unnamed.PermissionHelper;
import unnamed.StorageUtils;

/**
 * Asks for the storage and location permissions, then prepares the app data as SplashActivity
 * does below Lollipop and opens the directions screen.
 */
public class PermissionActivity extends AppCompatActivity {
    private PermissionHelper permissionHelper;

    // asks for the first missing permission; with all granted runs the setup
    private void checkPermissions() {
        if (!permissionHelper.hasStoragePermissions()) {
            permissionHelper.requestStoragePermissions(this);
        } else if (!permissionHelper.hasLocationPermission()) {
            permissionHelper.requestLocationPermission(this);
        } else {
            new SetupTask().execute();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapped so Calligraphy can apply its fonts to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        permissionHelper = new PermissionHelper(this);
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as from a cancelled request, starts false. Otherwise every entry must
        // be granted, so [GRANTED, DENIED] ends false and the activity finishes.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            checkPermissions();
        } else {
            Toast.makeText(this, "My Map needs these permissions to work", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The app folder is made before prepare copies the bundled files into app storage.
            StorageUtils.createAppDirectory();
            SplashActivity.setLocationAlarm(PermissionActivity.this);
            LaunchTasks.prepare(PermissionActivity.this);
            LaunchTasks.start(PermissionActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after setup, and finish keeps back from returning to this
            // screen.
            startActivity(new Intent(PermissionActivity.this, DirectionsActivity.class));
            finish();
        }
    }
}
