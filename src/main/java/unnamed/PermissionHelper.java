/*
 * Checks and requests the storage and fine-location runtime permissions. Checks use the context
 * given at construction, while requests go through the activity passed in, whose
 * onRequestPermissionsResult receives the outcome.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Helps with checking and requesting android runtime permissions for storage and location.
 */
public class PermissionHelper
{
    private  Context context;

    public PermissionHelper( Context context)
    {
        this.context =context;
    }

    private boolean hasReadStoragePermission()
    {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)return true;
        return false;
    }

    private  boolean hasWriteStoragePermission()
    {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==  PackageManager.PERMISSION_GRANTED)return true;
        return false;
    }
    public void requestStoragePermissions(Activity activity)
    {
        // Request code 1 marks the storage request and 2 the location request, so a result
        // callback can tell them apart.
        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
    }

    public boolean hasStoragePermissions()
    {
        // True only when both read and write storage are granted; if either is missing the result
        // is false.
        return (hasReadStoragePermission() && hasWriteStoragePermission());
    }

    public void requestLocationPermission(Activity activity)
    {
        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},2);
    }

    public boolean hasLocationPermission()
    {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)return true;
        return false;
    }
}
