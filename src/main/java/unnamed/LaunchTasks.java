package unnamed;

import android.content.Context;
import android.content.Intent;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.SearchDataLoadService;

/**
 * Start-up work shared by the splash and permission screens.
 */
public class LaunchTasks {
    /**
     * Copies the bundled map and routing files into app storage when missing.
     */
    public static void prepare(Context context) {
        // The map file is handled before the routing files.
        AssetFileInitializer.ensureMapFile(context);
        AssetFileInitializer.ensureRoutingFiles(context);
    }

    /**
     * Loads the search data in the background the first time.
     */
    public static void start(Context context) {
        // Once the flag is set, the service is not started again.
        if (!AppInstance.isSearchDataLoaded())
            context.startService(new Intent(context, SearchDataLoadService.class));
    }
}
