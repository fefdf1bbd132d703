package unnamed;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

/**
 * DefaultMapScaleBar drawn by MapScaleBarView: it sits at the top left of that view with no
 * margin, and the view takes its size from the scale bar bitmap.
 */
public class ScaleBar extends DefaultMapScaleBar {

    public ScaleBar(MapViewPosition mapViewPosition, MapViewDimension mapViewDimension, GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);
        // Top left with no horizontal margin, so the bitmap starts at the view's origin and its
        // size is the view's size.
        setScaleBarPosition(ScaleBarPosition.TOP_LEFT);
        setMarginHorizontal(0);
    }

    /**
     * Returns the scale bar bitmap itself; the size is read from its width and height.
     */
    public Bitmap getSize() {
        return mapScaleBitmap;
    }
}
