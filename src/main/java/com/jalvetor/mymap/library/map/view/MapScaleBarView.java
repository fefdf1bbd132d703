/*
 * Android view that paints a scale bar renderer onto its own canvas. Its size comes from the
 * renderer, and it repaints when the observed map position changes. setMapScaleBar must be called
 * before the view is measured or drawn, since both read the renderer.
 */
package com.jalvetor.mymap.library.map.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.common.Observer;
import unnamed.ScaleBar;

public class MapScaleBarView extends View implements Observer {
    private ScaleBar renderer;

    public MapScaleBarView(Context context) {
        this(context, null);
    }

    public MapScaleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onChange() {
        // Posting the invalidate lets position changes from any thread schedule a redraw on the UI
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isHardwareAccelerated()) {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Wraps the Android canvas so the Mapsforge renderer can draw on it.
        GraphicContext c = AndroidGraphicFactory.createGraphicContext(canvas);
        renderer.draw(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes exactly the renderer's size and ignores the parent's measure specs.
        setMeasuredDimension(renderer.getSize().getWidth(), renderer.getSize().getHeight());
    }

    public void setMapScaleBar(ScaleBar scaleBar) {
        this.renderer = scaleBar;
    }
}
