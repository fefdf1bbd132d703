package unnamed;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies the bundled map and routing data out of the app assets into app storage the first time
 * they are needed.
 */
public class AssetFileInitializer {
    /**
     * Returns true when the map file exists afterwards and false on a SecurityException.
     * An IOException during the copy is logged and the partly written file removed, so the final
     * existence check decides the result.
     */
    public static boolean ensureMapFile(Context context) {

        try {


            //Check create application storage directory
            StorageUtils.createAppDirectory();


            //Check for existence of map file.
            if (!new File(MapHelper.mapFilePath).exists()) {

                FileOutputStream out = null;
                ZipInputStream zipInputStream = null;
                try {
                    //Copy map file from assets
                    AssetManager assetManager = context.getAssets();

                    MetaDb metaDb = new MetaDb(context);

                    zipInputStream = new ZipInputStream(assetManager.open("defaults/nepal.map.zip"));

                    ZipEntry zipEntry = null;
                    // Skips forward through the archive until the entry named "nepal.map"; any
                    // other entries are ignored.
                    do {
                        zipEntry = zipInputStream.getNextEntry();
                    } while (!zipEntry.getName().equals("nepal.map"));


                    out = new FileOutputStream(MapHelper.mapFilePath);

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                    out.close();
                    zipInputStream.close();

                    // The meta record is written only when the copy above finished without an
                    // IOException.
                    metaDb.update(new Meta("M", 1));

                    DebugLog.logDebug("==>", "Initialied map meta");

                } catch (IOException e) {
                    e.printStackTrace();
                    DebugLog.logDebug("==>", "Writing map file failed : " + e.getMessage());
                    try {
                        if (out != null) out.close();
                        if (zipInputStream != null) zipInputStream.close();
                    } catch (IOException ignored) {
                    }
                    // a partly written map is not kept, so the next start copies it again
                    new File(MapHelper.mapFilePath).delete();
                }
                // Success is judged by the file being present, not by whether the copy above
                // completed.
                return new File(MapHelper.mapFilePath).exists();
            }

        } catch (SecurityException e) {
            return false;
        }

        return true;
    }

    /**
     * Extracts every entry under targetDirectory. Entries whose target already exists are skipped,
     * so earlier files are never overwritten. Returns true in every case that does not throw, and
     * closes the stream in every case.
     */
    public static boolean unzip(ZipInputStream zipInputStream, String targetDirectory) throws IOException {
        ZipEntry zipEntry;
        final int BUFFER = 8192;

        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                File file = new File(targetDirectory, zipEntry.getName());
                if (file.exists()) {
                    //skip if exists
                    continue;
                }

                // For a file entry the parent directory has to exist before the FileOutputStream can
                // be opened.
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (zipEntry.isDirectory())
                    continue;
                int count;
                byte data[] = new byte[BUFFER];

                FileOutputStream fileOutputStream = new FileOutputStream(file);

                // On a read or write error inside an entry the partly written file is removed, so a
                // later run extracts it again, and the error is passed on.
                try {
                    while ((count = zipInputStream.read(data)) != -1) {
                        fileOutputStream.write(data, 0, count);
                    }
                } catch (IOException e) {
                    DebugLog.logError("==> FileHandler", "unzip: " + e.getMessage());
                    fileOutputStream.close();
                    file.delete();
                    throw e;
                }
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } finally {
            zipInputStream.close();
        }
        return true;
    }

    /**
     * Extracts routes.zip when any one listed routing file is missing; files already present are
     * left alone by unzip. Exceptions are logged and never thrown, and the elapsed milliseconds
     * are logged either way.
     */
    public static void ensureRoutingFiles(Context context) {
        long startTime = System.currentTimeMillis();
        try {

            //Check create application storage directory
            StorageUtils.createAppDirectory();
            boolean allExists = true;

            for (String fileName : MapHelper.routeFileNames) {
                if (!new File(MapHelper.routesDirectory, fileName).exists()) {
                    allExists = false;
                }
            }
            if (!allExists) {
                //Copy zip file from assets
                AssetManager assetManager = context.getAssets();
                ZipInputStream zipInputStream = new ZipInputStream(assetManager.open("defaults/routes.zip"));
                unzip(zipInputStream, MapHelper.routesDirectory);
            }
        } catch (Exception e) {
            DebugLog.logError("==> FileHandler", "ensureRoutingFiles: " + e.getMessage());
        }
        DebugLog.logDebug("==> FileHandler", "ensureRoutingFiles: time taken --> " + (System.currentTimeMillis() - startTime));
    }
}
