/*
 * Lists the saved bookmarks and lets the user open one in DirectionsActivity or delete several at
 * once. Each onStart runs LoadBookmarksTask, which reads all bookmarks from BookmarkDao off the UI
 * thread and posts a new BookmarkAdapter for the list. It then picks which of the list, loader and
 * empty views are shown. The remove menu action enters a selection mode that reveals row
 * checkboxes and the toolbar's delete button; that button deletes the checked bookmarks, reloads
 * the list and leaves selection mode. The loader, adapter, click handler and delete button all
 * share the bookmarks field, so list view positions index into it.
 */
package com.jalvetor.mymap.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvetor.mymap.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.Bookmark;
import unnamed.BookmarkDao;

public class BookmarkActivity extends ActionBarActivity {

    private ArrayAdapter<Bookmark> adapter;
    private BookmarkDao bookmarkManager;
    private BookmarkActivity.LoadBookmarksTask loadTask;
    /**
     * True while row checkboxes should be visible; getView, back handling and the remove action
     * all read it.
     */
    private boolean inSelectionMode = false;
    /**
     * Each load replaces this list rather than clearing it; the adapter, the row click handler and
     * the delete button all read it by position.
     */
    private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private ListView listView;
    private LinearLayout noBookmarksView;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private TextView toolbarText;
    private ImageButton dumpButton;

    //Shows the views for a state:
    // 0 -> loader, 1 -> no results, 2 -> error, 3 -> list, 4 -> nothing
    private void setViewState(int newState) {

        // State 4 is also used by onStart before loading and when a load is cancelled, which
        // leaves the screen blank.
        switch (newState) {
            case 0:
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                noBookmarksView.setVisibility(View.GONE);

                break;
            //no bookmarks or error
            case 1:
            case 2:
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noBookmarksView.setVisibility(View.VISIBLE);

                break;
            //done
            case 3:
                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                noBookmarksView.setVisibility(View.GONE);
                break;

            //nothing
            default:
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noBookmarksView.setVisibility(View.GONE);
                break;
        }
    }

    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarText = (TextView) findViewById(R.id.toolbar_text);
        toolbarText.setText("Bookmarks");

        dumpButton = (ImageButton) findViewById(R.id.toolbar_button_dump);
        // The delete button stays hidden until enterSelectionMode shows it.
        dumpButton.setVisibility(View.GONE);
        dumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<Bookmark> b = new ArrayList<Bookmark>();
                //get checked ones; child i shows the bookmark at the first visible position + i
                for (int i = 0; i < listView.getChildCount(); i++) {
                    LinearLayout item = (LinearLayout) listView.getChildAt(i);
                    CheckBox chk = (CheckBox) item.findViewById(R.id.item_checkbox);
                    // Example: if the first visible position is 5, a checked box in child 2
                    // selects bookmarks.get(7). Only on-screen rows are examined, and getView
                    // resets recycled rows to unchecked, so a row that scrolled off loses its
                    // check.
                    if (chk.isChecked())
                        b.add(bookmarks.get(listView.getFirstVisiblePosition() + i));

                    //hide it
                    chk.setVisibility(View.GONE);
                }
                // The list is reloaded only when something was deleted; otherwise the button just
                // leaves selection mode.
                if (!b.isEmpty()) {
                    bookmarkManager.deleteBookmarks(b);

                    //now refresh the view
                    loadTask = new BookmarkActivity.LoadBookmarksTask();
                    loadTask.execute();
                }
                exitSelectionMode();

            }
        });
    }

    /**
     * Runs on the task's background thread. Returns true only when the DAO returned at least one
     * bookmark; on an exception or an empty result it returns false, and the empty list created at
     * the start stays in place so the empty view is shown.
     */
    private boolean loadBookmarks() {

        boolean b = false;
        bookmarks = new ArrayList<Bookmark>();
        try {
            bookmarks = bookmarkManager.getAllBookmarks();
            if (!bookmarks.isEmpty())
                b = true;
        } catch (Exception ex) {

        }
        return b;
    }

    private void enterSelectionMode() {

        this.inSelectionMode = true;
        dumpButton.setVisibility(View.VISIBLE);
        // This touches only the row views currently created; rows scrolled into view later get
        // their checkbox from getView.
        for (int i = 0; i < listView.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) listView.getChildAt(i);
            CheckBox chk = (CheckBox) item.findViewById(R.id.item_checkbox);
            chk.setVisibility(View.VISIBLE);
        }
    }

    private void exitSelectionMode() {

        this.inSelectionMode = false;
        dumpButton.setVisibility(View.GONE);
        // Hides the checkboxes of on-screen rows; rows built later follow inSelectionMode in
        // getView.
        for (int i = 0; i < listView.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) listView.getChildAt(i);
            CheckBox chk = (CheckBox) item.findViewById(R.id.item_checkbox);
            chk.setVisibility(View.GONE);
        }
    }

    //font-changing lib
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and navigates up only when not selecting.
        if (inSelectionMode)
            exitSelectionMode();
        else
            NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bookmark);

        setupToolbar();
        this.listView = (ListView) findViewById(R.id.listView);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.noBookmarksView = (LinearLayout) findViewById(R.id.no_bookmarks);

        bookmarkManager = new BookmarkDao(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bookmark, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Below Jelly Bean, up navigation is done by hand here; on newer versions the home item
        // falls through to the superclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else if (id == R.id.action_remove_bookmark) {
            // Selection mode is entered only when not already in it and at least one bookmark is
            // loaded; the item is consumed either way.
            if (!this.inSelectionMode && this.bookmarks.size() > 0) {
                enterSelectionMode();
            }
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always drops selection mode and hides the delete button.
        exitSelectionMode();
    }

    @Override
    protected void onStart() {
        super.onStart();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(BookmarkActivity.this, DirectionsActivity.class);
                // REORDER_TO_FRONT brings a DirectionsActivity already in the task to the front
                // instead of starting another.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The row position indexes straight into bookmarks, so this reads the list the
                // loader last filled.
                i.putExtra("user selected poi", bookmarks.get(position).getPoi().getId());
                startActivity(i);
            }
        });

        // The views start blank; onPreExecute then switches to the loader before the load runs.
        setViewState(4);
        loadTask = new BookmarkActivity.LoadBookmarksTask();
        loadTask.execute();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // A task still running then ends through onCancelled instead of onPostExecute, so the
        // views go to state 4; passing true allows the background thread to be interrupted.
        loadTask.cancel(true);
    }

    /**
     * Builds each row from the activity's bookmarks field by position, not from the adapter's own
     * list, and inflates a row only when no recycled view is given.
     */
    class BookmarkAdapter extends ArrayAdapter<Bookmark> {

        public BookmarkAdapter(Context context, List<Bookmark> l) {

            super(context, R.layout.item_bookmarks_list, l);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_bookmarks_list, parent, false);
            }
            Bookmark b = bookmarks.get(position);

            // A recycled row starts unchecked, with the checkbox shown only in selection mode.
            CheckBox chk = (CheckBox) convertView.findViewById(R.id.item_checkbox);
            chk.setChecked(false);
            chk.setVisibility(inSelectionMode ? View.VISIBLE : View.GONE);

            ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
            icon.setImageResource(b.getIconResId());

            ((TextView) convertView.findViewById(R.id.item_label)).setText(b.getPoi().getName());
            ((TextView) convertView.findViewById(R.id.item_category)).setText(b.getPoi().getCategory().getName());

            return convertView;
        }
    }

    class LoadBookmarksTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            Integer state;
            // loadBookmarks runs here on the background thread; the adapter is built and attached
            // through runOnUiThread because views may only be changed on the UI thread.
            if (loadBookmarks()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        adapter = new BookmarkAdapter(BookmarkActivity.this, bookmarks);
                        listView.setAdapter(adapter);
                    }
                });
                // 3 shows the list and 1 the empty view; the value reaches setViewState through
                // onPostExecute.
                state = 3;
            } else {
                state = 1;
            }
            return state;
        }

        /**
         * Shared end point of onPostExecute and onCancelled, mapping the outcome onto
         * setViewState.
         */
        protected void applyResultState(Integer stateId) {

            super.onPostExecute(stateId);
            setViewState(stateId);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            applyResultState(4);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            applyResultState(integer);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setViewState(0);
        }
    }
}
