/*
 * Forwards each overridden Canvas call, unchanged, to one wrapped canvas held in a public field.
 * Code that draws on this object therefore draws on the wrapped canvas, using whatever matrix and
 * clip that canvas already carries. The field must be assigned before the first call. State
 * queries, save and restore, matrix and clip changes, and drawing all act on the wrapped canvas's
 * own state; none of the overridden methods reads this object's inherited Canvas state. Pointing
 * the field at another canvas redirects all later calls to it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Canvas handed to RotateView's children: every call is passed on to {@link #canvas}, the real
 * canvas that RotateView has already rotated, so the children are drawn rotated. It reports no
 * hardware acceleration, so the children draw through these calls rather than as render nodes.
 */
public class RotatingCanvas extends Canvas {
    /**
     * Receives every forwarded call, so any overridden method throws NullPointerException while it
     * is null. Reassigning it redirects later calls, and save counts taken before the switch then
     * refer to the old canvas.
     */
    public Canvas canvas;

    /**
     * Opacity, size and density come from the wrapped canvas. A child that asks for the width or
     * height gets the wrapped canvas's pixel size, which its matrix does not affect.
     */
    @Override public boolean isOpaque() { return canvas.isOpaque(); }
    @Override public int getWidth() { return canvas.getWidth(); }
    @Override public int getHeight() { return canvas.getHeight(); }
    @Override public int getDensity() { return canvas.getDensity(); }
    /**
     * Sets the density on the wrapped canvas itself, so the change holds for every later user of
     * that canvas, not only for calls made through this wrapper.
     */
    @Override public void setDensity(int density) { canvas.setDensity(density); }
    @Override public int getMaximumBitmapWidth() { return canvas.getMaximumBitmapWidth(); }
    @Override public int getMaximumBitmapHeight() { return canvas.getMaximumBitmapHeight(); }

    /**
     * Save and layer calls push onto the wrapped canvas's stack and return its counts. Passing a
     * value returned here to restoreToCount unwinds the wrapped canvas to its state before that
     * save.
     */
    @Override public int save() { return canvas.save(); }
    @Override public int save(int saveFlags) { return canvas.save(saveFlags); }
    @Override public int saveLayer(RectF bounds, Paint paint, int saveFlags) { return canvas.saveLayer(bounds, paint, saveFlags); }
    @Override public int saveLayer(RectF bounds, Paint paint) { return canvas.saveLayer(bounds, paint); }
    @Override public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) { return canvas.saveLayer(left, top, right, bottom, paint, saveFlags); }
    @Override public int saveLayer(float left, float top, float right, float bottom, Paint paint) { return canvas.saveLayer(left, top, right, bottom, paint); }
    @Override public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) { return canvas.saveLayerAlpha(bounds, alpha, saveFlags); }
    @Override public int saveLayerAlpha(RectF bounds, int alpha) { return canvas.saveLayerAlpha(bounds, alpha); }
    @Override public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags) { return canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags); }
    @Override public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) { return canvas.saveLayerAlpha(left, top, right, bottom, alpha); }
    /**
     * Pops the wrapped canvas's stack, so saves and restores made through this wrapper must
     * balance; an extra restore would pop a state saved before the wrapper was used.
     */
    @Override public void restore() { canvas.restore(); }
    @Override public int getSaveCount() { return canvas.getSaveCount(); }
    @Override public void restoreToCount(int saveCount) { canvas.restoreToCount(saveCount); }

    /**
     * Transforms multiply onto the wrapped canvas's current matrix. A translate(10, 0) therefore
     * moves along the already rotated x axis, not the screen's x axis.
     */
    @Override public void translate(float dx, float dy) { canvas.translate(dx, dy); }
    @Override public void scale(float sx, float sy) { canvas.scale(sx, sy); }
    @Override public void rotate(float degrees) { canvas.rotate(degrees); }
    @Override public void skew(float sx, float sy) { canvas.skew(sx, sy); }
    @Override public void concat(Matrix matrix) { canvas.concat(matrix); }
    /**
     * Replaces the wrapped canvas's whole matrix, including any rotation already on it, whereas
     * concat multiplies onto that matrix.
     */
    @Override public void setMatrix(Matrix matrix) { canvas.setMatrix(matrix); }
    /**
     * Fills ctm with the wrapped canvas's full current matrix, rotation included, not just the
     * transforms added through this wrapper.
     */
    @Override public void getMatrix(Matrix ctm) { canvas.getMatrix(ctm); }

    /**
     * Clips narrow the wrapped canvas's clip in its current transformed coordinates. They last
     * until the matching restore on that canvas.
     */
    @Override public boolean clipRect(RectF rect, Region.Op op) { return canvas.clipRect(rect, op); }
    @Override public boolean clipRect(Rect rect, Region.Op op) { return canvas.clipRect(rect, op); }
    @Override public boolean clipRect(RectF rect) { return canvas.clipRect(rect); }
    @Override public boolean clipRect(Rect rect) { return canvas.clipRect(rect); }
    @Override public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) { return canvas.clipRect(left, top, right, bottom, op); }
    @Override public boolean clipRect(float left, float top, float right, float bottom) { return canvas.clipRect(left, top, right, bottom); }
    @Override public boolean clipRect(int left, int top, int right, int bottom) { return canvas.clipRect(left, top, right, bottom); }
    @Override public boolean clipOutRect(RectF rect) { return canvas.clipOutRect(rect); }
    @Override public boolean clipOutRect(Rect rect) { return canvas.clipOutRect(rect); }
    @Override public boolean clipOutRect(float left, float top, float right, float bottom) { return canvas.clipOutRect(left, top, right, bottom); }
    @Override public boolean clipOutRect(int left, int top, int right, int bottom) { return canvas.clipOutRect(left, top, right, bottom); }
    @Override public boolean clipPath(Path path, Region.Op op) { return canvas.clipPath(path, op); }
    @Override public boolean clipPath(Path path) { return canvas.clipPath(path); }
    @Override public boolean clipOutPath(Path path) { return canvas.clipOutPath(path); }
    @Override public boolean clipRegion(Region region, Region.Op op) { return canvas.clipRegion(region, op); }
    @Override public boolean clipRegion(Region region) { return canvas.clipRegion(region); }
    /**
     * Reports the bounds in the wrapped canvas's current local coordinates, that is, with its
     * matrix undone, so a rotated clip comes back as the local box around it.
     */
    @Override public boolean getClipBounds(Rect bounds) { return canvas.getClipBounds(bounds); }
    @Override public DrawFilter getDrawFilter() { return canvas.getDrawFilter(); }
    /**
     * The filter is stored on the wrapped canvas, so it applies to all later drawing on that
     * canvas until it is replaced.
     */
    @Override public void setDrawFilter(DrawFilter filter) { canvas.setDrawFilter(filter); }
    /**
     * Tests the shape against the wrapped canvas's clip and matrix, so a shape that lies outside
     * the rotated visible area reports true and can be skipped.
     */
    @Override public boolean quickReject(RectF rect, EdgeType type) { return canvas.quickReject(rect, type); }
    @Override public boolean quickReject(RectF rect) { return canvas.quickReject(rect); }
    @Override public boolean quickReject(Path path, EdgeType type) { return canvas.quickReject(path, type); }
    @Override public boolean quickReject(Path path) { return canvas.quickReject(path); }
    @Override public boolean quickReject(float left, float top, float right, float bottom, EdgeType type) { return canvas.quickReject(left, top, right, bottom, type); }
    @Override public boolean quickReject(float left, float top, float right, float bottom) { return canvas.quickReject(left, top, right, bottom); }

    /**
     * Drawing calls pass their coordinates through untouched. The wrapped canvas's matrix maps
     * them, so children draw in their own coordinates and come out with the wrapped canvas's
     * rotation.
     */
    @Override public void drawPicture(Picture picture) { canvas.drawPicture(picture); }
    @Override public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) { canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint); }
    @Override public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) { canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint); }
    @Override public void drawARGB(int a, int r, int g, int b) { canvas.drawARGB(a, r, g, b); }
    @Override public void drawRGB(int r, int g, int b) { canvas.drawRGB(r, g, b); }
    @Override public void drawColor(int color) { canvas.drawColor(color); }
    @Override public void drawColor(int color, android.graphics.PorterDuff.Mode mode) { canvas.drawColor(color, mode); }
    @Override public void drawPaint(Paint paint) { canvas.drawPaint(paint); }
    @Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) { canvas.drawBitmap(bitmap, left, top, paint); }
    @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) { canvas.drawBitmap(bitmap, src, dst, paint); }
    @Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) { canvas.drawBitmap(bitmap, src, dst, paint); }
    /**
     * Both color-array overloads, with float and with int positions, go to the matching overload
     * of the wrapped canvas, so its offset and stride checks apply.
     */
    @Override public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, Paint paint) { canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint); }
    @Override public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) { canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint); }
    @Override public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) { canvas.drawBitmap(bitmap, matrix, paint); }
    @Override public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint) { canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint); }
    /**
     * Vertex, mesh and index arrays with their offsets and counts are forwarded as they are; the
     * wrapped canvas does all bounds checking.
     */
    @Override public void drawVertices(VertexMode mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, Paint paint) { canvas.drawVertices(mode, vertexCount, verts, vertOffset, texs, texOffset, colors, colorOffset, indices, indexOffset, indexCount, paint); }
    @Override public void drawPatch(NinePatch patch, Rect dst, Paint paint) { canvas.drawPatch(patch, dst, paint); }
    @Override public void drawPatch(NinePatch patch, RectF dst, Paint paint) { canvas.drawPatch(patch, dst, paint); }
    @Override public void drawCircle(float cx, float cy, float radius, Paint paint) { canvas.drawCircle(cx, cy, radius, paint); }
    @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) { canvas.drawLine(startX, startY, stopX, stopY, paint); }
    @Override public void drawLines(float[] pts, int offset, int count, Paint paint) { canvas.drawLines(pts, offset, count, paint); }
    @Override public void drawLines(float[] pts, Paint paint) { canvas.drawLines(pts, paint); }
    @Override public void drawOval(RectF oval, Paint paint) { canvas.drawOval(oval, paint); }
    @Override public void drawOval(float left, float top, float right, float bottom, Paint paint) { canvas.drawOval(left, top, right, bottom, paint); }
    @Override public void drawPath(Path path, Paint paint) { canvas.drawPath(path, paint); }
    @Override public void drawPoint(float x, float y, Paint paint) { canvas.drawPoint(x, y, paint); }
    @Override public void drawPoints(float[] pts, int offset, int count, Paint paint) { canvas.drawPoints(pts, offset, count, paint); }
    @Override public void drawPoints(float[] pts, Paint paint) { canvas.drawPoints(pts, paint); }
    @Override public void drawRect(RectF rect, Paint paint) { canvas.drawRect(rect, paint); }
    @Override public void drawRect(Rect r, Paint paint) { canvas.drawRect(r, paint); }
    @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) { canvas.drawRect(left, top, right, bottom, paint); }
    @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) { canvas.drawRoundRect(rect, rx, ry, paint); }
    @Override public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) { canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint); }
    @Override public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) { canvas.drawPosText(text, index, count, pos, paint); }
    @Override public void drawPosText(String text, float[] pos, Paint paint) { canvas.drawPosText(text, pos, paint); }
    @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) { canvas.drawText(text, index, count, x, y, paint); }
    @Override public void drawText(String text, float x, float y, Paint paint) { canvas.drawText(text, x, y, paint); }
    @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) { canvas.drawText(text, start, end, x, y, paint); }
    @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { canvas.drawText(text, start, end, x, y, paint); }
    @Override public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint) { canvas.drawTextOnPath(text, index, count, path, hOffset, vOffset, paint); }
    @Override public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) { canvas.drawTextOnPath(text, path, hOffset, vOffset, paint); }
    /**
     * Text runs keep their context range and direction flag, so glyph shaping at the run's edges
     * is the same as when drawing directly on the wrapped canvas.
     */
    @Override public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) { canvas.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint); }
    @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) { canvas.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint); }
}
