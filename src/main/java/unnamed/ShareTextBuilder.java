/*
 * Builds share texts with map links for locations and places, and exchanges form-encoded HTTP
 * POSTs with the map backend. The share builders put coordinates and a URL-encoded name into a
 * link and keep the site's base link if building it throws. checkMapUpdates and
 * checkSearchDataUpdates send the current version and parse a JSON array of updates into MapUpdate
 * objects. The send methods post feedback or contribution fields and report only whether a
 * response arrived. Every method is static, creates its own client and blocks, so the network
 * calls must run off the Android main thread.
 */
package unnamed;

import android.location.Location;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareTextBuilder {

    public static String buildCurrentLocationMessage(Location location){
        String linkText = "http://maps.example";

        // Seconds since the epoch, kept as a double, are reduced modulo 1449000000 and truncated
        // to int to form the number that follows the u_ prefix.
        double epoch = (double)System.currentTimeMillis()/1000;
        int poiRef =(int)(epoch%1449000000);

        // On any exception, such as a null location, the base link is kept and the message is
        // still built.
        try {

            linkText = "http://maps.example/poi.php?p=u_"+poiRef+"&lat="+location.getLatitude()+"&long="+location.getLongitude()+"&n="+ URLEncoder.encode("My Current Location", "UTF-8");
        }catch (Exception e){}

        return "Hey,\n\n I'm sharing you my current location. Click this link "+linkText+" to see my location on the map.\n\nMy Map";
    }

    public static String buildPlaceShareMessage(Poi poi){
        String linkText = "http://maps.example";

        try {

            // URL encoding turns spaces into + and escapes reserved characters, so the name fits
            // in a query value.
            String name = URLEncoder.encode(poi.getName() , "UTF-8") ;

            // Places use the p_ prefix with their id, while buildLocationShareMessage uses u_ for
            // the same kind of link.
            linkText = "http://maps.example/poi.php?p=p_"+poi.getId()+"&lat="+poi.getLocation().getLatitude()+"&long="+poi.getLocation().getLongitude()+"&n="+name;

        }catch (Exception e){}

        return "Hey,\n\n I'm sharing you the location to "+poi.getName()+".\nYou can open this link "+linkText+" to see the location on the map.\n\n My Map";
    }

    public static String buildLocationShareMessage(Poi poi){
        String linkText = "http://maps.example";

        try {

            linkText = "http://maps.example/poi.php?p=u_"+poi.getId()+"&lat="+poi.getLocation().getLatitude()+"&long="+poi.getLocation().getLongitude()+"&n="+ URLEncoder.encode(poi.getName(), "UTF-8");
        }catch (Exception e){}

        return "Hey,\n\n I'm sharing you the location to "+poi.getName()+". Click this link "+linkText+" to see the location on the map.\n\nMy Map";
    }


    /**
     * Returns an empty list on "error", on "no updates", on a null entity or on any exception. An
     * exception also discards entries that were already parsed.
     */
    public static List<MapUpdate> checkMapUpdates(int version){
        List<MapUpdate> updates =  new ArrayList<MapUpdate>();
        try{
            HttpClient client = new DefaultHttpClient();

            HttpPost httpRequest  = new HttpPost("http://maps.example/backend/api/mapApiService.php");

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            // The version is sent as form field v, for example v=3.
            postParams.add(new BasicNameValuePair("v",version+""));

            httpRequest.setEntity(new UrlEncodedFormEntity(postParams));

            DebugLog.logDebug("==>","check for map version above "+version);
            HttpEntity httpResponse = client.execute(httpRequest).getEntity();
            if(httpResponse!=null) {
                String responseBody = EntityUtils.toString(httpResponse).trim();

                // The plain-text replies are matched after trimming, so they are handled before
                // JSON parsing starts.
                if (!responseBody.equals("error") && !responseBody.equals("no updates")) {

                    JSONArray jsonArray = new JSONArray(responseBody);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element needs an int id and string filename and url fields. A
                        // missing key throws and ends the whole check.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        updates.add(new MapUpdate(
                                jsonObject.getInt("id") ,
                                jsonObject.getString("filename") ,
                                jsonObject.getString("url")
                        ));
                    }
                }
            }

        }catch (Exception e){
            updates = new ArrayList<MapUpdate>();
        }

        return updates;
    }

    /**
     * Sends the same request and parses the reply the same way as checkMapUpdates, but to the
     * search data endpoint. On an exception it logs and returns the list as built so far, which
     * may hold entries parsed before the failure.
     */
    public static List<MapUpdate> checkSearchDataUpdates(int version){
        List<MapUpdate> updates =  new ArrayList<MapUpdate>();
        try{
            HttpClient client = new DefaultHttpClient();

            HttpPost httpRequest  = new HttpPost("http://maps.example/backend/api/searchDataApiService.php");

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("v",version+""));

            httpRequest.setEntity(new UrlEncodedFormEntity(postParams));

            DebugLog.logDebug("==>HttpControls","checkSearchDataUpdates: after version"+version);
            HttpEntity httpResponse = client.execute(httpRequest).getEntity();
            if(httpResponse!=null) {
                String responseBody = EntityUtils.toString(httpResponse).trim();

                if (!responseBody.equals("error") && !responseBody.equals("no updates")) {

                    JSONArray jsonArray = new JSONArray(responseBody);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        updates.add(new MapUpdate(
                                jsonObject.getInt("id") ,
                                jsonObject.getString("filename") ,
                                jsonObject.getString("url")
                        ));
                    }
                }
            }

        }catch (Exception e){
            DebugLog.logError("==>HttpControls","checkSearchDataUpdates() called with: " + "currentVersion = [" + version + "] exception : " + e.getMessage());

        }

        return updates;
    }

    /**
     * Feedback and contributions carry personal data, so they go over HTTPS.
     * deviceDetails needs at least three elements, sent as du, dn and dv. Returns true whenever
     * any response comes back, whatever it says. Returns false on an exception or when there is no
     * response.
     */
    public static boolean sendFeedback(String name, String email, String title, String message, String rate, String[] deviceDetails){

        try{
            HttpClient client = new DefaultHttpClient();

            HttpPost httpRequest  = new HttpPost("https://maps.example/backend/api/feedbackReceiver.php");

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("name",name));
            postParams.add(new BasicNameValuePair("email",email));
            postParams.add(new BasicNameValuePair("title",title));
            postParams.add(new BasicNameValuePair("message",message));
            postParams.add( new BasicNameValuePair("rate", rate));
            postParams.add(new BasicNameValuePair("du",deviceDetails[0]));
            postParams.add(new BasicNameValuePair("dn",deviceDetails[1]));
            postParams.add(new BasicNameValuePair("dv",deviceDetails[2]));

            httpRequest.setEntity( new UrlEncodedFormEntity(postParams));

            HttpEntity httpResponse = client.execute(httpRequest).getEntity();
            if(httpResponse!=null) {
                // read the response body
                EntityUtils.toString(httpResponse).trim();
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * Sends the same fields as sendContribution, read from a Contribution object. pa joins the
     * address and the coordinates, for example "Main Road(27.7,85.3)", and cor repeats the
     * coordinates on their own.
     */
    public static boolean sendContributionRecord(Contribution contribution){

        try{
            HttpClient client = new DefaultHttpClient();

            HttpPost httpRequest  = new HttpPost("https://maps.example/backend/api/contributionReceiver.php");

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("name",contribution.getName()));
            postParams.add(new BasicNameValuePair("email",contribution.getEmail()));
            postParams.add(new BasicNameValuePair("pn",contribution.getLocName()));
            postParams.add(new BasicNameValuePair("pa",contribution.getLocAddress()+"("+contribution.getCoordinates()+")"));
            postParams.add(new BasicNameValuePair("pc",contribution.getFieldName()));
            postParams.add(new BasicNameValuePair("pm",contribution.getLocMessage()));
            postParams.add(new BasicNameValuePair("pr",contribution.getLocRating()));
            postParams.add(new BasicNameValuePair("cor",contribution.getCoordinates()));

            httpRequest.setEntity(new UrlEncodedFormEntity(postParams));

            HttpEntity httpResponse = client.execute(httpRequest).getEntity();
            if(httpResponse!=null) {
                // read the response body
                EntityUtils.toString(httpResponse).trim();
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * SendContributionTask passes its eight strings in this parameter order. Returns true when a
     * response entity arrives, and false when none arrives or a call throws.
     */
    public static boolean sendContribution(String name, String email, String locName, String locAddress, String fieldName, String locMessage, String locRating, String coordinates){

        try{
            HttpClient client = new DefaultHttpClient();

            HttpPost httpRequest  = new HttpPost("https://maps.example/backend/api/contributionReceiver.php");

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("name",name));
            postParams.add(new BasicNameValuePair("email",email));
            postParams.add(new BasicNameValuePair("pn",locName));
            postParams.add(new BasicNameValuePair("pa",locAddress+"("+coordinates+")"));
            postParams.add( new BasicNameValuePair("pc", fieldName));
            postParams.add(new BasicNameValuePair("pm",locMessage));
            postParams.add(new BasicNameValuePair("pr",locRating));
            postParams.add(new BasicNameValuePair("cor", coordinates));

            httpRequest.setEntity( new UrlEncodedFormEntity(postParams));

            HttpEntity httpResponse = client.execute(httpRequest).getEntity();
            if(httpResponse!=null) {
                // read the response body
                EntityUtils.toString(httpResponse).trim();
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }


}
