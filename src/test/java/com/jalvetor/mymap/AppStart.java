/*
 * Walks the app from its launcher intent through each activity it starts, saving a numbered
 * screenshot of each one, until the directions map is shown zoomed in. The test first starts the
 * local backend and grants storage and location permissions. It then loops: launch the intent,
 * capture the screen, act on the guide or directions screen, and take the next started activity.
 * On the guide it jumps to the last page and skips. On the directions screen it runs the queued
 * services, dismisses the showcase, presses the gesture button and zooms in four times before the
 * final capture.
 */
package com.jalvetor.mymap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvetor.mymap.ui.activity.DirectionsActivity;
import com.jalvetor.mymap.ui.activity.GuideActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app as Android does, with the backend stand-in up and
 * the permissions a user grants, follows it from the splash screen to the main map, prints each
 * screen and writes a PNG of it to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {
    /**
     * Counts screenshots across the run. It is incremented before use, so the first file is
     * numbered 1.
     */
    private int step;

    @Test
    public void start() throws Exception {
        startBackend();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent next = launcherIntent();
        // next is never null here, because nextStarted waits until an activity is pending. The
        // loop therefore ends through the return below, or through nextStarted's AssertionError if
        // no activity starts within 20 s.
        while (next != null) {
            Activity activity = launch(next);
            show(activity, "");
            // The pager is moved to index 2 and captured before the skip button is clicked; the
            // click is what starts the next activity.
            if (activity instanceof GuideActivity) {
                ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
                show(activity, "last page");
                activity.findViewById(R.id.guide_skip).performClick();
            }
            if (activity instanceof DirectionsActivity) {
                // Robolectric only records startService calls, so the services queued so far must
                // be created and started here before the map screen is used.
                runStartedServices();
                activity.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
                // Idling runs the showcase dismissal before the gesture button is clicked.
                shadowOf(Looper.getMainLooper()).idle();
                activity.findViewById(R.id.gestureBtn).performClick();
                for (int i = 0; i < 4; i++) {
                    activity.findViewById(R.id.map_zoom_in).performClick();
                }
                Thread.sleep(3000); // the map's tiles render on mapsforge's own threads
                show(activity, "zoomed in");
                return;
            }
            // Takes the activity that the current screen started, waiting up to 20 s for it.
            next = nextStarted();
        }
    }

    /**
     * Pops each recorded startService intent, builds that service class by name, and runs onCreate
     * and onStartCommand with flags 0 and start id 1. The main looper is idled after each one, and
     * services started by these services are picked up by the same loop until none remain.
     */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Service started: " + c.getSimpleName());
            Robolectric.buildService(c, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void show(Activity activity, String note) throws Exception {
        // Five rounds of idling plus 100 ms give posted work and background tasks about half a
        // second to settle before the capture.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        // Draws the whole decor view into an ARGB_8888 bitmap of the decor's laid-out size. A
        // decor with zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Step 3 on GuideActivity with the note "last page" gives 3-GuideActivity-last-page.png;
        // an empty note adds nothing to the name.
        String name = ++step + "-" + activity.getClass().getSimpleName() + (note.isEmpty() ? "" : "-" + note.replace(' ', '-'));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + step + ": " + activity.getClass().getSimpleName()
                + (note.isEmpty() ? "" : " (" + note + ")") + " -> " + file);
    }
}
