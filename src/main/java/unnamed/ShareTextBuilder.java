package unnamed;

import android.location.Location;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareTextBuilder {

    /**
     * If building the link throws, the message carries the bare site link instead.
     */
    public static String buildCurrentLocationMessage(Location location){
        String linkText = "http://maps.example";

        double epoch = (double)System.currentTimeMillis()/1000;
        // Whole seconds since the epoch, reduced modulo 1449000000; e.g. 1500000000 gives
        // 51000000.
        int poiRef =(int)(epoch%1449000000);

        try {

            linkText = "http://maps.example/poi.php?p=u_"+poiRef+"&lat="+location.getLatitude()+"&long="+location.getLongitude()+"&n="+ URLEncoder.encode("My Current Location", "UTF-8");
        }catch (Exception e){}

        return "Hey,\n\n I'm sharing you my current location. Click this link "+linkText+" to see my location on the map.\n\nMy Map";
    }

    /**
     * Place links use the "p_" prefix with the POI id, while buildLocationShareMessage uses "u_".
     * The name is URL-encoded in the link but appears unencoded in the message text.
     */
    public static String buildPlaceShareMessage(Poi poi){
        String linkText = "http://maps.example";

        try {

            String name = URLEncoder.encode(poi.getName() , "UTF-8") ;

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
     * Returns an empty list when the reply is "error" or "no updates", when no response comes
     * back, or on any exception. Every array element must carry id, filename and url. If one
     * element fails to parse, the entries parsed before it are dropped too, because the list is
     * replaced.
     */
    public static List<MapUpdate> checkMapUpdates(int version){
        List<MapUpdate> updates =  new ArrayList<MapUpdate>();
        try{
            wt client = new acg();

            xk httpRequest  = new xk("http://maps.example/backend/api/mapApiService.php");

            List<agd> postParams = new ArrayList<agd>();
            postParams.add(new agd("v",version+""));

            httpRequest.a(new xc(postParams));

            DebugLog.logDebug("==>","check for map version above "+version);
            ut httpResponse = client.a(httpRequest).b();
            if(httpResponse!=null) {
                String responseBody = ahp.c(httpResponse).trim();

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
            updates = new ArrayList<MapUpdate>();
        }

        return updates;
    }

    /**
     * Same request and parsing as checkMapUpdates but for search data. On an exception the entries
     * parsed before it stay in the returned list.
     */
    public static List<MapUpdate> checkSearchDataUpdates2(int version){
        List<MapUpdate> updates =  new ArrayList<MapUpdate>();
        try{
            wt client = new acg();

            xk httpRequest  = new xk("http://maps.example/backend/api/searchDataApiService.php");

            List<agd> postParams = new ArrayList<agd>();
            postParams.add(new agd("v",version+""));

            httpRequest.a(new xc(postParams));

            DebugLog.logDebug("==>HttpControls","checkSearchDataUpdates: after version"+version);
            ut httpResponse = client.a(httpRequest).b();
            if(httpResponse!=null) {
                String responseBody = ahp.c(httpResponse).trim();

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
     * deviceDetails needs at least three elements, sent as du, dn and dv. Returns true whenever
     * any response comes back, whatever it says. Returns false on an exception or when there is no
     * response.
     */
    public static boolean sendFeedback(String name, String email, String title, String message, String rate, String[] deviceDetails){

        try{
            wt client = new acg();

            xk httpRequest  = new xk("http://maps.example/backend/api/feedbackReceiver.php");

            List<agd> postParams = new ArrayList<agd>();
            postParams.add(new agd("name",name));
            postParams.add(new agd("email",email));
            postParams.add(new agd("title",title));
            postParams.add(new agd("message",message));
            postParams.add( new agd("rate", rate));
            postParams.add(new agd("du",deviceDetails[0]));
            postParams.add(new agd("dn",deviceDetails[1]));
            postParams.add(new agd("dv",deviceDetails[2]));

            httpRequest.a( new xc(postParams));

            ut httpResponse = client.a(httpRequest).b();
            if(httpResponse!=null) {
                // read the response body
                ahp.c(httpResponse).trim();
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * Sends the same fields as sendContribution, taken from the Contribution.
     */
    public static boolean sendContributionRecord(Contribution contribution){

        try{
            wt client = new acg();

            xk httpRequest  = new xk("http://maps.example/backend/api/contributionReceiver.php");

            List<agd> postParams = new ArrayList<agd>();
            postParams.add(new agd("name",contribution.getName()));
            postParams.add(new agd("email",contribution.getEmail()));
            postParams.add(new agd("pn",contribution.getLocName()));
            // The coordinates are appended to the address in parentheses, e.g.
            // "Address(27.7,85.3)", and are also sent on their own as "cor".
            postParams.add(new agd("pa",contribution.getLocAddress()+"("+contribution.getCoordinates()+")"));
            postParams.add(new agd("pc",contribution.getFieldName()));
            postParams.add(new agd("pm",contribution.getLocMessage()));
            postParams.add(new agd("pr",contribution.getLocRating()));
            postParams.add(new agd("cor",contribution.getCoordinates()));

            httpRequest.a(new xc(postParams));

            ut httpResponse = client.a(httpRequest).b();
            if(httpResponse!=null) {
                // read the response body
                ahp.c(httpResponse).trim();
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }

    public static boolean sendContribution(String name, String email, String locName, String locAddress, String fieldName, String locMessage, String locRating, String coordinates){

        try{
            wt client = new acg();

            xk httpRequest  = new xk("http://maps.example/backend/api/contributionReceiver.php");

            List<agd> postParams = new ArrayList<agd>();
            postParams.add(new agd("name",name));
            postParams.add(new agd("email",email));
            postParams.add(new agd("pn",locName));
            postParams.add(new agd("pa",locAddress+"("+coordinates+")"));
            postParams.add( new agd("pc", fieldName));
            postParams.add(new agd("pm",locMessage));
            postParams.add(new agd("pr",locRating));
            postParams.add(new agd("cor", coordinates));

            httpRequest.a( new xc(postParams));

            ut httpResponse = client.a(httpRequest).b();
            if(httpResponse!=null) {
                // read the response body
                ahp.c(httpResponse).trim();
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }


}
