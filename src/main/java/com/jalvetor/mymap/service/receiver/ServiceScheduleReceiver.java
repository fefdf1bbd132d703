/*
 * Starts each of the map update, search update and contribution services that is not already
 * running, whenever a broadcast arrives; the repeating alarm armed by ConnectivityStatusReceiver
 * on Wi-Fi sends these broadcasts.
 */
package com.jalvetor.mymap.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvetor.mymap.service.ContributionService;
import com.jalvetor.mymap.service.MapUpdateService;
import com.jalvetor.mymap.service.SearchUpdateService;

import unnamed.AppUtils;

public class ServiceScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The running check keeps each alarm from sending a further start to a service that is
        // already at work.
        if (!AppUtils.isServiceRunning(context, MapUpdateService.class))
            context.startService(new Intent(context, MapUpdateService.class));
        if (!AppUtils.isServiceRunning(context, SearchUpdateService.class))
            context.startService(new Intent(context, SearchUpdateService.class));
        if (!AppUtils.isServiceRunning(context, ContributionService.class))
            context.startService(new Intent(context, ContributionService.class));

    }
}
