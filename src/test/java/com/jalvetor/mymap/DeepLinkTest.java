/*
 * These tests check that shared place links open the main map through the manifest's link-handling
 * screen. open() builds a browsable VIEW intent and checks that the package manager resolves it to
 * DeepLinkActivity. It then runs that activity, checks that it finished and started
 * DirectionsActivity, and returns the "user selected poi" extra, or 0 when the extra is absent.
 * Links are either cut out of ShareTextBuilder text by link() or written by hand to cover known
 * places, unknown places, shared locations and malformed queries. Stored results are read back
 * through the PoiDb held by ModelRegistry.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;

import com.jalvetor.mymap.ui.activity.DirectionsActivity;
import com.jalvetor.mymap.ui.activity.secondary.DeepLinkActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.Category;
import unnamed.DbHelper;
import unnamed.ModelRegistry;
import unnamed.Poi;
import unnamed.PoiDb;
import unnamed.ShareTextBuilder;

public class DeepLinkTest extends AppTest {
    @Before
    public void appStarted() {
        DbHelper.getInstance(app).initDatabase(); // what the app's first start leaves behind
    }

    private PoiDb pois() {
        return ModelRegistry.getInstance(app).getPoiModel();
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** The link inside a share text. */
    private static String link(String shareText) {
        // (?s) lets . match line breaks, so the whole share text is replaced by the captured link.
        // The greedy leading .* makes it the last such link, ending at the next whitespace. Text
        // with no link comes back unchanged.
        return shareText.replaceAll("(?s).*(http://maps\\.example/poi\\.php\\S+).*", "$1");
    }

    /**
     * Opens the link as Android does: a VIEW intent resolved through the manifest; returns the id the
     * main map was asked to show (0 for none) after checking it was the main map and the link screen finished.
     */
    private int open(String link) throws Exception {
        // Resolution is done on the implicit intent so the manifest filter is checked;
        // setClassName then makes it explicit for buildActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(DeepLinkActivity.class.getName(), target.activityInfo.name);
        Activity a = Robolectric.buildActivity(DeepLinkActivity.class, view.setClassName(app, target.activityInfo.name)).setup().get();
        // The link screen must finish itself during setup.
        assertTrue(a.isFinishing());
        Intent started = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("user selected poi", 0);
    }

    @Test
    public void sharedPlaceOpensOnTheMap() throws Exception {
        Poi poi = new Poi(42, "Garden Cafe & Bar", "Kantipath, Kathmandu", "NA", "NA", "NA", at(27.7101, 85.3152), 0, 0,
                new Category(1, "Cafe"));
        pois().insert(poi);
        // The id comes back as 42, so the share text carries the place's own id.
        assertEquals(42, open(link(ShareTextBuilder.buildPlaceShareMessage(poi))));
    }

    @Test
    public void unknownPlaceIsStoredAsSystemPlaceWithItsAddress() throws Exception {
        pois().insert(new Poi(1, "Bank", "Durbar Marg, Kathmandu", "NA", "NA", "NA", at(27.7102, 85.3170), 0, 0, new Category(1, "Bank")));
        // The place id 77 is read from p after "p_". The name is decoded from n ("+" becomes a
        // space, %26 becomes "&"). The link gives no address, so "Durbar Marg, Kathmandu" is taken
        // from the nearby stored Bank. The place is stored with type 0, a system place.
        assertEquals(77, open("http://maps.example/poi.php?p=p_77&lat=27.7101&long=85.3171&n=Yak+Cafe+%26+Bar"));
        Poi stored = pois().findById(77);
        assertEquals("Yak Cafe & Bar|Durbar Marg, Kathmandu|0", stored.getName() + "|" + stored.getAddress() + "|" + stored.getType());
        assertEquals(27.7101, stored.getLocation().getLatitude(), 1e-9);
        assertEquals(85.3171, stored.getLocation().getLongitude(), 1e-9);
        // Without n the stored name falls back to "New Location".
        assertEquals(78, open("http://maps.example/poi.php?p=p_78&lat=27.71&long=85.32"));
        assertEquals("New Location", pois().findById(78).getName());
    }

    @Test
    public void sharedLocationIsStoredAsUserPlace() throws Exception {
        // A shared current location is stored under a new id with type 1 and the name "My Current
        // Location".
        int id = open(link(ShareTextBuilder.buildCurrentLocationMessage(at(27.7045, 85.317))));
        Poi stored = pois().findById(id);
        assertEquals("My Current Location|1", stored.getName() + "|" + stored.getType());
        assertEquals(85.317, stored.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void brokenLinksOpenThePlainMap() throws Exception {
        // The three links are: no query, no p, and p without a number and without long. Each must
        // give id 0 and the same toast.
        String[] links = {"http://maps.example/poi.php", "http://maps.example/poi.php?lat=27.7&long=85.3&n=X",
                "http://maps.example/poi.php?p=p&lat=27.7"};
        for (String link : links) {
            ShadowToast.reset();
            assertEquals(0, open(link));
            assertEquals(link, "Couldn't work with the provided link!", ShadowToast.getTextOfLatestToast());
        }
        // A well-formed link whose p starts with "u_" gives a different toast and still no place.
        assertEquals(0, open("http://maps.example/poi.php?p=u_5&lat=27.7&long=85.3"));
        assertEquals("The shared link seems to be broken!", ShadowToast.getTextOfLatestToast());
        // An empty-keyword search finding nothing shows none of the broken links stored a place.
        assertFalse(pois().findByKeyword("").size() > 0);
    }
}
