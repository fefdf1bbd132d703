package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Window setup shared by the map screens.
 */
public class ScreenSetup {

    /**
     * Makes the status bar translucent (API 19 and up), so the content is laid out behind it.
     */
    public static void configure(Activity activity, boolean translucent) {
        // Below KITKAT nothing is changed. Passing false clears the flag, so a window that had it
        // set lays out below the status bar again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (translucent) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }
}
