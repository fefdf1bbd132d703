package unnamed;

import android.view.MotionEvent;

/**
 * Rotation Detector
 * Class for rotation gesture detection
 */
public class RotationDetector {

    // the listener for rotation gestures
    private RotationListener listener;

    // current angle
    private float angle;

    // the start x-coord of the first finger on screen
    private float startX1;

    // the start y-coord of the first finger on screen
    private float startY1;

    // the start x-coord of the second finger on screen
    private float startX2;

    // the start y-coord of the second finger on screen
    private float startY2;

    // the id of the first finger
    private int pointer1Id;

    // the id of the second finger
    private int pointer2Id;

    /**
     * Interface callbacks for rotation events
     */
    public interface RotationListener {

        /**
         * <b>On Rotation</b>
         * Handle rotation events
         *
         * @param detector is this detector object
         */
        public void onRotation(RotationDetector detector);
    }

    /**
     * Constructor for creating {@code RotationDetector}
     *
     * @param listener the rotation listener to notify on events
     */
    public RotationDetector(RotationListener listener) {
        this.listener = listener;
        // INVALID_POINTER_ID marks a finger that is not down. ACTION_MOVE only computes an angle when
        // both ids are set.
        this.pointer1Id = MotionEvent.INVALID_POINTER_ID;
        this.pointer2Id = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * <b>Angle Between</b>
     * Gives angle between two lines
     *
     * @param fx1 starting x-coord of first line
     * @param fy1 starting y-coord of first line
     * @param fx2 ending x-coord of first line
     * @param fy2 ending y-coord of first line
     * @param sx1 starting x-coord of second line
     * @param sy1 starting y-coord of second line
     * @param sx2 ending x-coord of second line
     * @param sy2 ending y-coord of second line
     *
     * @return the angle between line1 and line2
     */
    private float angleBetween(float fx1, float fy1, float fx2, float fy2,
                               float sx1, float sy1, float sx2, float sy2) {
        // This is the direction from the end point toward the start point of each line. The result
        // is then wrapped into -180..180, for example 270 becomes -90.
        float angle1 = (float) Math.atan2(fy1 - fy2, fx1 - fx2);
        float angle2 = (float) Math.atan2(sy1 - sy2, sx1 - sx2);

        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;

        if (angle < -180.f) angle += 360.0f;

        if (angle > 180.f) angle -= 360.0f;

        return angle;
    }

    /**
     * <b>Get Angle</b>
     * Get current angle
     *
     * @return the current angle
     */
    public float getAngle() {
        return angle;
    }

    /**
     * <b>On Touch Event</b>
     * Handle touch events for map
     *
     * @param event the motion event
     *
     * @return {@code true} to indicate handle
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointer1Id = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Both start positions are captured only when the second finger lands, so the
                // angle is measured relative to that moment.
                pointer2Id = event.getPointerId(event.getActionIndex());
                // findPointerIndex returns -1 if the first finger is no longer tracked, and
                // getX(-1) throws.
                startX1 = event.getX(event.findPointerIndex(pointer1Id));
                startY1 = event.getY(event.findPointerIndex(pointer1Id));
                startX2 = event.getX(event.findPointerIndex(pointer2Id));
                startY2 = event.getY(event.findPointerIndex(pointer2Id));
                break;
            case MotionEvent.ACTION_UP:
                // This clears only the first id, even though the pointer that went up may have
                // been either finger.
                pointer1Id = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the first finger lifts, the finger still down becomes the first one.
                if (event.getPointerId(event.getActionIndex()) == pointer1Id) {
                    pointer1Id = pointer2Id;
                }
                pointer2Id = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_CANCEL:
                pointer1Id = MotionEvent.INVALID_POINTER_ID;
                pointer2Id = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointer1Id != MotionEvent.INVALID_POINTER_ID && pointer2Id != MotionEvent.INVALID_POINTER_ID) {
                    final float x1 = event.getX(event.findPointerIndex(pointer1Id));
                    final float y1 = event.getY(event.findPointerIndex(pointer1Id));
                    final float nx2 = event.getX(event.findPointerIndex(pointer2Id));
                    final float ny2 = event.getY(event.findPointerIndex(pointer2Id));
                    // The second argument pair is passed as the first line, so the sign follows
                    // the order of these arguments.
                    angle = angleBetween(startX2, startY2, startX1, startY1,
                            nx2, ny2, x1, y1);

                    if (listener != null) {
                        listener.onRotation(this);
                    }
                }
                break;
            default:
                break;
        }
        // The event is always consumed, whatever its type.
        return true;
    }
}
