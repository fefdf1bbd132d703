/*
 * Shows the app's offline map and manages point-of-interest markers, the bottom info sheet and the
 * dialogs opened from it. There are four entry points. A long press creates a user pin. A tap on a
 * named map feature reaches onPointsLoaded and then selectPoi. An intent carrying a POI id goes to
 * showSystemPoi or highlightUserPoi. onStart can also load bookmarked places. Every path ends in
 * showPoiInfo, whose sheet opens bookmarking, sharing, contact actions and the label editor. The
 * markerIds list is shared state that stops the same POI from being drawn twice. The markers list
 * and lastHeading keep every marker rotated to the current compass heading.
 */
package com.jalvetor.mymap.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.jalvetor.mymap.R;
import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.library.map.ComplexMapBase;
import com.jalvetor.mymap.service.CacheClearService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.Bookmark;
import unnamed.BookmarkDao;
import unnamed.Category;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.core.model.LatLong;
import unnamed.SendContributionTask;
import unnamed.Meta;
import unnamed.MetaDb;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import unnamed.ModelRegistry;
import unnamed.PoiDb;
import unnamed.ReverseGeocodeTask;
import unnamed.ResultCallback;
import unnamed.LocationTracker;
import unnamed.WaypointMarker;
import unnamed.AnchoredMarker;
import unnamed.RotatableMarker;
import unnamed.Poi;
import unnamed.MapHelper;
import unnamed.AppUtils;
import unnamed.DebugLog;
import unnamed.UiHelper;
import unnamed.CustomDialog;
import unnamed.ShareTextBuilder;
import org.mapsforge.core.model.Point;

/**
 * Builds on ComplexMapBase and overrides its map callbacks: long press, loaded tap details,
 * heading changes and menu clicks. The fields mapView, bottomSheet, drawerLayout, locationOverlay
 * and overlaysBusy are inherited rather than declared here.
 */
public class MapActivity extends ComplexMapBase {

    /**
     * Marker created by selectPoi for a tapped POI; it is never added to markers, so
     * onHeadingChanged rotates it on its own. It stays set after removal, and
     * removeSelectedMarker's contains check makes a repeat removal do nothing.
     */
    private RotatableMarker selectedMarker;
    /**
     * The three stores below are created in onCreate and stay null until then, so no method using
     * them may run earlier.
     */
    protected BookmarkDao bookmarkManager;
    protected MetaDb mapFileManager;
    protected PoiDb poiStore;
    /**
     * Default preferences, read for "measurement_units" in showPoiInfo and "bookmark_persist" in
     * onStart.
     */
    protected SharedPreferences defaultPrefs;
    /**
     * Separate "download preferences" file whose "clear_map_cache" flag is consumed once in
     * onDestroy.
     */
    private SharedPreferences downloadPrefs;
    /**
     * Cancelled in onDestroy when non-null.
     */
    private SendContributionTask sendContributionTask;
    /**
     * Decimal string ids of POIs that currently have a marker. Every marker-creating method checks
     * it first and adds to it, and each tap-to-remove handler deletes from it, so a removed POI
     * can be drawn again later.
     */
    private List<String> markerIds = new ArrayList<>();
    /**
     * Markers rotated on each heading change; selectPoi's marker is tracked separately through
     * selectedMarker.
     */
    protected List<RotatableMarker> markers = new ArrayList<>();
    /**
     * POI most recently shown in the info sheet, set as the last step of showPoiInfo.
     */
    private Poi selectedPoi = null;
    /**
     * Latest compass heading, applied to newly created markers so they match markers that were
     * already rotated.
     */
    private float lastHeading = 0;


    /**
     * Records a map version in MetaDb from the map file's size. Files over 25 MB get version 3 and
     * files under 25 MB get version 1. Existing meta is corrected only when it disagrees with the
     * size. A 30 MB file with stored version 1 is updated to 3; a 10 MB file with stored 3 is
     * updated to 1. A file of exactly 25 whole MB changes nothing, and with no stored meta it is
     * inserted as 1.
     */
    private void updateMapVersion() {
        // Two integer divisions truncate to whole megabytes, so a 25.9 MB file counts as 25; a
        // nonexistent file has length 0.
        long length = new File(MapHelper.mapFilePath).length() / 1024 / 1024;
        Meta meta = mapFileManager.getMapMeta();
        if (meta != null) {
            if (3 > meta.getVersion() && 25 < length) {
                mapFileManager.update(new Meta("M", 3));
            } else if (1 < meta.getVersion() && 25 > length) {
                mapFileManager.update(new Meta("M", 1));
            }
        } else {
            if (25 < length) {
                mapFileManager.insert(new Meta("M", 3));
            } else {
                mapFileManager.insert(new Meta("M", 1));
            }
        }
    }

    /**
     * Takes the tapped-POI marker off the map and frees its id so selectPoi can recreate it. The
     * id comes from the marker's waypoint; any other marker class leaves it at 0.
     */
    private void removeSelectedMarker() {
        if (selectedMarker != null) {
            int id = 0;
            if (selectedMarker instanceof AnchoredMarker) {
                id = ((AnchoredMarker) selectedMarker).getWaypoint().getId();
            } else if (selectedMarker instanceof WaypointMarker) {
                id = ((WaypointMarker) selectedMarker).getWaypoint().getId();
            }
            // The marker may already be gone, since its own onTap removes it, so removal and id
            // release happen only while it is still in the layers.
            if (mapView.getLayerManager().getLayers().contains(selectedMarker)) {
                mapView.getLayerManager().getLayers().remove(selectedMarker);
                markerIds.remove(String.valueOf(id));
            }
        }
    }

    /**
     * Reverse-geocodes the last known location and shows its name with the fix age. "Share" hands
     * off to shareCurrentLocation. The age is measured once, before the asynchronous task starts,
     * so the dialog reports the age at the moment the menu item was chosen. getTime() is called
     * directly on AppInstance.getLastLocation().
     */
    private void showCurrentLocationDialog() {
        long time = System.currentTimeMillis();
        final Location defaultLocation = AppInstance.getLastLocation();
        final long elapsedTime = time - defaultLocation.getTime();

        new ReverseGeocodeTask(this, 1036, true, new ResultCallback() {
            @Override
            public void onResult(int id, final String result) {
                // Closes any open POI sheet before the dialog appears.
                bottomSheet.dismissSheet();
                View view = getLayoutInflater().inflate(R.layout.dialog_current_location, null, false);
                TextView message = view.findViewById(R.id.dialogMessage);
                message.setText(Html.fromHtml("Your location seems to be <b>" + result + "</b> based on the "
                        + "latest gps fix <b>" + AppUtils.formatDuration(elapsedTime) + "</b> ago!"));
                final CustomDialog dialog = new CustomDialog(MapActivity.this).setView(view);
                // The dialog is not cancelable, so only these two buttons close it; "Share"
                // re-reads the location and applies its own age check.
                dialog.setPositiveButton("Share", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCurrentLocation();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
            }
        }).execute(defaultLocation.getLatitude(), defaultLocation.getLongitude());
    }

    /**
     * Shares the last fix as plain text only when its age is between 0 and 900000 ms (15 minutes).
     * A fix 10 minutes old (600000 ms) is shared. A fix 20 minutes old, or one stamped later than
     * the device clock, gets the "Old location!" dialog. Any exception along the way ends in a
     * short toast instead of a crash.
     */
    private void shareCurrentLocation() {
        try {
            long time = System.currentTimeMillis();
            Location defaultLocation = AppInstance.getLastLocation();
            long elapsedTime = time - defaultLocation.getTime();
            if (elapsedTime < 0) {
                UiHelper.showDialog(this, "Old location!", "Your last known location seems to be much older, "
                        + "thus a more fresh and recent location fix of you is required to share it.");
            } else if (elapsedTime > 900000L) {
                UiHelper.showDialog(this, "Old location!", "Your last known location seems to be much older, "
                        + "thus a more fresh and recent location fix of you is required to share it.");
            } else {
                // The text is built from the fix itself, so the shared coordinates are those that
                // passed the age check.
                String shareText = ShareTextBuilder.buildCurrentLocationMessage(defaultLocation);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");
                // A chooser lets the user pick the receiving app on every share.
                startActivity(Intent.createChooser(shareIntent, "Share!"));
            }
        } catch (Exception e) {
            UiHelper.showShortToast(this, "Sharing isn't possible right now");
        }
    }

    /**
     * Adds a marker for each bookmarked POI not yet in markerIds. Type 0 gets a red anchored pin,
     * type 1 a yellow waypoint pin, and any other type is skipped. Each added marker is registered
     * in both markerIds and markers, so repeated calls add nothing twice and all of them follow
     * the heading. An exception stops the loop but keeps the markers already added.
     */
    private void loadBookmarkMarkers() {
        try {
            List<Bookmark> bookmarks = bookmarkManager.getAllBookmarks();
            for (Bookmark bookmark : bookmarks) {
                if (!markerIds.contains(String.valueOf(bookmark.getPoi().getId()))) {
                    final Poi waypoint = bookmark.getPoi();
                    switch (waypoint.getType()) {
                        case 0:
                            final Bitmap icon0 = AndroidGraphicFactory
                                    .convertToBitmap(getResources().getDrawable(R.drawable.ic_icon_system_pin_red));
                            final AnchoredMarker anchoredMarker = new AnchoredMarker(AppUtils
                                    .toLatLng(waypoint.getLocation()), icon0, false, true) {
                                @Override
                                public void onWaypointTap(Poi waypoint1) {
                                    // Anchored markers pass null as the marker, so a later label
                                    // edit has no marker to update; waypoint markers pass
                                    // themselves.
                                    showPoiInfo(null, waypoint1);
                                }
                            };
                            anchoredMarker.setWaypoint(waypoint);
                            mapView.getLayerManager().getLayers().add(anchoredMarker);
                            markerIds.add(String.valueOf(waypoint.getId()));
                            markers.add(anchoredMarker);
                            break;

                        case 1:
                            final Bitmap icon1 = AndroidGraphicFactory
                                    .convertToBitmap(getResources().getDrawable(R.drawable.ic_icon_user_pin_yellow));
                            // Yellow user-pin icon, matching the icon selectPoi and
                            // highlightUserPoi use for type 1 POIs.
                            final WaypointMarker waypointMarker = new WaypointMarker(AppUtils
                                    .toLatLng(waypoint.getLocation()), icon1, 0, 0) {
                                @Override
                                public void onWaypointTap(Poi waypoint1) {
                                    showPoiInfo(this, waypoint1);
                                }
                            };
                            waypointMarker.setWaypoint(waypoint);
                            mapView.getLayerManager().getLayers().add(waypointMarker);
                            markerIds.add(String.valueOf(waypoint.getId()));
                            markers.add(waypointMarker);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills and shows the POI bottom sheet. It shows distance from the last fix, a bookmark
     * toggle, contact buttons and share, contribute, direction and edit actions. The marker
     * argument is passed on to the editor so a renamed waypoint marker can be updated; null means
     * there is none.
     */
    private void showPoiInfo(final WaypointMarker marker, final Poi pointInterest) {
        View view = getLayoutInflater().inflate(R.layout.sheet_poi_info_new, bottomSheet, false);
        TextView title = (TextView) view.findViewById(R.id.poi_info_title);
        TextView address = (TextView) view.findViewById(R.id.poi_info_address);
        TextView category = (TextView) view.findViewById(R.id.poi_info_category);
        TextView distance = (TextView) view.findViewById(R.id.poi_distance_from_user);
        TextView callButton = (TextView) view.findViewById(R.id.actionPoiCall);
        TextView webButton = (TextView) view.findViewById(R.id.actionPoiWeb);
        TextView emailButton = (TextView) view.findViewById(R.id.actionPoiEmail);
        FloatingActionButton direction = (FloatingActionButton) view
                .findViewById(R.id.actionPoiDirection);
        final ImageButton addBookmarkButton = (ImageButton) view.findViewById(R.id.poi_disabled_bookmark_button);
        final ImageButton bookmark = (ImageButton) view.findViewById(R.id.poi_enable_bookmark_button);
        View shareButton = view.findViewById(R.id.actionPoiShare);
        View editButton = view.findViewById(R.id.actionPoiEdit);
        View contributeButton = view.findViewById(R.id.actionPoiContribute);

        title.setText(pointInterest.getName());
        address.setText(pointInterest.getAddress());
        category.setText(pointInterest.getCategory().getName());

        // Location.distanceTo gives metres, so 1534 m becomes distanceKm 1.534 before rounding to
        // two places.
        float distTo = pointInterest.getLocation().distanceTo(AppInstance.getLastLocation());
        float distanceKm = distTo / 1000;

        // The preference is stored as a string. "1" selects kilometres and any other integer
        // selects miles; a non-numeric value makes parseInt throw.
        if (Integer.parseInt(defaultPrefs.getString("measurement_units", "1")) == 1) {
            distance.setText(AppUtils.round(distanceKm, 2) + "km");
        } else {
            distance.setText(AppUtils.round(AppUtils.toMiles(distanceKm), 2) + "miles");
        }
        // Exactly one of the two bookmark buttons is visible, reflecting whether a bookmark
        // exists; each listener below swaps them back.
        Bookmark existingBookmark = (Bookmark) bookmarkManager.findBookmark(pointInterest);
        if (existingBookmark != null) {
            bookmark.setVisibility(View.VISIBLE);
            addBookmarkButton.setVisibility(View.GONE);
        } else {
            bookmark.setVisibility(View.GONE);
            addBookmarkButton.setVisibility(View.VISIBLE);
        }

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPoiSelected(pointInterest);
            }
        });

        // Deletes the bookmark and swaps the buttons without closing the sheet.
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmark.setVisibility(View.GONE);
                addBookmarkButton.setVisibility(View.VISIBLE);
                bookmarkManager.deleteBookmark(pointInterest);
                bottomSheet.invalidate();
                Toast.makeText(getApplicationContext(), "Bookmark Removed", Toast.LENGTH_SHORT)
                        .show();
            }
        });

        // A bookmark needs the POI stored first. A POI already found in poiStore counts as stored;
        // otherwise poiStore.update must return true. Only then is the bookmark inserted and the
        // buttons swapped.
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Poi waypoint = (Poi) poiStore.find(pointInterest);
                boolean stored = false;
                if (waypoint != null) {
                    stored = true;
                } else {
                    stored = poiStore.update(pointInterest);
                }
                if (stored) {
                    bookmarkManager.insertBookmark(pointInterest);
                    bookmark.setVisibility(View.VISIBLE);
                    addBookmarkButton.setVisibility(View.GONE);
                    bottomSheet.invalidate();
                    Toast.makeText(getApplicationContext(), "Bookmark Added", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getApplicationContext(), "Problem adding to bookmarks!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // "NA" and an empty string both mean no phone number, and the button is hidden; the email
        // and website blocks use the same rule.
        if (pointInterest.getPhone().equals("NA") || pointInterest.getPhone().equals("")) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setText(pointInterest.getPhone());
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showCallDialog(MapActivity.this, pointInterest);
                }
            });
        }

        if (pointInterest.getEmail().equals("NA") || pointInterest.getEmail().equals("")) {
            emailButton.setVisibility(View.GONE);
        } else {
            emailButton.setText(pointInterest.getEmail());
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showEmailDialog(MapActivity.this, pointInterest);
                }
            });
        }

        if (pointInterest.getWebsite().equals("NA") || pointInterest.getWebsite().equals("")) {
            webButton.setVisibility(View.GONE);
        } else {
            webButton.setText(pointInterest.getWebsite());
            webButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openWebsite(MapActivity.this, pointInterest);
                }
            });
        }
        // Type 0 POIs are shared with the place message and all others with the location message.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                if (pointInterest.getType() == 0) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, ShareTextBuilder.buildPlaceShareMessage(pointInterest));
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, ShareTextBuilder.buildLocationShareMessage(pointInterest));
                }
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "Share!"));
            }
        });
        // Opens InformationActivity in mode 2, the same value the contribute menu item uses. It
        // adds a five-string "poiData" array: id, name, address, category name and "lat,lng".
        contributeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this, InformationActivity.class);
                intent.putExtra("ilik", 2);
                intent.putExtra("poiData", new String[]{String.valueOf(pointInterest.getId()), pointInterest
                        .getName(), pointInterest.getAddress(), pointInterest.getCategory().getName(),
                        pointInterest.getLocation().getLatitude() + "," + pointInterest.getLocation().getLongitude()});
                startActivity(intent);
            }
        });
        // Only non-zero types can be renamed. The listener below is still attached, but the button
        // is hidden for type 0.
        if (pointInterest.getType() == 0) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPoiEditor(marker, pointInterest);
            }
        });
        // Any sheet already showing is dismissed first so the new view replaces it.
        if (bottomSheet.isSheetShowing()) {
            bottomSheet.dismissSheet();
        }
        // 120 dp converted to pixels; on a density of 2.0 the peek height is 240 px.
        bottomSheet.setPeekSheetTranslation((int) (120 * (getResources().getDisplayMetrics()
                .density)));
        bottomSheet.showWithSheetView(view);
        this.selectedPoi = pointInterest;
    }

    /**
     * Replaces the info sheet with a non-cancelable dialog for renaming the POI, showing its
     * coordinates instead of its address. "Save" with a label of at least 3 characters sets the
     * name, writes it through poiStore.update and, on success, reopens the info sheet. "Close"
     * reopens the sheet unchanged.
     */
    private void showPoiEditor(final WaypointMarker marker, final Poi pointInterest) {
        View view = getLayoutInflater().inflate(R.layout.sheet_poi_edit_window, bottomSheet, false);
        TextView title = (TextView) view.findViewById(R.id.poi_info_title);
        TextView address = (TextView) view.findViewById(R.id.poi_info_address);
        TextView category = (TextView) view.findViewById(R.id.poi_info_category);
        TextView blank = (TextView) view.findViewById(R.id.blank);

        blank.setVisibility(View.INVISIBLE);
        title.setText(pointInterest.getName());
        address.setText(pointInterest.getLocation().getLatitude() + ", " + pointInterest.getLocation()
                .getLongitude());
        category.setText(pointInterest.getCategory().getName());
        final EditText label = (EditText) view.findViewById(R.id.poi_new_label);
        label.setText(pointInterest.getName());
        label.setSelectAllOnFocus(true);
        label.requestFocus();

        bottomSheet.dismissSheet();

        final CustomDialog dialog = new CustomDialog(MapActivity.this).setView(view);
        dialog.setPositiveButton("Save", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newLabel = label.getText().toString();
                // "Ho" (2 characters) is rejected with a toast and the dialog closes without
                // reopening the sheet; "Home" (4) goes on to be saved.
                if (newLabel.length() < 3) {
                    Toast.makeText(getApplicationContext(), "Label must be more than 3 letters.", Toast
                            .LENGTH_LONG).show();
                } else {
                    pointInterest.setName(newLabel);
                    boolean updated = poiStore.update(pointInterest);
                    if (updated) {
                        bottomSheet.dismissSheet();
                        // marker is null when the info sheet came from an anchored or
                        // already-registered marker.
                        if (marker != null) marker.setWaypoint(pointInterest);
                        showPoiInfo(marker, pointInterest);
                    }
                }
                dialog.dismiss();
            }
        }).setNegativeButton("Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPoiInfo(marker, pointInterest);
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Shows a tapped POI. If its id is not yet registered, a new selectedMarker is created: a
     * yellow waypoint marker for type 1, a red anchored marker otherwise. The map is then centred
     * on the POI and the info sheet opened. When the id is already registered, no marker is made
     * and selectedMarker keeps its previous value.
     */
    private void selectPoi(final Poi pinPoint) {
        if (!markerIds.contains(pinPoint.getId() + "")) {
            if (pinPoint.getType() == 1) {
                final Bitmap markerIcon = AndroidGraphicFactory
                        .convertToBitmap(getResources().getDrawable(R.drawable.ic_icon_user_pin_yellow));

                selectedMarker = new WaypointMarker(AppUtils
                        .toLatLng(pinPoint.getLocation()), markerIcon, 0, 0) {
                    @Override
                    public boolean onTap(LatLong geoPoint, Point viewPosition, Point
                            tapPoint) {
                        // A tap inside the marker's bounds removes it from the layers and its id
                        // from markerIds, so a later selectPoi on the same POI adds it again.
                        if (contains(viewPosition, tapPoint)) {
                            mapView.getLayerManager().getLayers().remove(this);
                            markerIds.remove(String.valueOf(pinPoint.getId()));
                            mapView.getLayerManager().redrawLayers();
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onWaypointTap(Poi waypoint) {
                        showPoiInfo(this, waypoint);
                    }
                };
                ((WaypointMarker) selectedMarker).setWaypoint(pinPoint);
            } else {
                final Bitmap markerIcon = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R
                        .drawable.ic_icon_system_pin_red));
                // Red anchored marker for every type other than 1, with the same tap-to-remove
                // behaviour as the waypoint branch.
                selectedMarker = new AnchoredMarker(AppUtils
                        .toLatLng(pinPoint.getLocation()), markerIcon, false, true) {
                    @Override
                    public boolean onTap(LatLong geoPoint, Point viewPosition, Point
                            tapPoint) {
                        if (contains(viewPosition, tapPoint)) {
                            mapView.getLayerManager().getLayers().remove(this);
                            markerIds.remove(String.valueOf(pinPoint.getId()));
                            mapView.getLayerManager().redrawLayers();
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onWaypointTap(Poi waypoint) {
                        showPoiInfo(null, waypoint);
                    }
                };
                ((AnchoredMarker) selectedMarker).setWaypoint(pinPoint);
            }
            // The marker is added, turned to the current heading and then registered, so later
            // taps on the same POI skip creation.
            mapView.getLayerManager().getLayers().add(selectedMarker);
            selectedMarker.setRotation(lastHeading);
            markerIds.add(String.valueOf(pinPoint.getId()));
        }
        // Recentres without changing the zoom, unlike showSystemPoi and highlightUserPoi, which
        // also zoom to 18.
        mapView.getModel().mapViewPosition.setCenter(AppUtils.toLatLng(pinPoint.getLocation()));
        if (pinPoint.getType() == 1) {
            showPoiInfo((WaypointMarker) selectedMarker, pinPoint);
        } else {
            showPoiInfo(null, pinPoint);
        }
    }

    /**
     * Stores the heading for future markers, then rotates the selected marker and every marker in
     * the list.
     */
    @Override
    public void onHeadingChanged(float heading) {
        this.lastHeading = heading;
        if (selectedMarker != null) {
            selectedMarker.setRotation(heading);
        }
        for (RotatableMarker marker : markers) {
            // Skips null entries left in the list.
            if (marker != null) {
                marker.setRotation(heading);
            }
        }
    }

    /**
     * Shows a type 0 POI delivered by an intent. It adds a red anchored marker once per id,
     * registered in markers so it rotates. Tapping the marker removes it from the layers, markers
     * and markerIds together. The map then centres, zooms to level 18 and opens the info sheet.
     */
    private void showSystemPoi(final Poi waypoint) {
        if (!markerIds.contains(String.valueOf(waypoint.getId()))) {
            final Bitmap markerIcon = AndroidGraphicFactory.convertToBitmap(getResources()
                    .getDrawable(R.drawable.ic_icon_system_pin_red));
            final AnchoredMarker anchoredMarker = new AnchoredMarker(AppUtils.toLatLng(waypoint
                    .getLocation()), markerIcon, false, true) {
                @Override
                public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                    if (contains(viewPosition, tapPoint)) {
                        mapView.getLayerManager().getLayers().remove(this);
                        markers.remove(this);
                        markerIds.remove(String.valueOf(waypoint.getId()));
                        mapView.getLayerManager().redrawLayers();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onWaypointTap(Poi waypoint1) {
                    showPoiInfo(null, waypoint1);
                }
            };
            anchoredMarker.setWaypoint(waypoint);
            mapView.getLayerManager().getLayers().add(anchoredMarker);
            anchoredMarker.setRotation(lastHeading);
            markerIds.add(String.valueOf(waypoint.getId()));
            markers.add(anchoredMarker);
        }
        mapView.getModel().mapViewPosition.setCenter(AppUtils.toLatLng(waypoint.getLocation()));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 18, true);
        showPoiInfo(null, waypoint);
    }

    /**
     * Called by the direction button in showPoiInfo; its body is empty here, so the button has an
     * effect only where a subclass overrides this hook.
     */
    protected void onPoiSelected(final Poi pinPoint) {
    }

    /**
     * Shows a user pin, either a new long-press pin or one delivered by an intent. The first time
     * for an id, it adds a yellow marker plus a temporary circle of radius 30 around it. It then
     * centres and zooms to 18 and opens the info sheet. If the id is already registered, no marker
     * is created and the sheet receives null, so a rename cannot update any marker.
     */
    private void highlightUserPoi(final Poi waypoint) {
        final WaypointMarker waypointMarker;
        if (!markerIds.contains(waypoint.getId() + "")) {
            final Bitmap markerIcon = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable
                    .ic_icon_user_pin_yellow));
            waypointMarker = new WaypointMarker(AppUtils.toLatLng(waypoint.getLocation()), markerIcon, 0, 0) {
                @Override
                public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                    if (contains(viewPosition, tapPoint)) {
                        mapView.getLayerManager().getLayers().remove(this);
                        markers.remove(this);
                        markerIds.remove(String.valueOf(waypoint.getId()));
                        mapView.getLayerManager().redrawLayers();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onWaypointTap(Poi waypoint1) {
                    showPoiInfo(this, waypoint1);
                }
            };
            waypointMarker.setWaypoint(waypoint);
            final Circle circle = new Circle(AppUtils.toLatLng(waypoint.getLocation()), 30f,
                    LocationTracker.fillPaint(30, 51, 176, 229),
                    LocationTracker.strokePaint(30, 51, 176, 229));
            // The circle is added before the marker, so it sits beneath the marker in the layer
            // list.
            mapView.getLayerManager().getLayers().add(circle);
            mapView.getLayerManager().getLayers().add(waypointMarker);
            waypointMarker.requestRedraw();
            waypointMarker.setRotation(lastHeading);
            markerIds.add(String.valueOf(waypoint.getId()));
            markers.add(waypointMarker);
            // the highlight circle is only shown briefly; the timer's thread ends with it
            final Timer timer = new Timer();
            // After 3000 ms the task removes only the circle; the marker stays until tapped.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mapView.getLayerManager().getLayers().remove(circle);
                    timer.cancel();
                }
            }, 3000);
        } else {
            waypointMarker = null;
        }
        mapView.getModel().mapViewPosition.setCenter(AppUtils.toLatLng(waypoint.getLocation()));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 18, true);
        showPoiInfo(waypointMarker, waypoint);
    }

    @Override
    public void onMapLongPressed(final LatLong geoPoint) {
        if (overlaysBusy) {
            UiHelper.showShortToast(this, "Cannot create additional markers in route preview!!!");
        } else {
            new ReverseGeocodeTask(this, 350, true, new ResultCallback() {
                @Override
                public void onResult(int id, final String result) {
                    View view = LayoutInflater.from(MapActivity.this).inflate(R.layout
                            .dialog_mark_locaiton, null);
                    final EditText markName = view.findViewById(R.id.mark_name);
                    TextView markPosition = view.findViewById(R.id.mark_position);
                    markName.setText("Dropped Pin");
                    // Position 8 is just after "Dropped ", so typing replaces nothing and
                    // continues before "Pin".
                    markName.setSelection(8);
                    markPosition.setText(result);
                    final CustomDialog customDialog = new CustomDialog(MapActivity.this)
                            .setView(view);
                    customDialog.setPositiveButton("Add", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String s = markName.getText().toString();
                            // An emptied name field falls back to the default label.
                            if (s.equals("")) {
                                s = "Dropped Pin";
                            }
                            // id derived from the current time in seconds
                            int myPoiID = (int) ((System.currentTimeMillis() / 1000) % 1449000000L);
                            Poi myPinPoint = new Poi(myPoiID, s, result, "", "", "",
                                    AppUtils.toLocation(geoPoint), 1, 0, new Category());
                            // The pin is stored before highlightUserPoi runs, so it can later be
                            // found by id and bookmarked.
                            poiStore.insert(myPinPoint);
                            customDialog.dismiss();
                            highlightUserPoi(myPinPoint);
                        }
                    }).setNegativeButton("Close", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    }).setCancelable(false).show();
                }
            }).execute(geoPoint.latitude, geoPoint.longitude);
        }
    }

    @Override
    public void onPointsLoaded(LatLong tapPoint, HashMap<String, String> tapDetails) {
        if (!tapDetails.isEmpty()) {
            if (tapDetails.containsKey("name")) {
                String name = tapDetails.get("name");
                if (!name.equals("")) {
                    Poi waypoint = poiStore.findByName(name, tapPoint);
                    if (waypoint == null) {
                        DebugLog.logDebug("==>MapActivity", "onPoiTappedOnMap: is not in database");
                        int myPoiID = (int) ((System.currentTimeMillis() / 1000) % 1449000000L);
                        // details[0] supplies both the category name and its id; details[1] fills
                        // the slot that holds the geocoded text for long-press pins.
                        String[] details = MapHelper.parseTags(tapDetails);
                        waypoint = new Poi(myPoiID, name, details[1], "", "", "", AppUtils
                                .toLocation(tapPoint), 0,
                                MapHelper.toCategoryId(details[0]), new Category(details[0]));
                    } else {
                        double distanceFromInitial = waypoint.getLocation().distanceTo(AppUtils.toLocation
                                (tapPoint));
                        if (distanceFromInitial > 200) {
                            return;
                        }
                    }
                    // The previous tapped marker is removed first, so only one tapped POI marker
                    // is on the map at a time.
                    removeSelectedMarker();
                    selectPoi(waypoint);
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClicked(int id) {
        switch (id) {
            case R.id.nav_search:
                // Search opens only after the app reports the map ready; the search header in
                // onCreate goes through this same check.
                if (AppInstance.isMapReady()) {
                    startActivity(new Intent(MapActivity.this, SearchActivity
                            .class));
                } else {
                    UiHelper.showLongToast(this, "Map items have not been yet initialized properly.");
                }
                break;
            case R.id.nav_bookmarks:
                startActivity(new Intent(MapActivity.this, BookmarkActivity.class));
                break;
            case R.id.nav_share_current:
                showCurrentLocationDialog();
                break;
            case R.id.nav_about:
                Intent aboutIntent = new Intent(MapActivity.this, InformationActivity.class);
                aboutIntent.putExtra("ilik", 3);
                startActivity(aboutIntent);
                break;
            case R.id.nav_settings:
                startActivity(new Intent(MapActivity.this, SettingsActivity.class));
                break;
            case R.id.nav_help:
                Intent lIntent = new Intent(MapActivity.this, InformationActivity.class);
                lIntent.putExtra("ilik", 0);
                startActivity(lIntent);
                break;
            case R.id.nav_feedback:
                Intent fIntent = new Intent(MapActivity.this, InformationActivity.class);
                fIntent.putExtra("ilik", 1);
                startActivity(fIntent);
                break;
            case R.id.nav_contribute:
                Intent cIntent = new Intent(MapActivity.this, InformationActivity.class);
                cIntent.putExtra("ilik", 2);
                startActivity(cIntent);
                break;
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The superclass back handling runs first, before the sheet check: it only closes an open
        // drawer, and then the screen stays.
        boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
        // drawerOpen was read before this call because the superclass closes the drawer here; read
        // afterwards, it would be false and the activity would finish.
        super.onBackPressed();
        // With the sheet open, back closes it and drops the tapped marker instead of leaving.
        if (bottomSheet.isSheetShowing()) {
            bottomSheet.dismissSheet();
            removeSelectedMarker();
        } else if (!drawerOpen) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The header is looked up after super.onCreate and later made to open search.
        final View view = findViewById(R.id.headerSearchTitle);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        downloadPrefs = getSharedPreferences("download preferences", Context.MODE_PRIVATE);
        poiStore = new PoiDb(this);
        bookmarkManager = new BookmarkDao(this);
        mapFileManager = new MetaDb(this);

        updateMapVersion();

        try {
            if (getIntent().getIntExtra("user selected poi", 0) != 0) {
                onNewIntent(getIntent());
            } else {
                UiHelper.showCompassShowcase(this);
            }
        } catch (Exception e) {
            DebugLog.logError("==>MapActivity", "onCreate: Exception --> " + e.getMessage());
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemClicked(R.id.nav_search);
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            mapView.getLayerManager().getLayers().clear();
            markerIds.clear();
            if (sendContributionTask != null) {
                sendContributionTask.cancel(true);
            }
            boolean shouldClear = downloadPrefs.getBoolean("clear_map_cache", false);
            if (shouldClear) {
                startService(new Intent(MapActivity.this, CacheClearService.class));
                // commit() writes the reset flag synchronously before the activity goes away, so
                // the service starts once per set flag.
                downloadPrefs.edit().putBoolean("clear_map_cache", false).commit();
            }
        } catch (Exception e) {

        }
        // Restores location following, which onNewIntent turns off to keep the view on a selected
        // POI.
        locationOverlay.followLocation = true;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bottomSheet.isSheetShowing()) {
            bottomSheet.dismissSheet();
        }
        locationOverlay.followLocation = false;
        int poiId = intent.getIntExtra("user selected poi", 0);
        ModelRegistry modelRegistry = ModelRegistry.getInstance(this);
        PoiDb poiModel = modelRegistry.getPoiModel();
        Poi searchWaypoint = poiModel.findById(poiId);
        if (searchWaypoint == null) {
            return;
        }
        if (searchWaypoint.getType() == 0) {
            showSystemPoi(searchWaypoint);
        } else {
            highlightUserPoi(searchWaypoint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean persistBookmarks = defaultPrefs.getBoolean("bookmark_persist", false);
        if (persistBookmarks) {
            loadBookmarkMarkers();
        }
    }

}
