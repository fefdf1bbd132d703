package unnamed;

import android.os.AsyncTask;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;

import java.util.List;

/**
 * <b>Directions Task</b>
 * AsyncTask subclass for computing directions information
 */
public abstract class DirectionsTask extends AsyncTask<Void, Void, Boolean> {
    // different GraphHopper routing profiles
    private String[][] mProfiles = new String[][]{
            {"car", "fastest", "dijkstrabi"},
            {"car", "shortest", "dijkstrabi"},
            {"bike", "fastest", "dijkstrabi"},
            {"bike", "shortest", "dijkstrabi"},
            {"car", "fastest", "astarbi"},
            {"car", "shortest", "astarbi"},
            {"bike", "fastest", "astarbi"},
            {"bike", "shortest", "astarbi"}
    };

    // graphhopper routing engine
    private GraphHopper router;

    // starting point
    private Poi start;

    // end point
    private Poi end;

    // routing information
    private RouteInfo routeInfo;

    /**
     * Create a new {@code DirectionsTask}
     * with given params
     *
     * @param router graphhopper instance
     * @param start  starting point
     * @param end    end point
     */
    public DirectionsTask(GraphHopper router, Poi start, Poi end) {
        super();
        this.router = router;
        this.start = start;
        this.end = end;
    }

    /**
     * Request a route from graphhopper using the given profile
     *
     * @param req       the request object
     * @param vehicle   name of vehicle  (e.g. car, bike etc)
     * @param weighting the weighting scheme (e.g. shortest, fastest)
     * @param algo      the algorithm to use in data graph
     * @return the graphhopper response, or null if the request is null
     */
    private GHResponse requestRoute(GHRequest req, String vehicle, String weighting, String algo) {
        // A null request gives a null response and queries nothing.
        if (req != null) {
            req.setAlgorithm(algo);
            req.setVehicle(vehicle);
            req.setWeighting(weighting);

            DebugLog.logDebug("==> GetDirections", "computeGraphHopper() called " +
                    "with: req = [" + req + "], vehicle = [" + vehicle + "], " +
                    "weight = [" + weighting + "], algorithm = [" + algo + "]");

            // query graphhopper
            return this.router.route(req);
        }

        return null;
    }

    /**
     * <b>Compute</b>
     * Compute route information between start and end
     *
     * @return {@code true} if successful or else {@code false}
     */
    private boolean computeRoute() {
        // Every exception raised below is caught here. It goes to onRouteError on this worker
        // thread, and then false is returned.
        try {
            System.gc();

            // setup route request
            final GHRequest programmaticRequest = new GHRequest(this.start.getLocation().getLatitude(),
                    this.start.getLocation().getLongitude(),
                    this.end.getLocation().getLatitude(),
                    this.end.getLocation().getLongitude());
            programmaticRequest.getHints().put("instructions", "true");
            programmaticRequest.setAlgorithm("dijkstrabi");
            programmaticRequest.setVehicle("car");
            programmaticRequest.setWeighting("fastest");
            GHResponse programmaticResponse = null;

            // try different routing profiles
            for (String[] profile : this.mProfiles) {
                programmaticResponse = requestRoute(programmaticRequest, profile[0], profile[1], profile[2]);

                // break if response found for the request
                if (programmaticResponse.getAll().size() > 0) {
                    break;
                }
            }

            if (programmaticResponse != null && programmaticResponse.getAll().size() >= 1) {
                Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
                paintStroke.setColor(Color.RED);
                paintStroke.setStrokeWidth(6.0f);
                paintStroke.setStyle(Style.STROKE);

                routeInfo = new RouteInfo();
                // These values come from the request, so they reflect whichever profile was used
                // last.
                routeInfo.setVehicle(programmaticRequest.getVehicle());
                routeInfo.setWeighting(programmaticRequest.getWeighting());
                routeInfo.setAlgorithm(programmaticRequest.getAlgorithm());
                routeInfo.setEnd(this.end);
                routeInfo.setStart(this.start);
                routeInfo.setLayer(new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE));
                // The points are added straight into the polyline's own list, so the drawn layer
                // and getPoints share that list.
                List<LatLong> geoPoints = routeInfo.getLayer().getLatLongs();
                PathWrapper path = programmaticResponse.getBest();

                final PointList pointList = path.getPoints();
                final InstructionList instructions = path.getInstructions();

                // add 30 seconds for each instruction to the route time
                final long penalties = instructions.getSize() * 30000;
                routeInfo.setTime(penalties + path.getTime());

                routeInfo.setDistance(path.getDistance());
                DebugLog.logDebug("==> GetDirections", "goGraphhopper: total points --> " + pointList.getSize());
                DebugLog.logDebug("==> GetDirections", "goGraphhopper: instructions --> " + instructions.getSize());
                DebugLog.logDebug("==> GetDirections", "goGraphhopper: total time --> " + routeInfo.getTime());
                DebugLog.logDebug("==> GetDirections", "goGraphhopper: distance --> " + routeInfo.getDistance());

                // add all route points to route info
                for (int i = 0; i < pointList.getSize(); i++) {
                    geoPoints.add(new LatLong(pointList.getLatitude(i), pointList.getLongitude(i)));
                }

                routeInfo.setPoints(geoPoints);

                // add each route instruction to route info
                for (Instruction instruction : instructions) {
                    RouteStep step = NavigationMarkers.parseInstruction(instruction);
                    routeInfo.getSteps().add(step);
                }

                if (!routeInfo.getSteps().isEmpty()) {
                    RouteStep lastStep = routeInfo.getSteps().get(routeInfo.getSteps().size() - 1);
                    // The last step's distance is replaced with the end point's own distance
                    // value, not a length taken from the routing result.
                    lastStep.setDistance(this.end.getDistance());
                }

                return true;
            }
        } catch (Exception exc) {
            DebugLog.logError("==> GetDirections", "goGraphhopper: exception with " + exc.getMessage());
            exc.printStackTrace();
            onRouteError(exc.getMessage());
        }

        return false;
    }

    protected final Boolean runInBackground(final Void... args) {
        return computeRoute();
    }

    public abstract void onRouteResult(int responseCode, RouteInfo result);

    /**
     * The result is reported on the UI thread as 200 with the route, or 404 with null. On failure
     * from an exception, onRouteError has already been called.
     */
    protected final void deliverResult(final Boolean result) {
        super.onPostExecute(result);
        if (result) {
            onRouteResult(200, this.routeInfo);
        } else {
            onRouteResult(404, null);
        }
    }

    public abstract void onRouteError(String error);

    @Override
    protected Boolean doInBackground(final Void... args) {
        return runInBackground(args);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        deliverResult(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Without a router the task is cancelled before doInBackground runs, so the result
        // callbacks are not delivered.
        if (this.router == null) {
            this.cancel(true);
        }
    }
}
