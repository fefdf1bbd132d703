/*
 * Hosts the settings screen: the activity only places a SettingsFragment in its container, and the
 * fragment wires five clickable rows to one click handler. onStart fills the map version and
 * update-date labels from the MetaDb metadata and the map file on disk. The map-update row starts
 * MapUpdateTask, which shows a progress dialog, checks for updates off the main thread using the
 * stored version, and then either shows a toast or asks whether to start MapUpdateService. Closing
 * the progress dialog cancels the task.
 */
package com.jalvetor.mymap.ui.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.template.ToolbarBaseActivity;
import com.jalvetor.mymap.service.MapUpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.MapHelper;
import unnamed.MapUpdate;
import unnamed.Meta;
import unnamed.MetaDb;
import unnamed.ShareTextBuilder;
import unnamed.UiHelper;

public class SettingsActivity extends ToolbarBaseActivity {

    @Override
    public String getToolbarTitle() {
        return "Settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, including recreation. replace swaps whatever the container holds
        // for a fresh SettingsFragment, so there is only ever one settings fragment in the
        // container.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends Fragment implements View.OnClickListener {
        /**
         * Created in onCreateView, so it exists before onStart and MapUpdateTask read the stored
         * map metadata.
         */
        private MetaDb versionHelper;
        LinearLayout mapSettingsView;
        LinearLayout clearCacheView;
        LinearLayout copyrightView;
        LinearLayout mapDataUpdateView;
        LinearLayout routeDataUpdateView;
        TextView mapVersionText;
        TextView mapUpdateDateText;

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mapSettings:
                    startActivity(
                            new Intent(getActivity(), MapSettingsActivity.class));
                    break;
                case R.id.actionClearCache:
                    AppUtils.clearMapCache(getActivity());
                    break;
                case R.id.actionCopyright:
                    Intent intent = new Intent(getActivity(), InformationActivity.class);
                    intent.putExtra("ilik", 4);
                    startActivity(intent);
                    break;
                case R.id.actionMapDataUpdate:
                    // The braceless else clauses pair with the nearest if. The first else gives
                    // the "already in progress" toast when MapUpdateService is running, and the
                    // second gives the offline toast. A new task starts only when there is a
                    // network connection and the service is not running.
                    if (AppUtils.isNetworkConnected(getActivity()))
                        if (!AppUtils.isServiceRunning(getActivity(), MapUpdateService.class))
                            new MapUpdateTask().execute();
                        else
                            Toast.makeText(getActivity(), "Map Update already in progress!!!",
                                    Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), "No internet connection avaiable",
                                Toast.LENGTH_SHORT).show();
                    break;
                case R.id.actionRouteDataUpdate:
                    // This row only shows a toast when offline. With a connection, nothing further
                    // happens here.
                    if (!AppUtils.isNetworkConnected(getActivity()))
                        Toast.makeText(getActivity(), "No internet connection avaiable",
                                Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_settings, container, false);
            versionHelper = new MetaDb(getActivity());
            // Settings
            mapSettingsView = (LinearLayout) view.findViewById(R.id.mapSettings);
            // Cache
            clearCacheView = (LinearLayout) view.findViewById(R.id.actionClearCache);
            // Copyright
            copyrightView = (LinearLayout) view.findViewById(R.id.actionCopyright);
            // Map data update
            mapDataUpdateView = (LinearLayout) view.findViewById(R.id.actionMapDataUpdate);
            // Route data update
            routeDataUpdateView = (LinearLayout) view.findViewById(R.id.actionRouteDataUpdate);
            // map meta data
            mapVersionText = (TextView) view.findViewById(R.id.mapVersion);
            mapUpdateDateText = (TextView) view.findViewById(R.id.mapUpdateDate);

            // set on click listeners
            mapSettingsView.setOnClickListener(this);
            // Every row uses this fragment as its listener, and onClick tells the rows apart by
            // view id. A row whose id has no case does nothing.
            clearCacheView.setOnClickListener(this);
            copyrightView.setOnClickListener(this);
            mapDataUpdateView.setOnClickListener(this);
            routeDataUpdateView.setOnClickListener(this);
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs each time the fragment becomes visible, so the labels are read again on return
            // from another screen. With no metadata, the labels fall back to version 1, the same
            // default the update check sends.
            Meta meta = versionHelper.getMapMeta();
            if (meta == null) {
                mapVersionText.setText("current version 1");
                mapUpdateDateText.setText("needs update");
            } else {
                File mapFile = new File(MapHelper.mapFilePath);
                mapVersionText.setText("current version " + meta.getVersion());
                // The date comes from the map file's modification time, not from the metadata.
                // File.lastModified returns 0 if the file does not exist.
                mapUpdateDateText.setText("last updated on " + AppUtils.formatDate(mapFile.lastModified(), null));
            }
        }


        class MapUpdateTask extends AsyncTask<Void, Integer, List<MapUpdate>> {
            private ProgressDialog progressDialog;

            private MapUpdateTask() {
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Checking for map updates...");
                // Any dismissal, including the user backing out of the dialog, cancels the task.
                // onCancelled then runs instead of onPostExecute, so no result is shown.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MapUpdateTask.this.cancel(true);
                    }
                });
                progressDialog.show();
            }

            @Override
            protected List<MapUpdate> doInBackground(Void... params) {
                return fetchUpdates(params);
            }

            protected List<MapUpdate> fetchUpdates(Void... params) {
                List<MapUpdate> updates;
                try {
                    // Reads the metadata twice. With no metadata the check is sent with version 1.
                    int versionCode = versionHelper.getMapMeta() != null ?
                            versionHelper.getMapMeta().getVersion() : 1;
                    updates = ShareTextBuilder.checkMapUpdates(versionCode);
                } catch (Exception e) {
                    updates = new ArrayList<>();
                }
                return updates;
            }


            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Guards the dismiss because the dialog may already be closed, which is the case
                // when dismissal is what triggered the cancel.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            protected void onPostExecute(List<MapUpdate> updateMmiList) {
                showUpdateResult(updateMmiList);
            }

            protected void showUpdateResult(List<MapUpdate> updateMmiList) {
                super.onPostExecute(updateMmiList);
                // A fragment detached meanwhile (its activity recreated) has nothing to show on.
                if (getActivity() == null) {
                    return;
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Only emptiness is tested. The list's contents are not shown or passed on, and
                // one or more entries give the same prompt.
                if (updateMmiList.isEmpty()) {
                    UiHelper.showLongToast(getActivity(), "No new updates are available!");
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Update map data!")
                            .setMessage("An update to the map data is available." +
                                    " Continue with the upgrade of the map?")
                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(
                                            getActivity(), MapUpdateService.class);
                                    // The service gets only this flag. What to download is left
                                    // for the service to decide.
                                    intent.putExtra("force_download", true);
                                    getActivity().startService(intent);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        }
    }
}
