/*
 * Static helpers shared across the app: unit conversion and rounding, conversion between Android
 * Location and mapsforge LatLong, text formatting of distances and durations, network and service
 * checks, slide-in and slide-out view animations, and cache clearing. Most helpers stand alone;
 * clearMapCache starts ClearCacheTask, which runs clearCache and deleteRecursive in the
 * background, then schedules SplashActivity through AlarmManager before ending the process.
 * showView and hideView work as a pair that share translationY and visibility as state on the
 * view.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.jalvetor.mymap.ui.activity.SplashActivity;

import org.mapsforge.core.model.LatLong;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils
{
    public static double toMiles(double kilometers)
    {
        // Multiplies by a fixed factor: 10 km gives 6.213.
        return (kilometers*0.6213);
    }
    public static final double round(double unrounded, int precision)
    {
        if(precision>=0)
        {
            // BigDecimal(double) takes the exact binary value, and HALF_UP rounds ties away from
            // zero: round(1.25, 1) gives 1.3. A negative precision returns the input untouched.
            BigDecimal bd = new BigDecimal(unrounded);
            BigDecimal rounded = bd.setScale(precision, RoundingMode.HALF_UP);
            return rounded.doubleValue();
        }
        return unrounded;
    }
    public static int currentTimeSeconds()
    {
        // Seconds since the epoch, reduced modulo 1449000000 so that for non-negative time the
        // result lies from 0 to 1448999999 and fits in an int.
        long num=System.currentTimeMillis()/1000;
        return (int)(num%1449000000);
    }
    public static LatLong toLatLng(Location location)
    {
        return new LatLong(location.getLatitude(),location.getLongitude());
    }
    public static Location toLocation(LatLong latLng)
    {
        Location location=null;
        try
        {
            location= new Location("user_created");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
        }catch (Exception e){location=null;}
        return location;
    }

    public static Location parseLocation(String str_location)
    {
        Location location=null;
        try
        {
            // Expects "lat,lng": "27.7,85.3" gives latitude 27.7 and longitude 85.3. Parts after
            // the second are ignored; a null string, a missing comma or a non-number is caught and
            // returns null.
            String[] latlong=str_location.split(",");
            location=new Location("user_created");
            location.setLatitude(Double.parseDouble(latlong[0]));
            location.setLongitude(Double.parseDouble(latlong[1]));
        }catch (Exception e){location=null;}
        return location;
    }

    public static String formatDate(long timeStamp, String format)
    {
        Date date = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        return sdf.format(date);
    }


    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnected())
        {
            return true;
        }

        return false;
    }



    public static boolean isServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matching is by fully qualified class name against every running service the system
        // reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public static boolean showView(final View view)
    {
        // Only a GONE view is shown; a VISIBLE or INVISIBLE view is left as is and false is
        // returned.
        if(view.getVisibility()== View.GONE)
        {
            view.setVisibility(View.VISIBLE);
            // Starting from alpha 0 and animating translationY back to 0 makes the view fade in
            // while it slides back from where hideView moved it.
            view.setAlpha(0.0f);
            // Setting this listener replaces any listener hideView left on the view's animator,
            // whose end callback would otherwise set the view GONE again.
            view.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Shows a non-cancelable progress dialog, deletes the cache directories off the main thread,
     * then restarts the app whether the task finishes or is cancelled.
     */
    public static class ClearCacheTask extends AsyncTask<Void,Void,Boolean> {

        Context context;

        ProgressDialog progressDialog;

        public ClearCacheTask(Context context) {
            this.context = context;
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Clearing map cache");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            clearCache(context);
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            restartApp(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            restartApp(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * Shared end step for completion and cancellation: the dialog is dismissed, SplashActivity
         * is scheduled one second ahead with AlarmManager, then the process exits with status 2.
         * The alarm must be set before System.exit, because nothing in this process runs after it.
         */
        protected void restartApp(Boolean result) {

            super.onPostExecute(result);

            if(progressDialog.isShowing())
                progressDialog.dismiss();


            //Restart the application using alarmmanager
            Intent mStartActivity = new Intent(context, SplashActivity.class);
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mStartActivity, 0);
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
            System.exit(2);
        }
    }
    public static boolean deleteRecursive(File file)
    {
        boolean success=false;
        // A null file (such as a missing external cache directory) has nothing to delete.
        if (file != null && file.exists())
        {
            // listFiles returns null for a plain file or an unreadable directory, so only listable
            // directories are descended into; children go first because File.delete fails on a
            // non-empty directory.
            if(file.listFiles()!=null)
            {
                for (File child : file.listFiles())
                {
                    deleteRecursive(new File(child.getPath()));
                }
            }

            // The result reflects only this file; a child that could not be deleted makes this
            // directory's delete fail too, which is how an error reaches the caller.
            success= file.delete();
        }
        return success;
    }

    public static Typeface loadTypeface(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Aaargh.ttf");
    }

    public static String formatDistance(double distance) {
        // Truncates to whole metres: 1534.9 gives "1km 534m " and 999 gives "999m ", with a
        // trailing space either way.
        int dist = (int) distance;
        if (dist > 999) {
            return dist / 1000 + "km " + dist % 1000 + "m ";
        }
        return dist + "m ";
    }

    public static String normalizeQuotes(String phrase) {
        phrase = phrase.replace("`", "'");
        return phrase;
    }

    public static boolean hideView(final View view)
    {
        if(view.getVisibility()==View.VISIBLE)
        {
            view.animate()
                    .translationY(-view.getHeight())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.GONE);
                        }
                    });
            return true;
        }
        return false;
    }

    public static String formatDuration(double durationMilis) {
        // Seconds are truncated, and the limits are strictly greater than 60 and 24. Traces: 500
        // ms gives "~ 1sec", 45000 ms "45 sec", 60000 ms "60 sec", 5400000 ms is 90 min and gives
        // "1hrs 30 min", and 90000000 ms is 1500 min or 25 h and gives "1 days", with the leftover
        // hours dropped.
        int duration = (int) (durationMilis / 1000);

        String strDuration = "";
        if (duration > 60) {
            duration = (int) (durationMilis / 60000);
            if (duration > 60) {
                int dur = duration / 60;
                int min = duration % 60;
                if (dur > 24) {
                    dur = dur / 24;
                    strDuration = dur + " days";
                } else {
                    strDuration = dur + "hrs " + min + " min";
                }

            } else {
                strDuration = duration + " min";
            }
        } else if (duration < 1) {
            strDuration = "~ 1sec";
        } else {
            strDuration = duration + " sec";
        }
        return  strDuration;
    }

    public static String[] getDeviceInfo(Context context)
    {
        // Slot 0 stays "NA"; slot 1 holds model and product, slot 2 the Android release, and any
        // exception leaves "NA" in place.
        String info[]={"NA","NA","NA"};
        try {
            info[1] = Build.MODEL + " (" + Build.PRODUCT + ")";
            info[2] = Build.VERSION.RELEASE ;
        } catch (Exception e) {

        }



        return info;
    }
    public static void clearCache(Context context)
    {
        try
        {deleteRecursive(context.getExternalCacheDir());
            // Any failure is swallowed. getExternalCacheDir can return null when storage is
            // unavailable, which deleteRecursive skips.
            deleteRecursive(context.getCacheDir());}catch (Exception e){}


    }
    public static boolean clearMapCache(Context context)
    {

            // execute starts the task and returns at once, so true means only that clearing has
            // begun; the task then ends the process.
            new ClearCacheTask(context).execute();

        return true;
    }
}
