/*
 * Renders the main map screen with native graphics on a 360x640 dp xhdpi screen and checks its
 * pixels. The first map view must show the theme's colours and a scale bar, compass readings must
 * turn the map about its centre, and a GPS fix must draw the marker with an accuracy circle. shot
 * idles the screen and then draws the whole window into a bitmap. count tallies the pixels within
 * a colour tolerance, so each check is a count or a sampled pixel rather than an exact image.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.ui.activity.DirectionsActivity;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the main map screen draws, checked on NATIVE-graphics screenshots. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapDrawTest extends AppTest {
    /**
     * The expected ARGB colours of the features the tests look for; near compares only their red,
     * green and blue.
     */
    private static final int BUILDING = 0xffe0d4c8, KANTIPATH = 0xfffdbf6f, MARKER = 0xff1e88e5;

    private static Bitmap shot(DirectionsActivity a) {
        MapScreenTest.idle();
        View decor = a.getWindow().getDecorView();
        // The bitmap has the decor view's size, so window coordinates from getLocationInWindow
        // index it directly.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        return b;
    }

    private static boolean near(int c, int want) {
        // The channel distances must sum to under 30: against BUILDING (224,212,200), a pixel
        // (234,222,209) scores 10+10+9 = 29 and matches.
        return Math.abs(Color.red(c) - Color.red(want)) + Math.abs(Color.green(c) - Color.green(want))
                + Math.abs(Color.blue(c) - Color.blue(want)) < 30;
    }

    private static int count(Bitmap b, int colour, int x0, int y0, int x1, int y1) {
        // x1 and y1 are exclusive, and the row stride is the region's width, so px holds the
        // region row by row.
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        b.getPixels(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        for (int c : px) if (near(c, colour)) n++;
        return n;
    }

    private static int count(Bitmap b, int colour) {
        return count(b, colour, 0, 0, b.getWidth(), b.getHeight());
    }

    private DirectionsActivity open() {
        // The compass preference is set before the screen opens, so it starts in that state.
        AppInstance.getPreferences().edit().putBoolean("User learned about compass", true).commit();
        return MapScreenTest.open(app).get();
    }

    private void showAt(DirectionsActivity a, double lat, double lon, int colour) throws Exception {
        a.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(lat, lon), (byte) 16));
        // Waits for more than 500 pixels of the colour, then sleeps 500 ms so tiles still loading
        // can finish.
        waitFor(() -> count(shot(a), colour) > 500);
        Thread.sleep(500);
    }

    /** The centre of the map in window pixels. */
    private static int[] centre(DirectionsActivity a) {
        View map = a.findViewById(R.id.rotateView);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        return new int[]{at[0] + map.getWidth() / 2, at[1] + map.getHeight() / 2};
    }

    @Test
    public void firstStartDrawsKathmanduThroughTheAssetThemeWithAScaleBar() throws Exception {
        DirectionsActivity a = open();
        View bar = a.findViewById(R.id.mapScaleBarView);
        // The scale bar must be laid out at a visible size before the map is shown.
        assertTrue(bar.getWidth() > 50 && bar.getHeight() > 20);
        showAt(a, 27.7085, 85.3160, BUILDING);
        Bitmap b = shot(a);
        assertTrue(count(b, KANTIPATH) > 200);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Counts black pixels only inside the scale bar's window bounds.
        assertTrue(count(b, Color.BLACK, at[0], at[1], at[0] + bar.getWidth(), at[1] + bar.getHeight()) > 100);
    }

    @Test
    public void compassReadingsTurnTheMapTheCompassAndTheMarker() throws Exception {
        MapScreenTest.addCompass(app);
        DirectionsActivity a = open();
        showAt(a, 27.7060, 85.3141, KANTIPATH);
        Bitmap before = shot(a);
        a.findViewById(R.id.map_compass).performClick();
        MapScreenTest.faceEast(a);
        // Facing east gives a heading of 90 degrees, and the location marker turns by the same
        // angle.
        assertEquals(90, MapScreenTest.heading(a), 0.5);
        assertEquals(90, a.locationOverlay.locationOverlay.rotation, 0.5);
        Animation turn = a.findViewById(R.id.map_compass).getAnimation();
        Transformation t = new Transformation();
        // Time 0 starts the animation and 10000 ms is past its end, so t holds the final turn,
        // under which (1,0) maps to an angle of -90 degrees.
        turn.getTransformation(0, t);
        turn.getTransformation(10000, t);
        float[] v = {1, 0};
        t.getMatrix().mapVectors(v);
        assertEquals(-90, Math.toDegrees(Math.atan2(v[1], v[0])), 0.5);

        // RotateView draws the map turned by -90 degrees about its centre: (dx, dy) goes to (dy, -dx)
        Bitmap after = shot(a);
        int[] c = centre(a);
        int w = before.getWidth(), seen = 0, kept = 0;
        int[] px = new int[w * before.getHeight()];
        before.getPixels(px, 0, w, 0, 0, w, before.getHeight());
        for (int i = 0; i < px.length; i++) {
            // i / w is the row y and i % w the column x; e.g. with centre (360, 700), a pixel at x
            // 370, y 700 maps to tx 360, ty 690.
            int tx = c[0] + i / w - c[1], ty = c[1] - i % w + c[0];
            // The 2-pixel margin keeps the 5x5 search box around the target inside the bitmap.
            if (near(px[i], KANTIPATH) && tx > 2 && ty > 2 && tx < w - 2 && ty < after.getHeight() - 2) {
                seen++;
                if (count(after, KANTIPATH, tx - 2, ty - 2, tx + 3, ty + 3) > 0) kept++;
            }
        }
        assertTrue(seen > 200);
        // More than 80% of the KANTIPATH pixels must reappear within 2 pixels of their turned
        // positions.
        assertTrue(kept + " of " + seen, kept > seen * 0.8);
    }

    @Test
    public void gpsFixDrawsTheMarkerAndTheAccuracyCircle() throws Exception {
        DirectionsActivity a = open();
        MapScreenTest.fix(a, 27.7060, 85.3160);
        int[] c = centre(a);
        // The fix shows at the map centre once the pixel there takes the marker colour.
        waitFor(() -> near(shot(a).getPixel(c[0], c[1]), MARKER));
        Bitmap b = shot(a);
        // 50 pixels right and down lies inside the accuracy circle and is tinted blue, while 250
        // pixels each way lies outside it and is not bluish.
        int inside = b.getPixel(c[0] + 50, c[1] + 50), outside = b.getPixel(c[0] + 250, c[1] + 250);
        assertTrue(Color.blue(inside) > Color.red(inside) + 20);
        assertTrue(Color.blue(outside) < Color.red(outside));
    }
}
