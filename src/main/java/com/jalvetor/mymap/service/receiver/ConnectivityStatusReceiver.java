/*
 * Reacts to connectivity broadcasts by starting or stopping background update work, depending on
 * whether Wi-Fi is the connected network. On connected Wi-Fi it starts whichever of the map,
 * search and contribution services are not running. It also arms a repeating alarm that later
 * broadcasts to ServiceScheduleReceiver. On any other network state it stops only the search
 * service and cancels that alarm.
 */
package com.jalvetor.mymap.service.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvetor.mymap.service.ContributionService;
import com.jalvetor.mymap.service.MapUpdateService;
import com.jalvetor.mymap.service.SearchUpdateService;

import unnamed.AppUtils;

public class ConnectivityStatusReceiver extends BroadcastReceiver {
    AlarmManager am;
    PendingIntent pi;

    @Override
    public void onReceive(Context context, Intent intent) {

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent serviceScheduler = new Intent(context, ServiceScheduleReceiver.class);
        // The same intent and request code are used on every broadcast, so they yield a matching
        // PendingIntent each time. That lets cancel remove an alarm set on an earlier broadcast,
        // and lets setRepeating replace it rather than add a second one.
        pi = PendingIntent.getBroadcast(context, 1242, serviceScheduler, PendingIntent.FLAG_UPDATE_CURRENT);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            if (activeNetwork.isConnected()) {
                if (!AppUtils.isServiceRunning(context, MapUpdateService.class))
                    context.startService(new Intent(context, MapUpdateService.class));
                if (!AppUtils.isServiceRunning(context, SearchUpdateService.class))
                    context.startService(new Intent(context, SearchUpdateService.class));
                if (!AppUtils.isServiceRunning(context, ContributionService.class))
                    context.startService(new Intent(context, ContributionService.class));

                // The first alarm fires one hour from now, then every two hours after that;
                // RTC_WAKEUP wakes the device to deliver it.
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, 2 * AlarmManager.INTERVAL_HOUR, pi);

            } else {
                context.stopService(new Intent(context, SearchUpdateService.class));

                am.cancel(pi);
            }
        } else {
            // A non-null network that is not Wi-Fi, such as mobile data, also ends up here.
            context.stopService(new Intent(context, SearchUpdateService.class));

            am.cancel(pi);
        }
    }
}
