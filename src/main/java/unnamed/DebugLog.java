/*
 * Thin wrappers over android.util.Log that write only when AppInstance.buildMode is DEVELOPMENT;
 * in any other mode each call does nothing.
 */
package unnamed;

import android.util.Log;

import com.jalvetor.mymap.app.AppInstance;

public class DebugLog {

    public static void logException(String TAG, Exception e) {
        if (AppInstance.buildMode == AppConfig.BuildMode.DEVELOPMENT) {
            // Prints the stack trace to standard error as well as the error line logged below.
            e.printStackTrace();
            // getMessage may be null, which Log.e refuses, so it is logged as "null".
            logError(TAG, String.valueOf(e.getMessage()));
        }
    }

    public static void logError(String TAG, String error) {
        if (AppInstance.buildMode == AppConfig.BuildMode.DEVELOPMENT) {
            Log.e(TAG, error);
        }
    }


    public static void logDebug(String TAG, String text) {
        if (AppInstance.buildMode == AppConfig.BuildMode.DEVELOPMENT) {
            Log.d(TAG, text);
        }
    }
}
