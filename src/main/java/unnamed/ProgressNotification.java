/*
 * Posts an ongoing progress notification and updates it in place: the constructor prepares a
 * builder with an indeterminate bar, show posts it, the update methods switch to a 0 to 100 bar,
 * and showResult replaces the bar with a final message. Every post reuses the same id, so the
 * system replaces the earlier notification instead of adding a new one.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalvetor.mymap.R;

public class ProgressNotification
{
    private int id;
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Intent intent;
    private PendingIntent pendingIntent;


    public ProgressNotification()
    {
    }

    public ProgressNotification(Context context, Class toClass, String title, int iconRes)
    {
        this.context=context;

        // A random id from 0 to 999, picked once per instance.
        id=(int)(1000*Math.random());

        notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder=new NotificationCompat.Builder(context);
        builder.setContentTitle(title).setOngoing(true).setSmallIcon(R.drawable.ic_icon_notification_marker);

        // With a null toClass no content intent is set, so a tap opens nothing.
        if(toClass!=null)
        {
            intent=new Intent(context,toClass);
            pendingIntent=PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        builder.setProgress(0,0,true);
        // Every notification posted from the builder is cancelled when tapped.
        builder.setAutoCancel(true);
    }

    public void show()
    {
        notificationManager.notify(id,builder.build());
    }

    public void updateProgress(int progress,String contentText)
    {
        // progress is a percentage against a maximum of 100; the content text shows it as, for
        // example, "42%".
        builder.setProgress(100,progress,false);
        builder.setContentTitle(contentText);
        builder.setContentText(progress+"%");
        notificationManager.notify(id,builder.build());
    }

    public void updateProgressWithDetail(int progress,String contentText, String currentDownloading)
    {
        builder.setProgress(100,progress,false);
        builder.setContentTitle(contentText);
        builder.setContentText(progress+"% "+currentDownloading);
        builder.setTicker(contentText+" - "+currentDownloading);
        notificationManager.notify(id,builder.build());
    }

    public void showResult(String title,String message,boolean showNotification)
    {
        builder.setContentTitle(title).setProgress(0,0,false).setContentText(message);
        notificationManager.notify(id,builder.build());
        // With showNotification false, the final state is posted and then removed at once.
        if(!showNotification) cancel();
    }

    public void cancel()
    {
        notificationManager.cancel(id);
    }

}
