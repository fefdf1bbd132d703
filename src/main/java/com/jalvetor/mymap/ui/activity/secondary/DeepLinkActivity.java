/*
 * Handles shared links opened through a VIEW intent. The part after "php?" is parsed into a
 * key-value map, and the "p" parameter's type picks the handler. Type "u" makes a new place with a
 * clock-based id. Type "p" looks up a stored POI by id and otherwise rebuilds it from the link's
 * coordinates. Each path opens DirectionsActivity, with the POI as the "user selected poi" extra
 * when it could be built and saved, and the activity then finishes itself.
 */
package com.jalvetor.mymap.ui.activity.secondary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.jalvetor.mymap.ui.activity.DirectionsActivity;

import java.net.URLDecoder;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.Category;
import unnamed.DebugLog;
import unnamed.Poi;
import unnamed.PoiDb;
import unnamed.ReverseGeocodeTask;

public class DeepLinkActivity extends Activity {
    private static final String TAG = "==> DeepLinkActivity";
    /**
     * Starts at the unknown-link value 3. onCreate sets it to 2 for "u" links and 1 for "p" links
     * before dispatching.
     */
    int linkType = 3;
    PoiDb poiRepository;

    // parse url parameters into hash map
    private HashMap<String, String> parseUrlParams(String path) {

        HashMap<String, String> params = new HashMap<>();
        // Exactly one "php?" is needed. With none, or more than one, the split does not give two
        // parts and an empty map is returned. For example,
        // "...php?p=u_12&lat=27.7&long=85.3&n=My%20Place" yields type "u", id "12", lat, long and
        // n "My Place".
        String linkParts[] = path.split("php\\?");

        try {
            if (linkParts.length == 2) { // there are link parameters

                // decode parameters into key-value pairs
                String encodedParams[] = linkParts[1].split("&");
                for (String encodedParam : encodedParams) {
                    // A pair without "=", or a "p" value without "_", makes an index lookup throw.
                    // The outer catch then shows a toast and discards everything parsed so far. A
                    // repeated key keeps its last value.
                    String param[] = encodedParam.split("=");
                    if (param[0].equals("p")) {
                        String paramType[] = param[1].split("_");
                        params.put("type", paramType[0]); // poi type
                        params.put("id", paramType[1]); // poi id

                    } else if (param[0].equals("n")) {
                        String poiName = param[1];
                        try {
                            // Only the name is URL-decoded. Other values are stored exactly as
                            // they appear in the link. If decoding fails, the raw text is kept.
                            poiName = URLDecoder.decode(param[1], "UTF-8");
                        } catch (Exception e) {
                            DebugLog.logError(TAG, "Exception : " + e.getMessage());
                        }
                        params.put(param[0], poiName);
                    } else {
                        params.put(param[0], param[1]);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decodeUrlParamsToMap: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Couldn't work with the provided link!",
                    Toast.LENGTH_SHORT).show();
            params = new HashMap<>();
        }

        return params;
    }

    // open a shared poi
    private void openSharedPoi(String param[]) {
        Intent intent = new Intent(this, DirectionsActivity.class);
        try {
            // A non-numeric id throws here, so the outer catch opens DirectionsActivity with no
            // POI.
            Poi mmiPoi = poiRepository.findById(Integer.parseInt(param[0]));
            if (mmiPoi != null) {
                intent.putExtra("user selected poi", mmiPoi.toIntentExtra());
                startActivity(intent);
            } else {
                String address = "Unknown road, Nepal";
                try {
                    ReverseGeocodeTask reverseGeocodeTask =
                            new ReverseGeocodeTask(this, 1234);
                    // The address stays at the fallback text if the coordinates fail to parse or
                    // the lookup throws.
                    address = reverseGeocodeTask.lookupAddress(
                            Double.parseDouble(param[1]), Double.parseDouble(param[2]));
                } catch (Exception e) {
                }
                mmiPoi = new Poi(Integer.parseInt(param[0]), param[3], address, "NA", "NA", "NA",
                        AppUtils.parseLocation(param[1] + "," + param[2]), 0, 0, new Category());
                // The POI is passed on only when update reports success. Otherwise the directions
                // screen opens without it.
                if (poiRepository.update(mmiPoi)) {
                    intent.putExtra("user selected poi", mmiPoi.toIntentExtra());
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "The shared link seems to be broken!",
                            Toast.LENGTH_LONG).show();
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "The shared link seems to be broken!",
                    Toast.LENGTH_LONG).show();
            startActivity(intent);
        }
    }

    // open a shared coordinate
    private void openNewLocation(String params[]) {

        Intent intent = new Intent(this, DirectionsActivity.class);
        try {
            // create new POI
            int poiId = (int) ((System.currentTimeMillis() / 1000) % 1449000000);
            String address = "Unknown road, Nepal";
            try {
                ReverseGeocodeTask reverseGeocodeTask =
                        new ReverseGeocodeTask(this, 1234);
                address = reverseGeocodeTask.lookupAddress(
                        Double.parseDouble(params[1]), Double.parseDouble(params[2]));
            } catch (Exception e) {
            }
            Poi mmiPoi = new Poi(poiId, params[3], address, "NA", "NA", "NA",
                    AppUtils.parseLocation(params[1] + "," + params[2]), 1, 0, new Category());

            if (poiRepository.update(mmiPoi)) {
                intent.putExtra("user selected poi", mmiPoi.toIntentExtra());
                startActivity(intent);
            } else {
                Toast.makeText(this, "The shared link seems to be broken!",
                        Toast.LENGTH_LONG).show();
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "The shared link seems to be broken!",
                    Toast.LENGTH_LONG).show();
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        poiRepository = new PoiDb(this);
        //check if activity is been opened from view intent
        if (getIntent() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {

            // The action check calls getAction() only when getIntent() is non-null.
            HashMap<String, String> params = parseUrlParams(getIntent().getData().toString());
            String paramsData[] = new String[]{};

            // start proper activity according to poi
            if ("u".equals(params.get("type"))) {
                linkType = 2;
                paramsData = new String[]{
                        params.get("id"),
                        params.get("lat"),
                        params.get("long"),
                        params.get("n")
                };
            } else if ("p".equals(params.get("type"))) {
                linkType = 1;
                // Only "p" links get a default name. For "u" links a missing "n" leaves the name
                // null.
                String name = "New Location";
                if (params.containsKey("n"))
                    name = params.get("n");
                paramsData = new String[]{
                        params.get("id"),
                        params.get("lat"),
                        params.get("long"),
                        name
                };
            } else {
                Toast.makeText(getApplicationContext(), "Couldn't work with the provided link!",
                        Toast.LENGTH_SHORT).show();
                linkType = 3;
            }

            switch (linkType) {
                case 2:
                    openNewLocation(paramsData);
                    break;
                case 1:
                    openSharedPoi(paramsData);
                    break;
                default:
                    startActivity(new Intent(this, DirectionsActivity.class));
                    break;
            }
        } else {
            startActivity(new Intent(this, DirectionsActivity.class));
        }
        // Runs after any of the branches, so this activity only hands the link off and never stays
        // open.
        finish();
    }
}
