/*
 * Robolectric tests of searching: a keyword typed into SearchActivity, a tapped category, a
 * history entry and the results list, plus PoiDb's keyword and category queries called directly.
 * Before each test the search data service is created and started, and the test waits for loaded
 * search data, so every query below runs on the same loaded places whose ids and distances the
 * assertions name. The helpers rows and ids turn a ListView or a Poi list into strings or ids for
 * one-line comparisons, and confirm presses the positive button of the latest dialog. Some tests
 * write shared preferences such as around_me, which the category queries read.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.SearchDataLoadService;
import com.jalvetor.mymap.ui.activity.DirectionsActivity;
import com.jalvetor.mymap.ui.activity.SearchActivity;
import com.jalvetor.mymap.ui.activity.SearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CategoriesFragment;
import unnamed.Category;
import unnamed.History;
import unnamed.HistoryDb;
import unnamed.HistoryFragment;
import unnamed.MapHelper;
import unnamed.Poi;
import unnamed.PoiDb;

public class SearchTest extends AppTest {

    @Before
    public void loadSearchData() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1, and waitFor is given
        // isSearchDataLoaded as its condition, since every test below reads the loaded data.
        Robolectric.buildService(SearchDataLoadService.class, new Intent(app, SearchDataLoadService.class))
                .create().startCommand(0, 1);
        waitFor(AppInstance::isSearchDataLoaded);
    }

    private Activity search() throws Exception {
        return launch(new Intent(app, SearchActivity.class));
    }

    /**
     * The cast means this only works for AppCompatActivity screens and their support fragment
     * manager; a container id with no fragment gives null.
     */
    private Fragment fragment(Activity a, int id) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Builds each row through the adapter as the list would and reads its text views: rows without
     * an item_distance view, such as category and history rows, give the label alone, others give
     * label|address|distance.
     */
    private List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String s = ((TextView) row.findViewById(R.id.item_label)).getText().toString();
            TextView d = (TextView) row.findViewById(R.id.item_distance);
            out.add(d == null ? s : s + "|" + ((TextView) row.findViewById(R.id.item_address)).getText() + "|" + d.getText());
        }
        return out;
    }

    /**
     * Idling the main looper runs whatever the positive button's handler posted, so deletions are
     * visible to the next assertion.
     */
    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.customDialogPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void submittedKeywordIsRememberedOnceAndSearched() throws Exception {
        Activity a = search();
        assertTrue(fragment(a, R.id.search_categories) instanceof CategoriesFragment);
        assertTrue(fragment(a, R.id.search_history) instanceof HistoryFragment);
        EditText field = (EditText) a.findViewById(R.id.search_field);
        field.setText("Java");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The second identical submit checks that the keyword is stored once: HistoryDb must hold
        // a single entry at the end, and only the first started intent is examined.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent i = nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Java", i.getStringExtra("keyword"));
        // A typed keyword carries search_state 1, while a tapped category carries 0, as the
        // category test below checks.
        assertEquals(1, i.getIntExtra("search_state", -1));
        assertEquals(1, new HistoryDb(app).getAll().size());
    }

    @Test
    public void categoryTapListsThatClassAroundMe() throws Exception {
        Activity a = search();
        // a categories fragment whose view is made again (as when it comes back from the back stack)
        Fragment f = new CategoriesFragment();
        FragmentManager fm = ((AppCompatActivity) a).getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, f).commit();
        fm.executePendingTransactions();
        // Each transaction is executed at once, so the detach destroys the fragment's view and the
        // attach builds it again before its adapter is counted.
        fm.beginTransaction().detach(f).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(f).commit();
        fm.executePendingTransactions();
        // 13 is the number of category rows; everyCategoryLabelFindsItsOwnPlaces checks the same
        // count on the activity's own categories fragment.
        assertEquals(13, ((ListView) f.getView()).getAdapter().getCount());
        ListView list = (ListView) fragment(a, R.id.search_categories).getView();
        // Position and id 9 are the row the next assertion expects to be Sights; a null view is
        // passed, so the click path must not depend on the row view.
        list.performItemClick(null, 9, 9);
        Intent i = nextStarted();
        assertEquals("Sights", i.getStringExtra("keyword"));
        assertEquals(0, i.getIntExtra("search_state", -1));
        ListView results = (ListView) launch(i).findViewById(R.id.listView);
        // Results come nearest first, each row with its address and its distance in km.
        assertEquals("[Tundikhel|Bhotahity Sadak, Kathmandu|0.36 km, Ghanta Ghar|Kantipath, Kathmandu|0.69 km, "
                + "Rani Pokhari|Kantipath, Kathmandu|0.87 km, Narayanhiti Palace Museum|Durbar Marg, Kathmandu|1.14 km, "
                + "Kaiser Library|Kantipath, Kathmandu|1.45 km]", rows(results).toString());
    }

    @Test
    public void historySearchesAgainDeletesOneAndClears() throws Exception {
        HistoryDb db = new HistoryDb(app);
        db.insert(new History(0, "Hotel", null));
        Thread.sleep(1100); // h_created_at has one-second resolution
        db.insert(new History(0, "Bank", null));
        Fragment f = fragment(search(), R.id.search_history);
        ListView list = (ListView) f.getView().findViewById(R.id.listView);
        // Bank was inserted later yet is listed first, so history shows newest first; rows gives
        // bare labels because history rows have no distance view.
        assertEquals("[Bank, Hotel]", rows(list).toString());
        // Position 1 is Hotel, the older entry, which is searched again as a keyword.
        list.performItemClick(null, 1, 1);
        Intent i = nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Hotel", i.getStringExtra("keyword"));

        // The long-click listener is called directly for position 0, Bank; after confirming only
        // Hotel is left.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm();
        assertEquals("[Hotel]", rows(list).toString());

        // Clicking the fragment's item_icon view and confirming must empty HistoryDb and swap the
        // scroll view for the no-history layout.
        f.getView().findViewById(R.id.item_icon).performClick();
        confirm();
        assertTrue(db.getAll().isEmpty());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.no_history_layout).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void resultsListNearestFirstAndOpenOnMap() throws Exception {
        // search_state 1 makes this a keyword search; the same intent is launched again below, and
        // putExtra changes it in place, replacing the keyword.
        Intent in = new Intent(app, SearchResultsActivity.class).putExtra("keyword", "Durbar Marg").putExtra("search_state", 1);
        Activity a = launch(in);
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals("Himalayan Java|Durbar Marg, Kathmandu|0.67 km", rows(list).get(0));
        list.performItemClick(null, 0, 0);
        Intent i = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1001, i.getIntExtra("user selected poi", -1));
        // REORDER_TO_FRONT is tested as one bit of the flags, so other flags may be set as well;
        // the tapped place reaches DirectionsActivity only as its id.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        a = launch(in.putExtra("keyword", "Zanzibar"));
        // A keyword matching nothing shows empty_view and leaves the list with zero rows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getCount());
    }

    /**
     * Returns ids in list order and fails the test when a distance is lower than the one before
     * it, so every query checked through it also proves nearest-first order; starting from 0 also
     * rejects a negative first distance.
     */
    private List<Integer> ids(List<Poi> pois) {
        List<Integer> out = new ArrayList<>();
        double last = 0;
        for (Poi p : pois) {
            assertTrue(p.getDistance() >= last);
            last = p.getDistance();
            out.add(p.getId());
        }
        return out;
    }

    @Test
    public void keywordMatchesNameOfSystemPlacesAddressAndCategoryOfAny() throws Exception {
        PoiDb db = new PoiDb(app);
        Location at = new Location("t");
        at.setLatitude(27.7040);
        at.setLongitude(85.3160);
        db.insert(new Poi(5001, "Quiet Corner", "Lazimpat", "NA", "NA", "NA", at, 1, 9, new Category("Sights")));
        db.insert(new Poi(5002, "Kaiser Cafe", "Lazimpat", "NA", "NA", "NA", at, 1, 0, new Category("Food")));
        // system place by name; user place by name is not matched
        assertEquals("[1033]", ids(db.findByKeyword("Kaiser")).toString());
        // address and category match places of any type
        List<Integer> both = ids(db.findByKeyword("Lazimpat"));
        // Lazimpat appears only in the two new addresses, so exactly these two ids come back
        // whatever kind of place each one is.
        assertTrue(both.size() == 2 && both.contains(5001) && both.contains(5002));
        assertTrue(ids(db.findByKeyword("Sights")).contains(5001));
        // The count of 6 for Sights includes 5001, which matches through its category.
        assertEquals(6, db.findByKeyword("Sights").size());
    }

    @Test
    public void categoryRadiusAroundCurrentLocationInKmOrMiles() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(27.7135);
        here.setLongitude(85.3143);
        // The saved location is the point the category radius is measured from.
        AppInstance.saveLocation(here);
        PoiDb db = new PoiDb(app);
        int sights = MapHelper.toCategoryId("Sights");
        // around_me is stored as a string, as the list preference writes it; 1 is a radius of 1 in
        // the current unit.
        AppInstance.getPreferences().edit().putString("around_me", "1").commit();
        assertEquals("[1033, 1029, 1030, 1031]", ids(db.findByCategoryClass(sights)).toString());
        // Units value 2 means miles, so the same radius of 1 becomes about 1.61 km: place 1032, at
        // 0.91 mi (about 1.46 km), lies outside 1 km and now comes last as the farthest.
        AppInstance.getPreferences().edit().putString("measurement_units", "2").commit();
        List<Poi> miles = db.findByCategoryClass(sights);
        assertEquals("[1033, 1029, 1030, 1031, 1032]", ids(miles).toString());
        assertEquals(0.91, miles.get(4).getDistance(), 0.01);
    }

    @Test
    public void everyCategoryLabelFindsItsOwnPlaces() throws Exception {
        ListView list = (ListView) fragment(search(), R.id.search_categories).getView();
        assertEquals(13, list.getCount());
        // A radius of 100 must take in places of every category; each place found must carry the
        // row's own label as its category name, so each label maps through toCategoryId to its own
        // places.
        AppInstance.getPreferences().edit().putString("around_me", "100").commit();
        for (String label : rows(list)) {
            List<Poi> found = new PoiDb(app).findByCategoryClass(MapHelper.toCategoryId(label));
            assertFalse(label, found.isEmpty());
            for (Poi p : found) assertEquals(label, p.getCategory().getName());
        }
    }
}
