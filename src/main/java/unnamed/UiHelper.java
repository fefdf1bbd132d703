/*
 * Static helpers for one-off UI: two first-run ShowcaseView tutorials, toasts, a simple dialog,
 * and actions on a Poi such as calling, emailing or opening its website. Each tutorial runs only
 * while its SharedPreferences flag is unset, and it sets that flag when the showcase hides, so it
 * stops appearing once dismissed. The call and email actions build a CustomDialog whose button
 * dismisses it before starting the matching intent.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.jalvetor.mymap.R;
import com.jalvetor.mymap.app.AppInstance;

/**
 * Helper class for some common UI operations.
 */
public class UiHelper
{
    public static void showCompassShowcase(final Activity activity)
    {
        // The flag key "User learned about compass" must match the one written in
        // onShowcaseViewHide below.
        if(!AppInstance.getPreferences().getBoolean("User learned about compass",false))
        {
            // The gesture overlay is looked up from the activity layout; its button only hides it
            // again.
            final View gestureShowcase=activity.findViewById(R.id.rotation_gesture_showcase);
            View btn=gestureShowcase.findViewById(R.id.gestureBtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gestureShowcase.setVisibility(View.GONE);
                }
            });
            OnShowcaseEventListener listener=new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                }

                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    // Hiding the compass showcase reveals the rotation gesture overlay as a second
                    // step, and commit writes the flag synchronously before it returns.
                    gestureShowcase.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor=AppInstance.getPreferences().edit();
                    editor.putBoolean("User learned about compass",true);
                    editor.commit();
                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }
            };
            // The showcase points at the compass view and closes on a touch outside, which
            // triggers onShowcaseViewHide.
            ViewTarget target=new ViewTarget(R.id.map_compass,activity);
            new ShowcaseView
                    .Builder(activity)
                    .setTarget(target)
                    .setContentTitle("Compass")
                    .setContentText("Click on the icon to toggle compass and rotate the map to the magnetic north. \n If your device has compass sensor of course. " +
                            "\n Also you can use this button to align the map back to the original position from the rotated position.")
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(listener)
                    .hideOnTouchOutside()
                    .build();
        }
    }

    /**
     * synchronized locks on the UiHelper class, so concurrent toast calls enter makeToast one at a
     * time.
     */
    public static synchronized void showLongToast(Context context, String message)
    {
        makeToast(context, message, Toast.LENGTH_LONG);
    }

    private static void makeToast(Context context, String content, int duration)
    {
        Toast.makeText(context, content, duration).show();
    }
    /**
     * Show a simple dialog to the user.
     * @param message The message to show.
     */
    public static void showDialog(Context context, String tittle,String message)
    {
        // The button listener captures dialog, which is why it is final; tapping "Got It!" or,
        // since it is cancelable, pressing back closes it.
        final CustomDialog dialog=new CustomDialog(context);
        dialog.setTitle(tittle).setMessage(message).setButton("Got It!", new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

            }
        }).setCancelable(true).show();
    }
    public static void showCallDialog(final Context context, final Poi waypoint)
    {
        // waypoint.getPhone() must be non-null, since indexOf is called on it.
        String ph=waypoint.getPhone();
        // Keeps only the first of several comma-separated numbers: "111,222" dials "111". A comma
        // at index 0 fails the > 0 test, so the string is used whole.
        if(ph.indexOf(',') > 0) ph=ph.split(",")[0];
        final String dialPhone=ph;
        final CustomDialog dialog=new CustomDialog(context);
        // Html.fromHtml renders the number in the given colour; the raw number is placed straight
        // into the markup.
        dialog.setTitle(waypoint.getName()).setMessage(Html.fromHtml( "Make a call to Phone number : " + "<font color='#3399FF'>" + ph+ "</font>"))
                .setButton("Call", new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                        try{
                            // ACTION_CALL dials directly and needs the call permission; without it
                            // startActivity throws SecurityException, which shows an explanatory
                            // dialog, and any other failure gets a short toast.
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:"+dialPhone));
                            context.startActivity(callIntent);
                        }catch(SecurityException e)
                        {
                            UiHelper.showDialog(context,"Permission Denied!","Oops! Can't make call to "+dialPhone+". Permission to make calls hasn't been granted to the application. Please make sure proper permissions are granted.");
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, "Cannot make call, permission not granted.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    public static void showNavigationShowcase(final Activity activity)
    {
        // Uses its own flag key, independent of the compass tutorial's.
        if(!AppInstance.getPreferences().getBoolean("user_learned_abt_navigation_list",false))
        {
            OnShowcaseEventListener listener=new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                }

                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    SharedPreferences.Editor editor=AppInstance.getPreferences().edit();
                    editor.putBoolean("user_learned_abt_navigation_list",true);
                    editor.commit();
                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }
            };
            ViewTarget target=new ViewTarget(R.id.routeVehicleIcon,activity);
            new ShowcaseView.Builder(activity)
                    .setTarget(target)
                    .setContentTitle("Navigation List")
                    .setContentText("You can toggle the navigation list by clicking on the vehicle of he route.")
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(listener)
                    .hideOnTouchOutside()
                    .build();
        }
    }

    public static synchronized void showShortToast(Context context, String message)
    {
        makeToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showEmailDialog(final Context context, final Poi waypoint) {
        final CustomDialog dialog=new CustomDialog(context);
        dialog.setTitle(waypoint.getName()).setMessage(Html.fromHtml( "Send email to : " + "<font color='#3399FF'>" + waypoint.getEmail()+ "</font>"))
                .setButton("Send", new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The recipient goes into EXTRA_EMAIL as a one-element array, the form
                        // that extra takes.
                        intent.setData(Uri.parse("mailto:"));
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{waypoint.getEmail()});
                        context.startActivity(intent);
                    }
                }).show();
    }

    public static void openWebsite(final Context context, final Poi waypoint)
    {
        String website=waypoint.getWebsite();
        if (!website.startsWith("http://") && !website.startsWith("https://")) {
            website= "http://" + website;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(website));
        context.startActivity(browserIntent);
    }
}
