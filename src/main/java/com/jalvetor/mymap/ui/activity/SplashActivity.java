/*
 * Shows a full-screen splash while InitTask does startup work in the background. That work
 * prepares and, if needed, upgrades the database, clears the cache and picks the next screen from
 * the intro-seen preference and the SDK level. The task returns a code that onInitResult maps to
 * the guide, permission or directions screen, always finishing the splash. A cancelled task, from
 * onDestroy, goes through the same method with 0 and simply finishes. setLocationAlarm is static
 * so other code can reschedule the hourly location service with only a Context.
 */
package com.jalvetor.mymap.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.BackgroundLocationService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.AppUtils;
import unnamed.DbHelper;
import unnamed.DebugLog;
import unnamed.LaunchTasks;
import unnamed.PermissionHelper;
import unnamed.StorageUtils;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "==>: SplashActivity";
    private AlarmManager alarmManager;
    // Dependencies
    private TextView versionText;
    private TextView titleText;
    private ProgressBar progressBar;
    private InitTask initTask;
    private SharedPreferences prefs;
    private PermissionHelper permissionHelper;
    private SharedPreferences downloadPrefs;

    // database operations
    private void performInitialDatabaseOperations() {
        DbHelper dataHelper = DbHelper.getInstance(SplashActivity.this);
        dataHelper.initDatabase();
        SQLiteDatabase database = dataHelper.openDatabase();

        // if necessary upgrade database
        int oldDbVersion = database.getVersion();
        DebugLog.logDebug(TAG, "performInitialDatabaseOperations: old version -> " + database.getVersion());
        if (oldDbVersion < DbHelper.dbVersion)
            dataHelper.updateDatabaseData(database);
    }

    // schedule the background location service
    static void setLocationAlarm(Context context) {
        // Stops a running BackgroundLocationService before scheduling, so the alarm starts it
        // anew. With FLAG_UPDATE_CURRENT and the same request code and intent, each call reuses
        // one PendingIntent, and setRepeating then replaces the earlier alarm instead of adding a
        // second one.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            if (AppUtils.isServiceRunning(context, BackgroundLocationService.class))
                context.stopService(new Intent(context, BackgroundLocationService.class));
            PendingIntent pi = PendingIntent.getService(context,
                    1221, new Intent(context,
                            BackgroundLocationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            DebugLog.logDebug(TAG, "setLocationAlarm: Started the alarm");
            // The first run is 1 second from now, then every 1000 * 60 * 60 = 3,600,000 ms.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000, 1000 * 60 * 60, pi); // every hour
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply custom fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // make it full screen for below api
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // The system UI visibility flags exist from Jelly Bean on, so older versions use the
            // window fullscreen flag instead.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // initialize dependencies
        permissionHelper = new PermissionHelper(this);
        downloadPrefs = getSharedPreferences("download preferences", MODE_PRIVATE);
        prefs = AppInstance.getPreferences();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        titleText = (TextView) findViewById(R.id.splash_app_title);
        // instantiate and apply fonts to app title
        titleText.setTypeface(AppUtils.loadTypeface(this));

        versionText = (TextView) findViewById(R.id.app_version);
        versionText.setText("ver 2.0");

        // ******************* start task ****************************
        initTask = new InitTask();
        // The task is kept in a field so onDestroy can cancel it.
        initTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (initTask != null)
            initTask.cancel(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    class InitTask extends AsyncTask<Void, Integer, Integer> {

        private InitTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return runInitialization(params);
        }

        protected Integer runInitialization(Void... params) {
            int result = 0;
            try {
                long initStart = System.currentTimeMillis();
                performInitialDatabaseOperations();
                // clear cache
                AppUtils.clearCache(SplashActivity.this);
                // A user who has not seen the intro always goes to the guide, whatever the SDK
                // level. Directory creation, the alarm and the launch tasks run here only below
                // the permission branch.
                boolean introSeen = prefs.getBoolean("user_intro_guides", false);
                if (introSeen) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        result = 1046; // go to permission activity
                    } else {
                        StorageUtils.createAppDirectory();
                        setLocationAlarm(SplashActivity.this);
                        LaunchTasks.prepare(SplashActivity.this);
                        LaunchTasks.start(SplashActivity.this);
                        result = 1047; // go to directions activity
                    }
                } else {
                    result = 1048; // go to guide activity
                }
                long initEnd = System.currentTimeMillis();
                DebugLog.logDebug(TAG, "doInBackground: init took " + (initEnd - initStart) + " millis ");
                // Keeps the splash up for at least 1300 ms. For example, init taking 400 ms sleeps
                // 900 ms more, while init taking 1500 ms does not sleep.
                long minSplashMillis = 1300;
                if ((initEnd - initStart) < minSplashMillis) {
                    Thread.sleep(minSplashMillis - (initEnd - initStart));
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logError(TAG, "doInBackground : " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Routes cancellation through the default branch so the splash closes without starting
            // any screen.
            onInitResult(0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onInitResult(result);
        }

        protected void onInitResult(Integer result) {
            // Clears the progress bar first, then every branch ends in finish(), so the splash is
            // never left on the back stack.
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            switch (result) {
                case 1048:
                    startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                    finish();
                    break;
                case 1046:
                    startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
                    finish();
                    break;
                case 1047:
                    startActivity(new Intent(SplashActivity.this, DirectionsActivity.class));
                    finish();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }
}
