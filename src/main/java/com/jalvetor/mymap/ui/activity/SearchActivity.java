/*
 * Keyword entry: pressing the keyboard action with a non-blank keyword records it in the search
 * history and opens SearchResultsActivity with that keyword as a typed search.
 */
package com.jalvetor.mymap.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.template.ToolbarBaseActivity;

import unnamed.History;
import unnamed.HistoryDb;

/**
 * Search screen: a keyword field above the categories and the search history (both fragments
 * are placed by the layout).
 */
public class SearchActivity extends ToolbarBaseActivity {

    @Override
    public String getToolbarTitle() {
        return "Search";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's content goes into the base activity's container rather than replacing the
        // toolbar layout.
        getLayoutInflater().inflate(R.layout.activity_search, (ViewGroup) findViewById(R.id.container));
        final EditText searchField = (EditText) findViewById(R.id.search_field);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Trimmed so that surrounding spaces neither count as a keyword nor get stored.
                String keyword = searchField.getText().toString().trim();
                if (keyword.isEmpty()) {
                    // Returning false leaves the action unhandled, so a blank field stores nothing
                    // and opens no screen.
                    return false;
                }
                // HistoryDb stores a keyword once; search_state 1 is a typed keyword.
                new HistoryDb(SearchActivity.this).insert(new History(0, keyword, null));
                Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                intent.putExtra("keyword", keyword);
                intent.putExtra("search_state", 1);
                // True marks the editor action as consumed.
                startActivity(intent);
                return true;
            }
        });
    }
}
