/*
 * Layout that draws its children rotated by the heading about its center and maps touch points
 * back into the children's unrotated frame. Children are measured as squares as wide as the view's
 * diagonal and centered. This way the rotated content still covers every corner at any angle. The
 * matrix, point array and canvas wrapper are reused on each draw and touch pass.
 */
package com.jalvetor.mymap.library.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import unnamed.RotatingCanvas;

public class RotateView extends ViewGroup {
    private float heading = 0;

    //To save on allocations on touch dispatching
    private final Matrix rotationMatrix = new Matrix();
    private final float[] touchPoints = new float[2];
    private final RotatingCanvas rotatingCanvas = new RotatingCanvas();

    public RotateView(Context context) {
        this(context, null);
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a copy of the event whose point is rotated by -degrees around the view center. The
     * center is found by integer division, so a width of 301 rotates about x = 150.
     */
    private MotionEvent rotateEvent(MotionEvent ev, float degrees, int displayWidth, int displayHeight) {
        rotationMatrix.setRotate(-degrees, displayWidth / 2, displayHeight / 2);
        MotionEvent result = MotionEvent.obtain(ev);

        touchPoints[0] = ev.getX();
        touchPoints[1] = ev.getY();

        rotationMatrix.mapPoints(touchPoints);

        result.setLocation(touchPoints[0], touchPoints[1]);
        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // The drawing turns by -heading about the exact center, and dispatchTouchEvent turns
        // touches the opposite way, so a tap lands on the child pixel drawn under it.
        canvas.rotate(-heading, getWidth() * 0.5f, getHeight() * 0.5f);
        rotatingCanvas.canvas = canvas;
        // Children draw through the wrapper rather than the raw canvas, with the rotation already
        // set on it.
        super.dispatchDraw(rotatingCanvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MotionEvent rotated = rotateEvent(ev, -heading, getWidth(), getHeight());
        try {
            return super.dispatchTouchEvent(rotated);
        } finally {
            // The copy from MotionEvent.obtain is recycled after dispatch; the original event is
            // left to its owner.
            if (rotated != ev) rotated.recycle();
        }
    }

    public float getHeading() {
        return heading;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        int childCount = getChildCount();

        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Children are larger than this view, so the offsets are negative. For example, a
            // 300×400 view with 500-pixel children puts each child at (-100, -50).
            int childLeft = (width - childWidth) / 2;
            int childTop = (height - childHeight) / 2;

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The diagonal is the largest extent the content can need at any rotation; 300×400 gives
        // 500.
        int maxSize = (int) Math.hypot(width, height);

        maxSize = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);

        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            getChildAt(index).measure(maxSize, maxSize);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setHeading(float angle) {
        this.heading = angle;
    }
}
