/*
 * Image view that turns with a one-finger drag and reports its turn as a progress value. Touch
 * points become angles about the view centre. Each move steps the stored rotation by 7° in the
 * drag direction, within -145° to 150°, and onDraw rotates the canvas by it. dispatchRotation maps
 * the rotation to progress as (rotation + 135) / 4 for the listener, and setProgress applies the
 * inverse without notifying it.
 */
package by.cyvalix.speaker.booster;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RotaryKnobView extends ImageView {

    private int width;
    private int height;
    /**
     * Current turn in degrees; positive turns clockwise on screen.
     */
    private float rotation = 0;
    /**
     * Angle of the previous touch event, compared with the next one to get the drag direction.
     */
    private float lastAngle = 0;
    private ImageView imageView;
    GestureDetector gestureDetector;
    private PotentiometerListener listener;
    private Context context;

    public RotaryKnobView(Context context) {
        super(context);
        imageView = this;
    }

    /**
     * The other constructors leave context and gestureDetector unset. onSizeChanged
     * still installs touch handling for all of them.
     */
    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(context, new TapConsumer());
        imageView = this;
        initTouchListener();
    }

    public RotaryKnobView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = this;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Touch angles are taken about the centre of this size; before the first layout both are
        // 0.
        this.width = w;
        this.height = h;
        initTouchListener();
    }

    /**
     * Returns the angle of (x, y) about the view centre in degrees from 0 to 360, 0 pointing right
     * and growing clockwise on screen; 57.29578 converts radians to degrees. A touch exactly at
     * the centre gives length 0 and a NaN angle, which the move step treats as a backward turn.
     */
    private float angleOf(float x, float y) {

        float x0 = x - width / 2.0f;
        float y0 = y - height / 2.0f;

        float len = (float) Math.sqrt(x0 * x0 + y0 * y0);

        x0 /= len;
        y0 /= len;

        float angle = (float) Math.atan2(y0, x0) * 57.29578f;

        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }

    /**
     * setOnTouchListener replaces the previous listener, so calling this again from onSizeChanged
     * leaves one listener in place.
     */
    public void initTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean allowRotating = true;

                float x = event.getX(0);
                float y = event.getY(0);
                int action = event.getAction();
                // Masks off the pointer index bits, leaving the plain action code.
                int actionCode = action & 0xFF;

                float tempAngle = angleOf(x, y);

                // A down event only records the start angle; nothing turns until a move.
                if (actionCode == MotionEvent.ACTION_DOWN) {
                    lastAngle = tempAngle;
                }
                if (actionCode == MotionEvent.ACTION_MOVE) {
                    invalidate();
                    float eventX = event.getX(0);
                    float eventY = event.getY(0);
                    float angle = angleOf(eventX, eventY);

                    // Only the sign of the angle change counts: each move event steps 7° whatever
                    // the drag distance. The change is taken the short way round, so crossing
                    // 0°/360° keeps its sign.
                    int d = (angle - lastAngle + 540) % 360 - 180 > 0 ? 1 : -1;
                    // Starting from setProgress(45) at 45°, fifteen forward moves reach 150°,
                    // which reports 71.
                    float tRotation = rotation + d * 7;

                    lastAngle = angle;

                    // A step that would leave -145° to 150° is dropped, rotation stays, and the
                    // event is reported unhandled.
                    if (- 145 > tRotation || 150 < tRotation) {
                        allowRotating = false;
                    } else {
                        rotation = tRotation;
                        invalidate();
                        dispatchRotation(rotation);
                    }
                }
                return allowRotating;
            }
        });
    }

    private void dispatchRotation(float f) {

        Log.v("TAG", "TESTA E " + f / 7);

        if (listener != null) {

            // Truncates toward zero: -135° gives 0, 0° gives 33, 147° gives 70 and 150° gives 71,
            // while -145° gives -2.
            int i = (int) ((f + 135 ) / 4);

            Log.v("TAG", "param float " + f);
            Log.v("TAG", "I - to " + i);

            listener.onPotentiometerChanged(i);
        }
    }

    public void setProgress(int p) {
        // Inverse of dispatchRotation. For example, 45 gives 45°, which reads back as 45.
        rotation = p * 4 - 135.0f;
        invalidate();
    }

    public void setActive(boolean a) {
        if (a) {
            // Only the drawable changes; the turn is kept because onDraw applies it.
            imageView.setImageResource(R.mipmap.knob_body_active);
        } else {
            imageView.setImageResource(R.mipmap.knob_body);
        }
    }

    public void setPotentiometerListener(PotentiometerListener l) {
        this.listener = l;
    }

    public interface PotentiometerListener {
        void onPotentiometerChanged(int progress);
    }

    /**
     * Reports single taps as handled.
     */
    private class TapConsumer extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp (MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Turns the canvas about the view centre before the image is drawn, so the bitmap appears
        // rotated.
        canvas.rotate(rotation, width / 2, height / 2);
        super.onDraw(canvas);
    }
}
