/*
 * Base activity with a toolbar. It sets a shared layout, installs its toolbar as the support
 * action bar with an up button, and takes the title from the subclass. The back key and, on older
 * platforms, the up button both finish through the shared transition helper.
 */
package com.jalvetor.mymap.library.template;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalvetor.mymap.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.ActivityTransitions;

public abstract class ToolbarBaseActivity extends AppCompatActivity {
    private Toolbar toolbar;

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public abstract String getToolbarTitle();

    @Override
    public void onBackPressed() {
        ActivityTransitions.finishWithTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.toolbar; getSupportActionBar is used right after, and only
        // works once a toolbar has been set.
        setContentView(R.layout.activity_toolbar_base);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getToolbarTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        // Below Jelly Bean the home item finishes here with the transition. On newer versions it
        // is passed to the superclass's default handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && id == android.R.id.home) {
            ActivityTransitions.finishWithTransition(this);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
