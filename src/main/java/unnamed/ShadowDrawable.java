/*
 * Wraps another drawable and paints a soft shadow with rounded corners around it. The drawable's
 * bounds are inset by the shadow padding and the wrapped drawable is given the inner rectangle. A
 * quarter-ring path and its gradient paints are rebuilt lazily whenever the dirty flag has been
 * set by a size or bounds change. draw paints the four corners and the straight edges first, then
 * the wrapped drawable on top. getPadding reports how much room the shadow needs, so containers
 * can keep content clear of it.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;

import com.jalvetor.mymap.R;

class ShadowDrawable extends DrawableWrapper {
    // used to calculate content padding
    final static double COS_45 = Math.cos(Math.toRadians(45));

    private final int startColor;
    private final int midColor;
    private final int endColor;
    final Paint cornerPaint;
    final Paint edgePaint;

    /**
     * Inner content rectangle, derived from the drawable's bounds in updateBounds and used as the
     * frame for all shadow drawing.
     */
    final RectF bounds;

    float cornerRadius;

    Path path;

    /**
     * Thickness of the shadow ring beyond cornerRadius, set to 1.5 times the shadow size. For
     * example, size 4 gives 6.
     */
    float cornerOffset;

    /**
     * Set when sizes or bounds change, so the next draw recomputes the bounds and rebuilds the
     * path and shaders. It starts true, so the first draw builds them.
     */
    private boolean dirty = true;

    private boolean addPaddingEnabled = true;
    float shadowSize;
    float shadowPadding;
    float paddingValue;
    /**
     * Angle in degrees by which drawShadow turns the shadow around the centre of the content
     * bounds. The wrapped drawable is not rotated.
     */
    private float rotation;

    private boolean sizeClamped = false;

    public ShadowDrawable(Resources resources, Drawable drawable, float radius, float shadowSize, float shadowPadding) {
        super(drawable);
        startColor = resources.getColor(R.color.design_fab_shadow_start_color);
        midColor = resources.getColor(R.color.design_fab_shadow_mid_color);
        endColor = resources.getColor(R.color.design_fab_shadow_end_color);

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        // The radius is rounded to a whole pixel, for example 7.6 becomes 8.
        this.cornerRadius = Math.round(radius);
        bounds = new RectF();
        edgePaint = new Paint(cornerPaint);
        edgePaint.setAntiAlias(false);

        setShadowSizes(shadowSize, shadowPadding);
    }

    /**
     * Clamp to an even number so any division by 2 will not result in fractions.
     */
    private static int roundToEven(float value) {
        // For example, 5.4 rounds to 5 and drops to 4, while 6.6 rounds to 7 and drops to 6.
        // setShadowSizes rejects negative values before they reach this method.
        int intValue = Math.round(value);
        return intValue % 2 == 1 ? intValue - 1 : intValue;
    }

    public float getShadowSize() {
        return shadowSize;
    }

    final void setRotation(float rotation) {
        // Setting the same angle again skips the redraw.
        if (this.rotation != rotation) {
            this.rotation = rotation;
            invalidateSelf();
        }
    }

    void setShadowSizes(float shadowSize, float shadowPadding) {
        if (shadowSize < 0 || shadowPadding < 0) {
            throw new IllegalArgumentException("invalid shadow size");
        }
        shadowSize = roundToEven(shadowSize);
        shadowPadding = roundToEven(shadowPadding);
        // The shadow never exceeds the padding reserved for it, so size 10 with padding 6 is cut
        // to 6.
        if (shadowSize > shadowPadding) {
            if (!sizeClamped) {
                sizeClamped = true;
            }
            shadowSize = shadowPadding;
        }
        // The comparison uses the rounded values, so a change from 4 to 5.4 rounds back to 4 and
        // causes no rebuild or redraw.
        if (this.shadowSize == shadowSize && this.shadowPadding == shadowPadding) {
            return;
        }
        this.shadowSize = shadowSize;
        this.shadowPadding = shadowPadding;
        this.cornerOffset = Math.round(shadowSize * 1.5f);
        this.paddingValue = shadowPadding;
        dirty = true;
        invalidateSelf();
    }

    public void setAddPaddingEnabled(boolean addPadding) {
        addPaddingEnabled = addPadding;
        invalidateSelf();
    }

    public void setShadowSize(float size) {
        setShadowSizes(size, shadowPadding);
    }

    public void setShadowPadding(float padding) {
        setShadowSizes(shadowSize, padding);
    }

    /**
     * With padding 4 and radius 8 this gives 6 + 0.293 × 8 ≈ 8.34 when addPadding is set, and 6
     * when it is not. The extra term is the gap between a rounded corner's curve at 45 degrees and
     * the corner of its bounding box.
     */
    public static float calculateVerticalPadding(float shadowPadding, float shadowRadius, boolean addPadding) {
        if (addPadding) {
            return (float) (shadowPadding * 1.5f + (1 - COS_45) * shadowRadius);
        } else {
            return shadowPadding * 1.5f;
        }
    }

    /**
     * Like the vertical padding but without the 1.5 factor. Padding 4 and radius 8 give about
     * 6.34.
     */
    public static float calculateHorizontalPadding(float shadowPadding, float shadowRadius, boolean addPadding) {
        if (addPadding) {
            return (float) (shadowPadding + (1 - COS_45) * shadowRadius);
        } else {
            return shadowPadding;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are derived here because onBoundsChange only sets the flag. The shadow is drawn
        // first, so the wrapped drawable covers its inner part.
        if(dirty){
            updateBounds(getBounds());
            dirty = false;
        }
        drawShadow(canvas);
        super.draw(canvas);
    }

    private void drawShadow(Canvas canvas) {
        // In corner-local space, each edge strip runs from cornerRadius + cornerOffset above the
        // corner centre down to cornerRadius above it.
        final float edgeShadowTop = -cornerRadius - cornerOffset;
        // Straight edges exist only when a side is longer than two radii. A 16 pixel wide
        // rectangle with radius 8 has corners only.
        final boolean drawHorizontalEdges = bounds.width() - 2 * cornerRadius > 0;
        final boolean drawVerticalEdges = bounds.height() - 2 * cornerRadius > 0;
        // LT
        int saved = canvas.save();
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());

        // Factor1 is always 0, factor2 is half the shadow size and factor3 is three quarters of
        // it.
        float shadowPaddingFactor1 = shadowSize - (shadowSize * 1f);
        float shadowPaddingFactor2 = shadowSize - (shadowSize * 0.5f);
        float shadowPaddingFactor3 = shadowSize - (shadowSize * 0.25f);

        // Each scale factor shrinks the ring toward the corner centre. With radius 8 and size 4,
        // scaleFactor1 = 8/10 = 0.8, scaleFactor2 = 8/11 ≈ 0.73 and scaleFactor3 = 8/8 = 1, so the
        // top corners are squeezed more in the vertical direction than the bottom ones.
        float scaleFactor1 = (cornerRadius / (shadowPaddingFactor2 + cornerRadius));
        float scaleFactor2 = (cornerRadius / (shadowPaddingFactor3 + cornerRadius));
        float scaleFactor3 = (cornerRadius / (shadowPaddingFactor1 + cornerRadius));

        int saved2 = canvas.save();

        // The unrotated path already faces up and left, so the top-left corner only needs moving
        // to the corner centre and scaling.
        canvas.translate(bounds.left + cornerRadius,bounds.top + cornerRadius);
        canvas.scale(scaleFactor1, scaleFactor2 );
        canvas.drawPath(path, cornerPaint);

        if (drawHorizontalEdges) {
            // Dividing out the scale along the strip's length lets the strip span the full
            // straight side. Its thickness keeps the corner's scale, so strip and corner meet.
            canvas.scale(1f/scaleFactor1, 1f );
            canvas.drawRect(0, edgeShadowTop,
                    bounds.width() - 2 * cornerRadius,
                    -cornerRadius, edgePaint);
        }

        canvas.restoreToCount(saved2);
        // RB
        int saved3 = canvas.save();
        // A 180 degree turn makes the up-left quarter ring face down and right. This bottom strip
        // reaches cornerOffset further toward the content than the top strip.
        canvas.translate(bounds.right - cornerRadius,
                bounds.bottom - cornerRadius);
        canvas.scale(scaleFactor1, scaleFactor3);
        canvas.rotate(180f);
        canvas.drawPath(path, cornerPaint);
        if (drawHorizontalEdges) {
            canvas.scale(1f/scaleFactor1, 1f);
            canvas.drawRect(0, edgeShadowTop,
                    bounds.width() - 2 * cornerRadius,
                    -cornerRadius + cornerOffset, edgePaint);
        }
        canvas.restoreToCount(saved3);
        // LB
        int saved4 = canvas.save();
        canvas.translate(bounds.left + cornerRadius,
                bounds.bottom - cornerRadius);
        canvas.scale(scaleFactor1, scaleFactor3);
        // A 270 degree turn makes the ring face down and left. Because scaleFactor3 is 1, the
        // following division leaves the left strip's length unchanged.
        canvas.rotate(270f);
        canvas.drawPath(path, cornerPaint);
        if (drawVerticalEdges) {
            canvas.scale(1f/scaleFactor3, 1f);
            canvas.drawRect(0, edgeShadowTop,
                    bounds.height() - 2 * cornerRadius,
                    -cornerRadius, edgePaint);
        }
        canvas.restoreToCount(saved4);
        // RT
        int saved5 = canvas.save();
        canvas.translate(bounds.right - cornerRadius,
                bounds.top + cornerRadius);
        canvas.scale(scaleFactor1, scaleFactor2 );
        // A 90 degree turn makes the ring face up and right. The division by scaleFactor2 then
        // undoes the squeeze along the right side.
        canvas.rotate(90f);
        canvas.drawPath(path, cornerPaint);
        if (drawVerticalEdges) {
            canvas.scale(1f/scaleFactor2, 1f);
            canvas.drawRect(0, edgeShadowTop,
                    bounds.height() - 2 * cornerRadius,
                    -cornerRadius, edgePaint);
        }
        canvas.restoreToCount(saved5);

        // Restoring to the first save undoes the rotation, so super.draw paints the wrapped
        // drawable unrotated.
        canvas.restoreToCount(saved);

    }

    private void updateBounds(Rect drawableBounds) {
        // Bounds 0,0,100,100 with padding 4 give content bounds 4,6,96,94, because the vertical
        // inset is 1.5 times the horizontal one.
        float verticalPadding = shadowPadding * 1.5f;
        bounds.set(drawableBounds.left + shadowPadding,
                drawableBounds.top + verticalPadding,
                drawableBounds.right - shadowPadding,
                drawableBounds.bottom - verticalPadding);

        // The int casts truncate, so 6.5 becomes 6.
        getWrappedDrawable().setBounds((int) bounds.left,
                (int) bounds.top,
                (int) bounds.right,
                (int) bounds.bottom);
        buildShadow();
    }

    /**
     * Builds a quarter ring around the origin, from cornerRadius out to cornerRadius +
     * cornerOffset. The negative inset grows outerBounds, e.g. radius 8 and offset 6 give a ring
     * from 8 to 14. drawShadow rotates this path into each corner.
     */
    private void buildShadow() {

        final float negativeRadius = -cornerRadius;
        float negativeOffset = -cornerOffset;

        final RectF innerBounds = new RectF(negativeRadius, negativeRadius, cornerRadius, cornerRadius);
        final RectF outerBounds = new RectF(innerBounds);
        outerBounds.inset(negativeOffset, negativeOffset);

        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(negativeRadius, 0);
        path.rLineTo( negativeOffset, 0);
        path.arcTo(outerBounds, 180 ,90, false);
        path.arcTo(innerBounds, 270, -90, false);
        path.close();

        // startRatio marks where the ring begins along the gradient radius, for example 8/14 ≈
        // 0.57. Colour 0, which is fully transparent, fills the hole inside it. The start, mid and
        // end colours then fade across the ring, with the mid colour at about 0.79.
        float startRatio = cornerRadius / (-outerBounds.top);

        // When the outer radius is 0 this step is skipped, and the corner paint keeps any shader
        // it already had.
        if ( -outerBounds.top  > 0 ) {
            cornerPaint.setShader(new RadialGradient( 0, 0 ,
                    -outerBounds.top, new int[]{0, startColor, midColor, endColor},
                    new float[]{0f, startRatio, startRatio + (1f - startRatio) / 2f, 1f},
                    Shader.TileMode.CLAMP));
        }

        // This gradient runs from the inner radius outward along -y, matching the radial fade, so
        // the strips and corners blend.
        edgePaint.setShader(new LinearGradient(0, innerBounds.top,
                0, outerBounds.top,
                new int[]{startColor, midColor, endColor},
                new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
        edgePaint.setAntiAlias(false);
    }

    @Override
    public boolean getPadding(Rect padding) {

        final int shadowV = (int) Math.ceil(calculateVerticalPadding(shadowPadding, cornerRadius, addPaddingEnabled));
        final int shadowH = (int) Math.ceil(calculateHorizontalPadding(shadowPadding, cornerRadius, addPaddingEnabled));

        // The same padding goes on opposite sides. Math.ceil rounds fractional padding up, for
        // example 8.34 becomes 9, so content never overlaps the shadow.
        padding.set(shadowH, shadowV, shadowH, shadowV);

        return true;

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Only sets the flag; the recalculation happens on the next draw.
        dirty = true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha reaches the wrapped drawable and both shadow paints, so they fade together.
        super.setAlpha(alpha);
        cornerPaint.setAlpha(alpha);
        edgePaint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the shadow's edges are partly transparent whatever the wrapped
        // drawable is.
        return PixelFormat.TRANSLUCENT;
    }

}
