/*
 * Base activity that shows an offline Mapsforge map. Subclasses supply the map view, layers and
 * overlays, while this class builds the view, wires a separate scale bar view, and keeps the view
 * position in shared preferences across pauses. On first use it also unpacks a bundled map file
 * from the assets. A subclass starts everything with initMap, which sets up preferences, then the
 * view, layers, overlays and a final hook, in that order. The start position is read from the map
 * file's header through a data store that is opened for that read and closed right after.
 */
package com.jalvetor.mymap.library.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.map.view.MapScaleBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mapsforge.map.android.view.MapView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.reader.MapFile;
import unnamed.MapHelper;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import unnamed.Meta;
import unnamed.MetaDb;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import unnamed.ScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.MapViewPosition;
import unnamed.DebugLog;

public abstract class MapViewTemplate extends Activity {
    private MapView mapView;
    protected PreferencesFacade preferences;
    /**
     * Set by subclasses in initLayers; this class only declares it.
     */
    protected TileRendererLayer mapLayer;
    /**
     * Caches are cleared in onDestroy after the map view is destroyed, so subclasses add each
     * cache they create here.
     */
    protected List<TileCache> tileCaches = new ArrayList<>();
    /**
     * Created lazily, only when the bundled map has to be unpacked.
     */
    private MetaDb mapFileManager;
    /**
     * Opens a fresh data store, reads its header start point and closes it before returning, so
     * callers never hold the store. A header point without a zoom gets zoom 12. A header with no
     * start point falls back to the (0, 0) default position.
     */
    protected MapPosition getStartPosition() {
        MapDataStore mapDataStore = getMapDataStore();
        MapPosition mapPosition;
        if (mapDataStore.startPosition() != null) {
            Byte startZoomLevel = mapDataStore.startZoomLevel();
            if (startZoomLevel == null) {
                startZoomLevel = (byte) 12;
            }
            mapPosition = new MapPosition(mapDataStore.startPosition(), startZoomLevel);
        } else {
            mapPosition = getDefaultMapPosition();
        }
        mapDataStore.close();
        return mapPosition;
    }
    protected MapDataStore getMapDataStore() {
        return loadMapFile();
    }
    /**
     * The simple class name keys the shared preferences file, so each subclass keeps its own saved
     * map position.
     */
    protected String getPreferenceName() {
        return this.getClass().getSimpleName();
    }
    protected boolean isZoomAutoHide() {
        return true;
    }
    /**
     * Preferences must exist before setupMapView, because the model is initialised from them
     * there; layers and overlays are added after the view exists.
     */
    protected void initMap() {
        initPreferences();
        setupMapView();
        initLayers();
        initOverlays();
        onMapInitialized();
    }
    /**
     * Returns a MapFile on the configured path. When that file is missing, it first copies the
     * nepal.map entry out of the bundled zip asset and records meta "M" with version 1. Both
     * branches build the MapFile on the same path.
     */
    protected MapDataStore loadMapFile() {
        MapDataStore mapDataStore = null;
        File file = new File(MapHelper.mapFilePath);
        if (!file.exists())
        {
            // Extract the bundled default map on first start
            AssetManager am = this.getAssets();
            ZipInputStream zis = null;
            FileOutputStream out = null;
            try {
                zis= new ZipInputStream(am.open("defaults/nepal.map.zip"));
                ZipEntry ze;
                // Walks the zip entries one by one until the entry named nepal.map is the current
                // one; reading the stream then yields that entry's bytes.
                while (true) {
                    ze = zis.getNextEntry();
                    String name = ze.getName();
                    if(name.equals("nepal.map")){
                        break;
                    }
                }
                out = new FileOutputStream(MapHelper.mapFilePath);
                // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
                byte[] buffer = new byte[1024];
                int read;
                while((read = zis.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                zis.close();
                if (mapFileManager == null) {
                    mapFileManager = new MetaDb(this);
                }
                // The map version is recorded as 1 right after a successful copy; MapUpdateService
                // reads it back to decide which updates to ask for.
                mapFileManager.update(new Meta("M", 1));
            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.logDebug("==>", "Writing map file failed : " + e.getMessage());
                try {
                    if (out != null) out.close();
                    if (zis != null) zis.close();
                } catch (IOException ignored) {
                }
                // a partly written map is not kept, so the next start extracts it again
                file.delete();
            }
            mapDataStore = new MapFile(new File(MapHelper.mapFilePath));
        }
        else {
            mapDataStore = new MapFile(file);
        }
        return mapDataStore;
    }
    /**
     * A center of exactly (0, 0) is treated as "no saved position", which is what a fresh
     * preferences file gives. In that case the view jumps to the map file's start position. Zoom
     * limits are applied every time.
     */
    protected MapViewPosition applyMapDefaults(MapViewPosition viewModel) {
        if (viewModel.getCenter().equals(new LatLong(0.0, 0.0))) {
            viewModel.setMapPosition(getStartPosition());
        }
        viewModel.setZoomLevelMax(getMaxZoomLevel());
        viewModel.setZoomLevelMin(getMinZoomLevel());
        return viewModel;
    }
    protected void onMapInitialized() {
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    protected abstract void initOverlays();
    protected abstract void initLayers();
    protected boolean isBuiltInZoomControls() {
        return true;
    }
    protected abstract MapView createMapView();
    protected boolean isScaleBarShown() {
        return true;
    }
    @Override
    public void onDestroy() {
        // Releases the map view before clearing the tile caches and the shared marker resources.
        this.mapView.destroyAll();
        this.tileCaches.clear();
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Persists the current center and zoom so that the next initMap restores them through
        // model init.
        this.mapView.getModel().save(this.preferences);
        this.preferences.save();
        super.onPause();
    }
    /**
     * Returns null when the theme asset cannot be opened, so callers must handle a missing theme.
     */
    protected XmlRenderTheme createRenderTheme() {
        XmlRenderTheme renderTheme;
        try {
            renderTheme = new AssetsRenderTheme(this, getThemeSubfolder(), getThemeFile());
        } catch (IOException e) {
            renderTheme = null;
        }
        return renderTheme;
    }
    protected String getThemeSubfolder() {
        return "";
    }
    protected String getThemeFile() {
        return "renderthemes/rendertheme-v4-svg.xml";
    }
    protected byte getDefaultZoomLevel() {
        return 12;
    }
    protected byte getMinZoomLevel() {
        return 6;
    }
    protected byte getMaxZoomLevel() {
        return 20;
    }
    /**
     * The activity's content view must already contain R.id.mapScaleBarView, because the scale bar
     * view is looked up here and handed the renderer.
     */
    protected void setupMapView() {
        this.mapView = createMapView();
        this.mapView.getModel().init(this.preferences);

        this.mapView.setClickable(true);
        this.mapView.getMapScaleBar().setVisible(isScaleBarShown());
        this.mapView.setBuiltInZoomControls(isBuiltInZoomControls());
        this.mapView.getMapZoomControls().setAutoHide(isZoomAutoHide());
        this.mapView.getMapZoomControls().setZoomLevelMin(getMinZoomLevel());
        this.mapView.getMapZoomControls().setZoomLevelMax(getMaxZoomLevel());
        // The map view's own scale bar is turned off here, so the separate scale bar view below is
        // the one shown.
        this.mapView.getMapScaleBar().setVisible(false);
        // The scale bar follows the map's position, dimension and display model, showing metric as
        // the main unit and imperial as the second.
        ScaleBar scaleBar = new ScaleBar(this.mapView.getModel().mapViewPosition, this.mapView.getModel().mapViewDimension, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);
        scaleBar.setVisible(true);
        scaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
        scaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
        scaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
        MapScaleBarView mapScaleBarView = (MapScaleBarView) findViewById(R.id.mapScaleBarView);
        mapScaleBarView.setMapScaleBar(scaleBar);
        // The scale bar view only observes position changes on hardware-accelerated views from
        // Honeycomb on; its onChange applies the same test before invalidating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.mapView.isHardwareAccelerated()) {
            this.mapView.getModel().mapViewPosition.addObserver(mapScaleBarView);
        }
        // Runs last, so the defaults are applied to a model already loaded from preferences.
        this.applyMapDefaults(this.mapView.getModel().mapViewPosition);
    }
    protected void initPreferences() {
        this.preferences = new AndroidPreferences(getSharedPreferences(getPreferenceName(), MODE_PRIVATE));
    }
    /**
     * The (0, 0) center here is the same marker that applyMapDefaults tests for.
     */
    protected MapPosition getDefaultMapPosition() {
        return new MapPosition(new LatLong(0.0, 0.0), getDefaultZoomLevel());
    }
}
