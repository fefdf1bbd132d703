package unnamed;

/** Storage folders, set by AppInstance when the app starts. */
public class AppConstants {
    /**
     * Null until AppInstance.onCreate runs.
     */
    public static String appDirectory;
    public static String cacheDirectory;
}
