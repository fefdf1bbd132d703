package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * This class is used for returning address for a
 * given latitude and longitude from a sqlite database
 */
public class ReverseGeocodeTask extends AsyncTask<Double, Void, String> {

    // sqlite geo-coder instance for this class
    private PoiDb geocoder;

    // the public callback interface for when address is found
    private ResultCallback callback;

    // the context to use for this task
    private Context context;

    // should debug messages be written to logcat
    private boolean debug = false;

    // should progress dialog be shown
    private boolean showProgress = false;

    // the last supplied latitude value
    private double lat;

    // the last supplied longitude value
    private double lon;

    // the id for the resulting request
    private int requestId;

    // the progress dialog, if created
    private ProgressDialog progressDialog;

    /**
     * This constructor sets no callback, so the result is computed but never delivered.
     */
    public ReverseGeocodeTask(Context context, int requestId) {
        this.context = context;
        this.requestId = requestId;
        this.geocoder = new PoiDb(context);
    }

    public ReverseGeocodeTask(Context context, int requestId, boolean showProgress, final ResultCallback callback) {
        this.requestId = requestId;
        this.callback = callback;
        this.context = context;
        this.showProgress = showProgress;
        this.geocoder = new PoiDb(context);
    }

    /**
     * <b>Lookup Address</b>
     * Finds a address based on given latitude and longitude
     *
     * @param lat is the latitude
     * @param lon is the longitude
     *
     * @return the address, or a default road name if none was found
     */
    public String lookupAddress(double lat, double lon) {
        // Only the two exception types below are swallowed; any other exception propagates out of
        // doInBackground.
        String address = null;

        try {
            this.lat = lat;
            this.lon = lon;

            // query sql-lite database to return road name for a given lat-lon
            address = this.geocoder.findRoadName(this.lat, this.lon);
        } catch (ArrayIndexOutOfBoundsException exc) {
            if (this.debug) {
                exc.printStackTrace();
                DebugLog.logError("==> SqliteGeoCoder", "doInBackground: " +
                        "ArrayIndexOutOfBounds : " + exc.getMessage());
            }
        } catch (NullPointerException exc) {
            if (this.debug) {
                exc.printStackTrace();
                DebugLog.logError("==> SqliteGeoCoder", "doInBackground: " +
                        "NullPointer : " + exc.getMessage());
            }
        }

        if (address != null) {
            if (this.debug) {
                DebugLog.logDebug("==> SqliteGeoCoder", "onPostExecute: " + address);
            }
            return address;
        } else {
            if (this.debug) {
                DebugLog.logDebug("==> SqliteGeoCoder", "onPostExecute: " +
                        "Reverse Geo Coder returned null!");
            }
            // A missing result or a caught exception both end up as this fixed text, so callers
            // never receive null from here.
            return "Unknown Road, Nepal";
        }
    }

    /**
     * <b>Reverse geocode</b>
     * Does reverse geocoding for the given coordinates
     *
     * @param args the first element is latitude and second is longitude
     */
    protected String reverseGeocode(final Double... args) {

        // args must hold at least two values, or this throws ArrayIndexOutOfBoundsException, which
        // is not caught.
        return lookupAddress(args[0], args[1]);
    }

    protected void deliverResult(final String response) {
        super.onPostExecute(response);

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (this.callback != null) {
            // requestId is passed back as the responseCode so that callers can tell which lookup
            // finished.
            this.callback.onResult(this.requestId, response);
        }
    }

    @Override
    protected String doInBackground(final Double... args) {
        return reverseGeocode(args);
    }

    @Override
    protected void onPostExecute(final String response) {
        deliverResult(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (this.showProgress) {
            // The dialog is built from the context passed in, so that context must be able to show
            // windows.
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Decoding location...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }
    }
}
