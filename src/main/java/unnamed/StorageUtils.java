/*
 * Creates the app and cache directories from AppConstants if absent, each with a single mkdir, and
 * returns the app directory's path.
 */
package unnamed;

import java.io.File;

public class StorageUtils {
    public static String createAppDirectory() {
        File dir = new File(AppConstants.appDirectory);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File cacheDir = new File(AppConstants.cacheDirectory);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return dir.getPath();
    }
}
