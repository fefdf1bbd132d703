/*
 * Toolbar screen that hosts the settings fragment in its container.
 */
package com.jalvetor.mymap.ui.activity;

import android.os.Bundle;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.template.ToolbarBaseActivity;

import unnamed.SettingsFragment;

/**
 * Map preferences (res/xml/pref_general) shown by unnamed.SettingsFragment.
 */
public class MapSettingsActivity extends ToolbarBaseActivity {

    @Override
    public String getToolbarTitle() {
        return "Map Settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace drops any fragment already in the container, such as one restored after
        // recreation, so a single settings fragment shows.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment()).commit();
    }
}
