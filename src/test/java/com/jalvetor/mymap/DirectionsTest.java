/*
 * These tests drive the main map from a place sheet's direction button to a drawn route. open()
 * initialises the database, app directory and launch tasks, saves a last location, inserts place
 * 1050, starts DirectionsActivity with the place intent, and waits until the bottom sheet shows.
 * The first test checks the route layers, summary, step rows, showcase, stored history, and back
 * handling, then reopens the same place. The second starts from a fix the routing graph cannot
 * reach.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.ui.activity.DirectionsActivity;

import org.junit.Test;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.*;

/** The place sheet's direction button on the main map routes from the last location to the place. */
public class DirectionsTest extends AppTest {
    /**
     * This intent is reused for newIntent later. REORDER_TO_FRONT matches how other screens open
     * the map.
     */
    private final Intent place = new Intent().putExtra("user selected poi", 1050)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    /**
     * This helper is package-private and static so DirectionsRulesTest can import it statically.
     */
    static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** The main map as the start flow leaves it, showing the sheet of a place at the east end of Tridevi Marg. */
    private ActivityController<DirectionsActivity> open(double lat, double lon) throws Exception {
        DbHelper.getInstance(app).initDatabase();
        StorageUtils.createAppDirectory();
        LaunchTasks.prepare(app);
        AppInstance.saveLocation(at(lat, lon));
        new PoiDb(app).insert(new Poi(1050, "Tridevi Gate", "Tridevi Marg", "NA", "NA", "NA",
                at(27.7121, 85.3225), 0, 9, new Category("Sights")));
        ActivityController<DirectionsActivity> c = Robolectric.buildActivity(DirectionsActivity.class,
                new Intent(place).setClass(app, DirectionsActivity.class)).setup();
        waitFor(() -> c.get().bottomSheet.isSheetShowing());
        return c;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString().trim();
    }

    @Test
    public void directionButtonDrawsRouteWithStepsAndKeepsIt() throws Exception {
        ActivityController<DirectionsActivity> c = open(27.7000, 85.3140);
        DirectionsActivity a = c.get();
        Layers layers = a.mapView.getLayerManager().getLayers();
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        // Layer and view counts are taken before routing so the additions can be checked relative
        // to them.
        int before = layers.size(), views = content.getChildCount();
        a.findViewById(R.id.actionPoiDirection).performClick();
        // overlaysBusy turning true is the sign that the route overlays were drawn.
        waitFor(() -> a.overlaysBusy);

        // Three layers are added: the polyline, then a marker at the saved fix, then a marker at
        // the place.
        assertEquals(before + 3, layers.size());
        assertTrue(((Polyline) layers.get(before)).getLatLongs().size() > 2);
        assertEquals(85.3140, ((Marker) layers.get(before + 1)).getLatLong().longitude, 1e-9);
        assertEquals(85.3225, ((Marker) layers.get(before + 2)).getLatLong().longitude, 1e-9);
        assertEquals(views + 1, content.getChildCount()); // the navigation showcase
        assertEquals("2km 123m - 3 mins by car", text(a.findViewById(R.id.routeSummary)));
        ViewGroup steps = (ViewGroup) a.findViewById(R.id.routeStepList);
        int[] icons = {R.drawable.ic_icon_straight_blue_sm, R.drawable.ic_icon_turn_right_blue_sm,
                R.drawable.ic_icon_end_blue_sm};
        // The step distances add up to the summary: 1335 m + 787 m + 1 m = 2123 m, shown as "2km
        // 123m".
        String[] rows = {"Continue onto Kantipath 1km 335m", "Turn right onto Tridevi Marg 787m", "Navigation End 1m"};
        assertEquals(3, steps.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = steps.getChildAt(i);
            assertEquals(rows[i], text(row.findViewById(R.id.stepText)) + " " + text(row.findViewById(R.id.stepDistance)));
            ImageView icon = (ImageView) row.findViewById(R.id.stepIcon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The start is stored as "My Location" at the saved fix, and the description is the
        // summary without the vehicle.
        RouteHistory kept = new RouteHistoryDb(app).findByNames("My Location", "Tridevi Gate");
        assertEquals("2km 123m, 3 mins", kept.getDescription());
        assertEquals(27.7000, kept.getSource().getLocation().getLatitude(), 1e-9);

        // the vehicle toggles the step list, as the showcase says
        a.findViewById(R.id.routeVehicleIcon).performClick();
        // Tapping the vehicle icon hides the step list.
        assertEquals(View.GONE, a.findViewById(R.id.routeStepScroll).getVisibility());
        a.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        // Dismissing the showcase sets a preference, which is why no showcase appears on the
        // second route below.
        waitFor(() -> AppInstance.getPreferences().getBoolean("user_learned_abt_navigation_list", false));

        a.onBackPressed();
        // Back removes the three route layers and closes the sheet but keeps the activity open.
        assertEquals(before, layers.size());
        assertFalse(a.overlaysBusy || a.bottomSheet.isSheetShowing() || a.isFinishing());

        // the same place again from the search results: drawn again, kept once, no showcase
        c.newIntent(place);
        waitFor(() -> a.bottomSheet.isSheetShowing());
        a.findViewById(R.id.actionPoiDirection).performClick();
        waitFor(() -> a.overlaysBusy);
        assertEquals(before + 3, layers.size());
        // History still holds one route, because the same end names are kept once.
        assertEquals(1, new RouteHistoryDb(app).getRecent().size());
        assertEquals(views + 1, content.getChildCount());
    }

    @Test
    public void placeOffTheGraphGivesMessageAndNothingDrawn() throws Exception {
        // the last fix in Bhaktapur, east of the routing graph of central Kathmandu
        DirectionsActivity a = open(27.6710, 85.4298).get();
        int before = a.mapView.getLayerManager().getLayers().size();
        a.findViewById(R.id.actionPoiDirection).performClick();
        // The toast names the target place, and the wait polls for it because routing finishes
        // later.
        waitFor(() -> "No route found to Tridevi Gate.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, a.mapView.getLayerManager().getLayers().size());
        assertFalse(a.overlaysBusy);
        // The route summary view is never added when no route is found, and nothing is stored in
        // history.
        assertNull(a.findViewById(R.id.routeSummary));
        assertTrue(new RouteHistoryDb(app).getRecent().isEmpty());
    }
}
