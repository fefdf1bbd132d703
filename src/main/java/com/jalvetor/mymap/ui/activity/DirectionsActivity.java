package com.jalvetor.mymap.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphhopper.GraphHopper;
import com.jalvetor.mymap.R;
import com.jalvetor.mymap.app.AppInstance;

import org.mapsforge.map.layer.Layer;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.Category;
import unnamed.DebugLog;
import unnamed.DirectionsTask;
import unnamed.MapHelper;
import unnamed.NavigationMarkers;
import unnamed.Poi;
import unnamed.RouteHistory;
import unnamed.RouteHistoryDb;
import unnamed.RouteInfo;
import unnamed.RouteStep;
import unnamed.UiHelper;

/**
 * The main map screen: the POI sheet's direction button routes offline from the last known
 * location to the POI, draws the route with markers at both ends and lists its steps in the
 * bottom sheet. Back clears the route.
 */
public class DirectionsActivity extends MapActivity {
    private GraphHopper router;
    private final List<Layer> routeLayers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The graph is memory-mapped, so loading it is quick; it is built without CH.
        router = new GraphHopper().forMobile();
        router.setCHEnabled(false);
        try {
            // Reads the folder set in AppInstance.onCreate.
            router.load(MapHelper.routesDirectory);
        } catch (Exception e) {
            // Without the graph every route request ends in DirectionsTask's error branch.
            DebugLog.logError("==>DirectionsActivity", "routing data not loaded: " + e.getMessage());
        }
    }

    @Override
    protected void onPoiSelected(final Poi target) {
        // Clears any earlier route first, so only one route's layers and sheet are shown.
        clearRoute();
        // The route's start as a user POI, which RouteHistoryDb stores; same id scheme as dropped pins.
        final Poi source = new Poi((int) ((System.currentTimeMillis() / 1000) % 1449000000L), "My Location", "",
                "", "", "", AppInstance.getLastLocation(), 1, 0, new Category());
        // The start is the last known location at the moment of the tap, or the default location
        // before any fix.
        new DirectionsTask(router, source, target) {
            @Override
            public void onRouteResult(int responseCode, RouteInfo route) {
                // A null route covers both no path found and a routing error.
                if (route == null) {
                    UiHelper.showLongToast(DirectionsActivity.this, "No route found to " + target.getName() + ".");
                } else {
                    showRoute(source, target, route);
                }
            }

            @Override
            public void onRouteError(String error) {
                // Runs on the worker thread; onRouteResult(404, null) follows on the UI thread.
                DebugLog.logError("==>DirectionsActivity", "onRouteError: " + error);
            }
        }.execute();
    }

    private void showRoute(Poi source, Poi target, RouteInfo route) {
        // Every added layer is kept in routeLayers so that clearRoute removes exactly these
        // layers.
        routeLayers.add(route.getLayer());
        routeLayers.add(NavigationMarkers.createInfoWindowOverlay(this, AppUtils.toLatLng(source.getLocation()),
                source.getName(), null));
        routeLayers.add(NavigationMarkers.createInfoWindowOverlay(this, AppUtils.toLatLng(target.getLocation()),
                target.getName(), route.getDistanceText()));
        for (Layer layer : routeLayers) {
            mapView.getLayerManager().getLayers().add(layer);
        }
        // Makes the next back press clear the route instead of leaving the screen.
        overlaysBusy = true;

        View sheet = getLayoutInflater().inflate(R.layout.sheet_route_directions, bottomSheet, false);
        ((TextView) sheet.findViewById(R.id.routeSummary)).setText(route.getDistanceText() + " - "
                + route.getTimeText() + " by " + route.getVehicle());
        LinearLayout stepList = (LinearLayout) sheet.findViewById(R.id.routeStepList);
        for (RouteStep step : route.getSteps()) {
            // Null steps are skipped, so the list can be shorter than getSteps().
            if (step == null) {
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.item_route_step, stepList, false);
            // The step's sign holds its turn icon resource.
            ((ImageView) row.findViewById(R.id.stepIcon)).setImageResource(step.getSign());
            ((TextView) row.findViewById(R.id.stepText)).setText(step.getName());
            ((TextView) row.findViewById(R.id.stepDistance)).setText(AppUtils.formatDistance(step.getDistance()));
            stepList.addView(row);
        }
        final View steps = sheet.findViewById(R.id.routeStepScroll);
        sheet.findViewById(R.id.routeVehicleIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the vehicle icon shows or hides the step list.
                steps.setVisibility(steps.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        bottomSheet.showWithSheetView(sheet);
        UiHelper.showNavigationShowcase(this);

        // Every route that is shown is saved to the route history.
        new RouteHistoryDb(this).insert(new RouteHistory(0, source, target,
                route.getDistanceText() + ", " + route.getTimeText()));
    }

    private void clearRoute() {
        for (Layer layer : routeLayers) {
            // Removes only the layers this screen added; other map layers stay.
            mapView.getLayerManager().getLayers().remove(layer);
        }
        routeLayers.clear();
        overlaysBusy = false;
    }

    @Override
    public void onBackPressed() {
        // The first back press clears the route and the sheet, and the second one leaves.
        if (overlaysBusy) {
            clearRoute();
            bottomSheet.dismissSheet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // router is always set in onCreate, even when the graph failed to load.
        router.close();
        super.onDestroy();
    }
}
