/*
 * These Robolectric tests cover the bookmark list screen and the bookmark store. Before each test
 * the search-data load service is started and awaited, a user place with id 5001 is inserted, and
 * place 1015 is looked up, so every test has two known places. Tests add bookmarks through
 * BookmarkDao, open the screen with open(), which waits for the progress bar to go away, and read
 * rows back through row() as "label|category|pin colour". The remove-bookmark menu item enters
 * selection mode, and dump() reports whether that mode's delete button is shown.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.SearchDataLoadService;
import com.jalvetor.mymap.ui.activity.BookmarkActivity;
import com.jalvetor.mymap.ui.activity.DirectionsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.Bookmark;
import unnamed.BookmarkDao;
import unnamed.Category;
import unnamed.Poi;
import unnamed.PoiDb;

public class BookmarkTest extends AppTest {
    private BookmarkDao bookmarks;
    private Poi hospital;
    private Poi home;

    @Before
    public void loadPlaces() throws Exception {
        // startCommand(0, 1) runs the service's start command with flags 0 and start id 1. waitFor
        // then polls until AppInstance reports the search data loaded, before any place is read.
        Robolectric.buildService(SearchDataLoadService.class, new Intent(app, SearchDataLoadService.class))
                .create().startCommand(0, 1);
        waitFor(AppInstance::isSearchDataLoaded);
        Location at = new Location("t");
        at.setLatitude(27.7040);
        at.setLongitude(85.3160);
        // The 1 after the location marks a user place, as the deep-link tests show through
        // getType(). Here that shows as the yellow pin in row().
        home = new Poi(5001, "My Home", "Jamal Road", "NA", "NA", "NA", at, 1, 0, new Category("Food"));
        PoiDb pois = new PoiDb(app);
        pois.insert(home);
        // Place 1015 is not inserted here; the first test expects it to show as "Bir
        // Hospital|Hospitals|red".
        hospital = pois.findById(1015);
        bookmarks = new BookmarkDao(app);
    }

    private ActivityController<BookmarkActivity> open() throws Exception {
        final ActivityController<BookmarkActivity> c =
                Robolectric.buildActivity(BookmarkActivity.class, new Intent(app, BookmarkActivity.class)).setup();
        // setup() brings the activity to resumed, but the list fills later, so the progress bar
        // turning GONE is the sign that loading has finished.
        waitFor(() -> c.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return c;
    }

    private String row(ListView list, int i) {
        // Passing a null convertView makes the adapter build a fresh row, so the result never
        // depends on a recycled view.
        View v = list.getAdapter().getView(i, null, list);
        // The icon is identified by the resource it was created from. Any drawable other than the
        // two pins maps to "?", so an unexpected icon shows up in the failed string.
        int icon = shadowOf(((ImageView) v.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId();
        return ((TextView) v.findViewById(R.id.item_label)).getText() + "|"
                + ((TextView) v.findViewById(R.id.item_category)).getText() + "|"
                + (icon == R.drawable.ic_icon_system_pin_red ? "red" : icon == R.drawable.ic_icon_user_pin_yellow ? "yellow" : "?");
    }

    private int dump(BookmarkActivity a) {
        return a.findViewById(R.id.toolbar_button_dump).getVisibility();
    }

    @Test
    public void listOpenSelectDeleteAndGoBack() throws Exception {
        // The rows are expected in this order, hospital first and home second.
        bookmarks.insertBookmark(hospital);
        bookmarks.insertBookmark(home);
        ActivityController<BookmarkActivity> c = open();
        final BookmarkActivity a = c.get();
        final ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Bir Hospital|Hospitals|red", row(list, 0));
        assertEquals("My Home|Food|yellow", row(list, 1));

        // Arguments are view null, position 1, id 1, which clicks "My Home". The started intent
        // must carry id 5001 and REORDER_TO_FRONT, so an existing map activity is brought forward.
        list.performItemClick(null, 1, 1);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(DirectionsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5001, i.getIntExtra("user selected poi", -1));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Entering selection mode must show both the delete button and each row's checkbox.
        shadowOf(a).clickMenuItem(R.id.action_remove_bookmark);
        assertEquals(View.VISIBLE, dump(a));
        View check = list.getChildAt(0).findViewById(R.id.item_checkbox);
        assertEquals(View.VISIBLE, check.getVisibility());
        // This ticks the hospital row (position 0) and then deletes. Deletion finishes later, so
        // the wait runs until one row is left and the list is visible again; after that, selection
        // mode has ended.
        check.performClick();
        a.findViewById(R.id.toolbar_button_dump).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE);
        assertEquals("My Home|Food|yellow", row(list, 0));
        assertEquals(View.GONE, dump(a));

        shadowOf(a).clickMenuItem(R.id.action_remove_bookmark);
        // A pause and resume clears selection mode.
        c.pause().resume();
        assertEquals(View.GONE, dump(a));
        shadowOf(a).clickMenuItem(R.id.action_remove_bookmark);
        // In selection mode, the first back press only leaves the mode and does not finish the
        // activity.
        a.onBackPressed();
        assertEquals(View.GONE, dump(a));
        assertFalse(a.isFinishing());
        // up to the manifest parent (Robolectric's navigateUpTo does nothing further)
        assertEquals(DirectionsActivity.class.getName(), NavUtils.getParentActivityIntent(a).getComponent().getClassName());
        // With no selection, back goes up to the parent checked above; nothing is asserted
        // afterwards because the shadow does not finish the activity.
        a.onBackPressed();
    }

    @Test
    public void selectionFollowsScrolledAndRecycledRows() throws Exception {
        PoiDb pois = new PoiDb(app);
        // This adds 42 bookmarks (ids 1001 to 1042), enough that the list must scroll and recycle
        // rows.
        for (int id = 1001; id <= 1042; id++) bookmarks.insertBookmark(pois.findById(id));
        BookmarkActivity a = open().get();
        ListView list = (ListView) a.findViewById(R.id.listView);
        shadowOf(a).clickMenuItem(R.id.action_remove_bookmark);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.item_checkbox)).setChecked(true);
        // This jumps to position 20; idling the main looper for 100 ms lets the list lay out the
        // new rows.
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int first = list.getFirstVisiblePosition();
        // first > 0 proves the visible rows changed, so the loop below checks rows that were
        // rebound, possibly from recycled views.
        assertTrue(first > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox chk = (CheckBox) list.getChildAt(i).findViewById(R.id.item_checkbox);
            assertTrue(chk.getVisibility() == View.VISIBLE && !chk.isChecked());
        }
        // This assumes getAllBookmarks lists places in the same order as the screen, so child 1 is
        // list position first + 1.
        String name = bookmarks.getAllBookmarks().get(first + 1).getPoi().getName();
        list.getChildAt(1).findViewById(R.id.item_checkbox).performClick();
        a.findViewById(R.id.toolbar_button_dump).performClick();
        // 42 - 1 = 41 means exactly one bookmark went, so the earlier setChecked on row 0 did not
        // mark it. The loop below proves the clicked place is the one removed.
        waitFor(() -> list.getAdapter().getCount() == 41);
        for (Bookmark b : bookmarks.getAllBookmarks()) assertFalse(name.equals(b.getPoi().getName()));
    }

    @Test
    public void deletingByPlaceAndNoDuplicates() throws Exception {
        // insertBookmark returns a positive row id for a new place and -1 when that place is
        // already bookmarked.
        assertTrue(bookmarks.insertBookmark(hospital) > 0);
        assertEquals(-1, bookmarks.insertBookmark(hospital));
        bookmarks.insertBookmark(home);
        assertEquals(2, bookmarks.getAllBookmarks().size());
        // Deletion is by place, here a Poi fetched again by id rather than the instance that was
        // bookmarked.
        bookmarks.deleteBookmark(new PoiDb(app).findById(1015));
        Bookmark left = bookmarks.getAllBookmarks().get(0);
        assertEquals(1, bookmarks.getAllBookmarks().size());
        assertEquals(5001, left.getPoi().getId());
    }

    @Test
    public void noBookmarksShowEmptyViewAndNoSelection() throws Exception {
        // With no bookmarks the empty view replaces the list, and the remove menu item does not
        // enter selection mode.
        BookmarkActivity a = open().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_bookmarks).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listView).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_remove_bookmark);
        assertEquals(View.GONE, dump(a));
    }
}
