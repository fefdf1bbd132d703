/*
 * Turns GraphHopper routing instructions into RouteStep objects with a text, a turn icon resource
 * and a start location, and renders map info windows as bitmaps for mapsforge markers.
 * parseInstruction drives the route path: it takes the text from describeInstruction and the icon
 * from getTurnIconResource, and both are chosen by the instruction's sign. createInfoWindowOverlay
 * builds on createInfoWindowBitmap, which inflates a layout and turns it into a bitmap. All
 * methods are static and keep no state.
 */
package unnamed;

import android.app.Activity;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.graphhopper.util.Helper;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.PointList;
import com.jalvetor.mymap.R;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

public class NavigationMarkers {

    /**
     * Maps an instruction sign to a small blue drawable id. USE_ROUNDABOUT and LEAVE_ROUNDABOUT
     * share one icon, and any sign not listed yields 0, which parseInstruction passes into the
     * RouteStep as its icon.
     */
    public static int getTurnIconResource(int direction){
        switch (direction){
            case Instruction.CONTINUE_ON_STREET:{
                return R.drawable.ic_icon_straight_blue_sm;
            }
            case Instruction.FINISH :{
                return R.drawable.ic_icon_end_blue_sm;
            }
            case Instruction.TURN_SLIGHT_LEFT:{
                return R.drawable.ic_icon_slight_left_blue_sm;
            }
            case Instruction.TURN_SLIGHT_RIGHT:{
                return R.drawable.ic_icon_slight_right_blue_sm;
            }
            case Instruction.LEAVE_ROUNDABOUT:{
                return R.drawable.ic_icon_roundabout_blue_sm;
            }
            case Instruction.REACHED_VIA:{
                return R.drawable.ic_icon_via_blue_sm;
            }
            case Instruction.TURN_LEFT:{
                return R.drawable.ic_icon_turn_left_blue_sm;
            }
            case Instruction.TURN_SHARP_LEFT:{
                return R.drawable.ic_icon_steep_left_blue_sm;
            }
            case Instruction.TURN_SHARP_RIGHT:{
                return R.drawable.ic_icon_steep_right_blue_sm;
            }
            case Instruction.TURN_RIGHT:{
                return R.drawable.ic_icon_turn_right_blue_sm;
            }
            case Instruction.USE_ROUNDABOUT:{
                return R.drawable.ic_icon_roundabout_blue_sm;
            }
            default:{
                return 0;
            }
        }
    }

    /**
     * Inflates the info-window layout without a parent, fills its two text views and renders the
     * view to a bitmap through InfoWindowFactory.viewToBitmap.
     */
    public static Bitmap createInfoWindowBitmap(Activity activity, String title, String subTitle){
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View infoView = layoutInflater.inflate(R.layout.partial_info_window, null, false);

        TextView titleView = (TextView)infoView.findViewById(R.id.infoTitle);
        TextView subtitleView = (TextView)infoView.findViewById(R.id.infoSubTitle);

        // The title is parsed as HTML, so markup such as bold tags is rendered and characters like
        // & need escaping. The subtitle is set as plain text.
        titleView.setText(Html.fromHtml(title));

        if(subTitle==null){
            // GONE rather than INVISIBLE, so the hidden subtitle takes no space and the bitmap
            // shrinks to the title. An empty string is still shown, as an empty line.
            subtitleView.setVisibility(View.GONE);
        }else {
            subtitleView.setText(subTitle);
        }

        return  InfoWindowFactory.viewToBitmap(activity,infoView);
    }

    public static Marker createInfoWindowOverlay(Activity activity, LatLong geoPoint, String title, String subTitle){

        Bitmap markerIcon = createInfoWindowBitmap(activity,title,subTitle);
        // A mapsforge Marker centres its bitmap on the point, so a vertical offset of minus half
        // the height lifts the image until its bottom edge sits on geoPoint. For example, an 80
        // pixel tall window is moved up 40 pixels.
        return new RotatableMarker(geoPoint,markerIcon,0,-markerIcon.getHeight()/2);
    }

    /**
     * Returns null rather than a partial step when any call throws, for example on a null
     * instruction or point list, so callers must check the result.
     */
    public static RouteStep parseInstruction(Instruction instruction){
        RouteStep routeStep = null;

        try {
            routeStep  = new RouteStep(describeInstruction(instruction), NavigationMarkers.getTurnIconResource(instruction.getSign()));

            // Adds 30000 ms to the instruction's time, so a 45000 ms leg is stored as 75000 ms.
            routeStep.setTime(instruction.getTime()+30000);
            routeStep.setDistance(instruction.getDistance());

            PointList pathPoints = instruction.getPoints();
            // The step's location is the first point of the instruction's geometry, with that
            // point's elevation as its altitude. An empty point list leaves the location unset.
            if(pathPoints.size()>0) {

                Location instructionLocation = new Location("Route Instruction");
                instructionLocation.setLatitude(pathPoints.getLatitude(0));
                instructionLocation.setLongitude(pathPoints.getLongitude(0));
                instructionLocation.setAltitude(pathPoints.getElevation(0));

                routeStep.setLocation(instructionLocation);
            }

        }catch (Exception e){
            DebugLog.logError("==> DirectionParams", "parseNavigationItem: "+e.getMessage());
            routeStep = null;
        }

        return routeStep;
    }

    /**
     * The finish sign always yields "Navigation End", whatever the street name.
     */
    public static String describeInstruction(final Instruction instruction){
        // Only signs other than FINISH reach the switch, which picks a verb phrase.
        // CONTINUE_ON_STREET returns from inside the switch with its own " onto " rule. A sign
        // missing from the switch leaves the phrase empty.
        String description = "Navigation End";
        if(instruction.getSign()!=Instruction.FINISH) {
            description = "";
            String streetName = instruction.getName();
            String prepend = "";
            switch (instruction.getSign()) {

                case Instruction.CONTINUE_ON_STREET: {
                    description = "Continue";
                    if (Helper.isEmpty(streetName))
                        return description;
                    return description + " onto " + streetName;
                }

                case Instruction.USE_ROUNDABOUT:
                    description = "Use roundabout";
                    break;
                case Instruction.LEAVE_ROUNDABOUT:
                    description = "Leave roundabout";
                    break;
                case Instruction.REACHED_VIA:
                    description = "Reached via";
                    break;
                case Instruction.TURN_SHARP_LEFT:
                    description = "Turn sharp left";
                    break;
                case Instruction.TURN_LEFT:
                    description = "Turn left";
                    break;
                case Instruction.TURN_SLIGHT_LEFT:
                    description = "Turn slight left";
                    break;
                case Instruction.TURN_SHARP_RIGHT:
                    description = "Turn sharp right";
                    break;
                case Instruction.TURN_RIGHT:
                    description = "Turn right";
                    break;
                case Instruction.TURN_SLIGHT_RIGHT:
                    description = "Turn slight right";
                    break;
            }

            if (!Helper.isEmpty(streetName)) {
                // A name containing " to " is read as a from-to span. TURN_LEFT with "A to B"
                // gives "Turn left from A to B", while "Ring Road" gives "Turn left onto Ring
                // Road".
                if (streetName.contains(" to ")) {
                    prepend = " from ";
                } else {
                    prepend = " onto ";
                }
            }

            // A null or empty name, as Helper.isEmpty judges it, leaves only the verb, for example
            // "Turn right". A sign outside the switch with no name gives an empty string.
            if (!Helper.isEmpty(streetName)) {
                description = description + prepend + streetName;
            }
        }
        return description;
    }
}
