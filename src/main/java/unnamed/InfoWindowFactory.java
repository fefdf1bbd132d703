package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Renders views into mapsforge bitmaps for info-window markers.
 */
public class InfoWindowFactory {

    /**
     * Measures the view at its wanted size, lays it out, draws it into a bitmap and converts that
     * to a mapsforge Bitmap.
     */
    public static Bitmap viewToBitmap(Activity activity, View view) {
        // UNSPECIFIED lets the view take the size it wants.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // The view must be laid out before draw, or it renders at size zero.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap throws if the measured width or height is 0.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(activity.getResources(), bitmap));
    }
}
