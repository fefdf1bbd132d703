/*
 * These tests pin down the rules the directions screen rests on. They cover which routing profile
 * DirectionsTask settles on and its 404 path when no graph is loaded, RouteInfo's distance, time
 * and speed texts at their boundaries, and the instruction texts and turn icons from
 * NavigationMarkers. They also cover how RouteHistoryDb deduplicates routes by end names and
 * stores missing ends. route() runs a DirectionsTask between two fixed points on longitude 85.3150
 * and collects its callbacks into an array that the test reads after polling.
 */
package com.jalvetor.mymap;

import static com.jalvetor.mymap.DirectionsTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionAnnotation;
import com.graphhopper.util.PointList;
import com.jalvetor.mymap.R.drawable;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import unnamed.*;

/** The rules the directions rest on. */
public class DirectionsRulesTest extends AppTest {

    private static Poi poi(int id, String name, String address, double lat, double lon) {
        // This helper builds a user place (type 1) with empty detail fields and a default
        // category.
        return new Poi(id, name, address, "", "", "", at(lat, lon), 1, 0, new Category());
    }

    /** {response code, route, error} of a DirectionsTask run as the app runs it. */
    private Object[] route(GraphHopper router) throws Exception {
        // The array holds {code, route, error} so the anonymous task can write results out.
        // waitFor ends only once onRouteResult sets the code, so an error run must also report a
        // code, as the 404 case does.
        final Object[] out = new Object[3];
        new DirectionsTask(router, poi(1, "A", "", 27.7001, 85.3150), poi(2, "B", "", 27.7039, 85.3150)) {
            @Override
            public void onRouteResult(int code, RouteInfo result) {
                out[0] = code;
                out[1] = result;
            }

            @Override
            public void onRouteError(String error) {
                out[2] = error;
            }
        }.execute();
        waitFor(() -> out[0] != null);
        return out;
    }

    @Test
    public void profilesFallThroughToBikeAndAMissingGraphEndsInError() throws Exception {
        AndroidGraphicFactory.createInstance(app);
        // This graph is built from a small OSM file with car and bike encoders. A minimum network
        // size of 0 keeps tiny components. CH is disabled so the task can route with any
        // weighting.
        GraphHopper bikesOnly = new GraphHopper().forDesktop();
        bikesOnly.setOSMFile("src/test/resources/cycleway.osm");
        bikesOnly.setGraphHopperLocation(new File(app.getCacheDir(), "gh").getPath());
        bikesOnly.setEncodingManager(new EncodingManager("car,bike"));
        bikesOnly.setMinNetworkSize(0, 0);
        bikesOnly.setCHEnabled(false);
        bikesOnly.importOrLoad();
        Object[] r = route(bikesOnly);
        bikesOnly.close();
        RouteInfo info = (RouteInfo) r[1];
        assertEquals(200, r[0]);
        // The task ends on the bike profile with fastest weighting.
        assertEquals("bike fastest", info.getVehicle() + " " + info.getWeighting());
        assertEquals("A to B", info.getStart().getName() + " to " + info.getEnd().getName());
        assertEquals("Continue onto Tundikhel Path", info.getSteps().get(0).getName());

        // as DirectionsActivity holds it when the routing files are missing
        GraphHopper missing = new GraphHopper().forMobile();
        missing.setCHEnabled(false);
        // load throws here, so the router passed to route() has no graph.
        assertThrows(IllegalStateException.class, () -> missing.load(new File(app.getCacheDir(), "none").getPath()));
        r = route(missing);
        assertEquals(404, r[0]);
        assertNull(r[1]);
        // A missing graph gives code 404, no route, and an error text mentioning "load".
        assertTrue(((String) r[2]).contains("load"));
    }

    @Test
    public void routeTextsAtTheirBoundaries() {
        RouteInfo r = new RouteInfo();
        // 999.9 m gives "999m", so the fraction is cut, not rounded; 1000 m switches to the km
        // form.
        r.setDistance(999.9);
        assertEquals("999m", r.getDistanceText());
        r.setDistance(1000);
        assertEquals("1km 0m", r.getDistanceText());
        // Traced by index: under 1000 ms the text is "approx. 1sec"; 1000 to 60999 ms gives whole
        // seconds, so 60999 is "60 secs"; from 61000 ms minutes are used; 3659999 ms is still "60
        // mins"; 3660000 ms is "1hrs 1 mins".
        long[] millis = {999, 1000, 60999, 61000, 3659999, 3660000};
        String[] times = {"approx. 1sec", "1 secs", "60 secs", "1 mins", "60 mins", "1hrs 1 mins"};
        for (int i = 0; i < millis.length; i++) {
            r.setTime(millis[i]);
            assertEquals(times[i], r.getTimeText());
        }
        // 5000 m in 300 s is 16.67 m/s, and × 3.6 gives 60.0 km/hr.
        r.setDistance(5000);
        r.setTime(300000);
        assertEquals("60.0km/hr", r.getSpeedText());
        r.setTime(1999); // cut to whole seconds
        assertEquals("18000.0km/hr", r.getSpeedText());
        // 999 ms cuts to 0 s, and the speed text then throws NumberFormatException instead of
        // returning a value.
        r.setTime(999);
        assertThrows(NumberFormatException.class, r::getSpeedText);
    }

    private static Instruction sign(int sign, String street) {
        // Only the sign and street name matter for these texts, so the annotation and points are
        // empty.
        return new Instruction(sign, street, InstructionAnnotation.EMPTY, new PointList());
    }

    @Test
    public void instructionTextsAndTurnIcons() {
        // Signs line up with texts and icons by index. There are only 10 texts, so signs 4 and 7
        // are text-checked separately below. Sign 7 has icon 0, meaning none.
        int[] signs = {0, -1, -2, -3, 1, 2, 3, 5, 6, -6, 4, 7};
        String[] texts = {"Continue", "Turn slight left", "Turn left", "Turn sharp left", "Turn slight right",
                "Turn right", "Turn sharp right", "Reached via", "Use roundabout", "Leave roundabout"};
        int[] icons = {drawable.ic_icon_straight_blue_sm, drawable.ic_icon_slight_left_blue_sm,
                drawable.ic_icon_turn_left_blue_sm, drawable.ic_icon_steep_left_blue_sm,
                drawable.ic_icon_slight_right_blue_sm, drawable.ic_icon_turn_right_blue_sm,
                drawable.ic_icon_steep_right_blue_sm, drawable.ic_icon_via_blue_sm,
                drawable.ic_icon_roundabout_blue_sm, drawable.ic_icon_roundabout_blue_sm, drawable.ic_icon_end_blue_sm, 0};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], NavigationMarkers.describeInstruction(sign(signs[i], "")));
            assertEquals(texts[i] + " onto Kantipath", NavigationMarkers.describeInstruction(sign(signs[i], "Kantipath")));
        }
        for (int i = 0; i < signs.length; i++) {
            assertEquals(icons[i], NavigationMarkers.getTurnIconResource(signs[i]));
        }
        // A street name containing " to " switches a turn's "onto" to "from", while Continue keeps
        // "onto".
        assertEquals("Turn left from Jamal to Kantipath", NavigationMarkers.describeInstruction(sign(-2, "Jamal to Kantipath")));
        assertEquals("Continue onto Jamal to Kantipath", NavigationMarkers.describeInstruction(sign(0, "Jamal to Kantipath")));
        // The end sign ignores the street name, and the unknown sign 7 leaves only " onto Main".
        assertEquals("Navigation End", NavigationMarkers.describeInstruction(sign(4, "Tridevi Marg")));
        assertEquals(" onto Main", NavigationMarkers.describeInstruction(sign(7, "Main")));
    }

    @Test
    public void routeHistoryKeepsEachPairOnceWithBothEndsStored() throws Exception {
        DbHelper.getInstance(app).initDatabase();
        RouteHistoryDb db = new RouteHistoryDb(app);
        PoiDb pois = new PoiDb(app);
        Poi home = poi(7001, "Home", "Lazimpat", 27.7200, 85.3200);
        Poi bir = new Poi(1015, "Bir Hospital", "Kantipath", "NA", "NA", "NA", at(27.7005, 85.3135), 0, 4,
                new Category("Hospitals"));
        pois.insert(bir);
        // Home (7001) is not in PoiDb beforehand, so inserting the route must also store that end.
        long id = db.insert(new RouteHistory(0, home, bir, "1km 2m, 3 mins"));
        assertEquals("Lazimpat", pois.findById(7001).getAddress()); // the missing end is stored
        // a repeat by names returns the stored route and stores nothing
        assertEquals(id, db.insert(new RouteHistory(0, poi(7002, "Home", "Thamel", 27.71, 85.31), bir, "")));
        assertNull(pois.findById(7002));
        RouteHistory found = db.findByNames("Home", "Bir Hospital");
        assertEquals("Home to Bir Hospital|1km 2m, 3 mins|7001|1015", found.getTitle() + "|" + found.getDescription()
                + "|" + found.getSource().getId() + "|" + found.getTarget().getId());
        // Lookup is ordered, so the reversed pair finds nothing.
        assertNull(db.findByNames("Bir Hospital", "Home"));

        for (int i = 1; i <= 5; i++) {
            db.insert(new RouteHistory(0, home, poi(8000 + i, "Place " + i, "", 27.71, 85.31), ""));
        }
        List<RouteHistory> recent = db.getRecent();
        // Six routes are stored, but getRecent returns five, newest first.
        assertEquals("Home to Place 5|Home to Place 1|5", recent.get(0).getTitle() + "|" + recent.get(4).getTitle()
                + "|" + recent.size());
        assertTrue(db.delete(recent.get(0)));
        assertNull(db.findByNames("Home", "Place 5"));
        // After the newest is deleted, the oldest route, to Bir Hospital, moves up into the fifth
        // slot.
        assertEquals("Home to Bir Hospital", db.getRecent().get(4).getTitle());

        // A target with a null address fails to store; insert throws with this message and keeps
        // no history.
        assertEquals("Failed to insert target poi into database!", assertThrows(RuntimeException.class,
                () -> db.insert(new RouteHistory(0, home, poi(9001, "Nowhere", null, 27.71, 85.31), ""))).getMessage());
        assertNull(db.findByNames("Home", "Nowhere"));
    }
}
