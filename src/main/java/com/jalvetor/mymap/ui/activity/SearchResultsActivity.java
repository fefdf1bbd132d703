/*
 * Runs one PoiDb query in onCreate from the keyword and search_state extras and keeps the list in
 * results. The list is shown through an ArrayAdapter, with a distance suffix chosen once for the
 * screen. The same results list backs both the rows and the tap handler, so a row's position picks
 * the POI whose id is sent to DirectionsActivity.
 */
package com.jalvetor.mymap.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.template.ToolbarBaseActivity;

import java.util.List;

import unnamed.MapHelper;
import unnamed.Poi;
import unnamed.PoiDb;

/**
 * Lists the places found for "keyword": search_state 0 (a category tap) lists that category
 * around the user, any other state matches the keyword. A tap shows the place on the map.
 */
public class SearchResultsActivity extends ToolbarBaseActivity {

    private List<Poi> results;

    @Override
    public String getToolbarTitle() {
        // The keyword doubles as the title, so a category search is titled by its category label.
        return getIntent().getStringExtra("keyword");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_search_results, (ViewGroup) findViewById(R.id.container));
        String keyword = getIntent().getStringExtra("keyword");
        // A missing state defaults to 1, which is a keyword search.
        int state = getIntent().getIntExtra("search_state", 1);
        PoiDb poiDb = new PoiDb(this);
        // For state 0 the label becomes its position in MapHelper's list, e.g. "ATM" gives 2 and
        // an unknown label gives 0, Food. The unit below then reads " mi" only for state 0 when
        // measurement_units is not "1".
        results = state == 0 ? poiDb.findByCategoryClass(MapHelper.toCategoryId(keyword)) : poiDb.findByKeyword(keyword);
        // findByCategoryClass gives miles unless measurement_units is "1"; findByKeyword gives km.
        final String unit = state == 0 && !"1".equals(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("measurement_units", "1")) ? " mi" : " km";

        ListView listView = (ListView) findViewById(R.id.listView);
        // Shown in place of the list when results is empty.
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(new ArrayAdapter<Poi>(this, R.layout.item_search_result, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when no recycled view is offered.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_search_result, parent, false);
                }
                Poi poi = getItem(position);
                ((TextView) convertView.findViewById(R.id.item_label)).setText(poi.getName());
                ((TextView) convertView.findViewById(R.id.item_address)).setText(poi.getAddress());
                ((TextView) convertView.findViewById(R.id.item_distance)).setText(poi.getDistance() + unit);
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchResultsActivity.this, DirectionsActivity.class);
                // Brings a running DirectionsActivity forward instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("user selected poi", results.get(position).toIntentExtra());
                startActivity(intent);
            }
        });
    }
}
