/*
 * Closing helper: finish, then overridePendingTransition replaces the default exit animation with
 * a fade.
 */
package unnamed;

import android.app.Activity;

public class ActivityTransitions {
    /**
     * Finishes the activity with a fade.
     */
    public static void finishWithTransition(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
