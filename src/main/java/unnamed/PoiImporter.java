/*
 * Downloads a text file from a URL and upserts each well-formed line into vt_pois through
 * PoiDb.update. Each line holds eight fields separated by "||", ending with a category label and a
 * "lat,lon" pair. update decides per id whether the row is inserted or replaced.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class PoiImporter {
    public static boolean importFromUrl(Context context, String url) {
        double count = 0;
        PoiDb poiModel = new PoiDb(context);
        boolean status = false;
        InputStreamReader inputStreamReader = null;

        try {
            URL urlObj = new URL(url);
            inputStreamReader = new InputStreamReader(urlObj.openStream());
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                String[] columns = line.split("\\|\\|");
                // Lines with any other field count are skipped without notice.
                if (columns.length == 8) {
                    count++;
                    // A bad number or a short coordinate pair drops only that line, and the loop
                    // goes on.
                    try {
                        // Imported rows always get type 0, the type findByKeyword searches.
                        int type = 0;
                        String categoryString = columns[6];
                        String[] coords = columns[7].split(",");
                        Location location = new Location("search_data");
                        location.setLatitude(Double.parseDouble(coords[0]));
                        location.setLongitude(Double.parseDouble(coords[1]));
                        // Field 4 goes into the email position and field 3 into the phone
                        // position, following the constructor order that PoiDb.fromCursor uses.
                        poiModel.update(new Poi(
                                Integer.parseInt(columns[0]),
                                columns[1],
                                columns[2],
                                columns[4],
                                columns[3],
                                columns[5],
                                location,
                                type,
                                MapHelper.toCategoryId(categoryString),
                                new Category(categoryString)
                        ));
                    } catch (Exception ignored) {
                    }
                }
            }
            inputStreamReader.close();
            // True means the stream was read to its end, even if every line was skipped; only an
            // IOException, including a malformed URL, gives false.
            status = true;
        } catch (IOException e) {
            status = false;
            try {
                if (inputStreamReader != null) inputStreamReader.close();
            } catch (IOException ignored) {
            }
        }
        return status;
    }
}
