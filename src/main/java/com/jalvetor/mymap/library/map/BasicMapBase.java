/*
 * Base for a map-only activity: a subclass supplies the layout and receives onMapReady with the
 * starting centre. onCreate sets up the mapsforge graphic factory, inflates the layout, finds the
 * MapView and hands over to initMap. The template hooks then build one tile cache and a single
 * tile-rendering layer over it that draws the offline map file. getSelectedPosition reads the live
 * centre, so it follows any panning.
 */
package com.jalvetor.mymap.library.map;

import android.os.Bundle;

import com.jalvetor.mymap.R;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.renderer.TileRendererLayer;

import unnamed.SelectedLocation;

/**
 * Plain map screen: the layout from getLayoutId holds the map (mapView) and its scale bar
 * (mapScaleBarView); the map shows the offline map file and onMapReady gets its centre once set up.
 */
public abstract class BasicMapBase extends MapViewTemplate {
    private MapView mapView;

    public abstract int getLayoutId();

    public abstract void onMapReady(LatLong center);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the mapsforge views in the layout need the graphic
        // factory.
        AndroidGraphicFactory.createInstance(getApplication());
        setContentView(getLayoutId());
        // Found before initMap because createMapView, initLayers and initOverlays all read this
        // field.
        mapView = (MapView) findViewById(R.id.mapView);
        initMap();
    }

    @Override
    protected MapView createMapView() {
        return mapView;
    }

    @Override
    protected void initLayers() {
        // A screen ratio of 1f sizes the cache for the whole map view.
        tileCaches.add(AndroidUtil.createTileCache(this, getPreferenceName(), mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor()));
    }

    @Override
    protected void initOverlays() {
        // Uses the first tile cache, which is the one initLayers added.
        mapLayer = new TileRendererLayer(tileCaches.get(0), getMapDataStore(), mapView.getModel().mapViewPosition, false, true, false, AndroidGraphicFactory.INSTANCE);
        mapLayer.setXmlRenderTheme(createRenderTheme());
        mapView.getLayerManager().getLayers().add(mapLayer);
    }

    @Override
    protected void onMapInitialized() {
        super.onMapInitialized();
        onMapReady(mapView.getModel().mapViewPosition.getCenter());
    }

    /**
     * The position picked is the map centre.
     */
    public SelectedLocation getSelectedPosition() {
        LatLong center = mapView.getModel().mapViewPosition.getCenter();
        return new SelectedLocation(center.latitude, center.longitude);
    }
}
