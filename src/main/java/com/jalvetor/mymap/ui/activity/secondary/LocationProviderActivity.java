/*
 * Shows a map for picking a point and returns it to the calling activity as a result. On Done, the
 * selected position is reverse-geocoded asynchronously, and the callback returns RESULT_OK with
 * the name, full address and position. Back and Cancel both return RESULT_CANCELED with no data.
 */
package com.jalvetor.mymap.ui.activity.secondary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.map.BasicMapBase;

import org.mapsforge.core.model.LatLong;

import unnamed.ResultCallback;
import unnamed.ReverseGeocodeTask;
import unnamed.SelectedLocation;

public class LocationProviderActivity extends BasicMapBase {

    TextView doneButton;
    TextView cancelButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_location_provider;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doneButton = (TextView) findViewById(R.id.actionDone);
        cancelButton = (TextView) findViewById(R.id.actionCancel);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedLocation();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
    }

    @Override
    public void onMapReady(LatLong point) {
    }

    private void returnSelectedLocation() {
        // Read once at tap time. The same object is used for the lookup and placed in the result.
        final SelectedLocation position = getSelectedPosition();
        new ReverseGeocodeTask(this, 1025, true,
                new ResultCallback() {
                    @Override
                    public void onResult(int code, String address) {
                        Intent intent = new Intent();
                        // The name is the text before the first comma. For example, "A, B, C"
                        // gives "A", and an address without a comma is used whole.
                        intent.putExtra("selected_name", address.split(",")[0]);
                        intent.putExtra("selected_address", address);
                        intent.putExtra("selected_position", position);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).execute(position.getLatitude(), position.getLongitude());
    }

    private void onCancelClicked() {
        // Goes through onBackPressed so Cancel and the back key return the same cancelled result.
        onBackPressed();
    }
}
