/*
 * A rotary control made of two image views of the same size, stacked in a RelativeLayout: a fixed
 * back and a rotor that turns. Down swaps in the active rotor image, each move turns the finger
 * position into an angle and then a share through setRotorPercentage, and up restores the resting
 * image and reports the share. The percentage field links the setter and the touch handler, so up
 * reports the value the rotor last showed.
 */
package by.cyvalix.speaker.booster;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A rotor image over a back image. Dragging turns the rotor after the finger within a 300° travel,
 * centred on the top, and reports its share of that travel, 0 to 100.
 */
public class KnobControl extends RelativeLayout {

    /**
     * Degrees of rotation between share 0 and share 100, half of it on each side of the top.
     */
    private static final float travel = 300;
    private ImageView rotorView;
    private int rotorActive;
    private int rotor;
    private int percentage = 0;
    private Listener listener;

    public KnobControl(Context context, int back, int rotorActive, int rotor, int width, int height) {
        super(context);
        this.rotorActive = rotorActive;
        this.rotor = rotor;

        ImageView backView = new ImageView(context);
        backView.setImageResource(back);
        addView(backView, width, height);

        rotorView = new ImageView(context);
        rotorView.setImageResource(rotor);
        addView(rotorView, width, height);
    }

    /**
     * Turns the rotor without calling the listener.
     */
    public void setRotorPercentage(int p) {
        percentage = p;
        // Share 0 gives -150°, 50 gives 0° (upright) and 100 gives 150°; the share is not clamped
        // here.
        rotorView.setRotation(p * travel / 100 - travel / 2);
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                rotorView.setImageResource(rotorActive);
                listener.onActiveChanged(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Degrees clockwise from the top, -180..180, held within the travel.
                float angle = (float) Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
                // A finger near the bottom, past ±150°, pins the share at 0 or 100 instead of
                // jumping across the gap.
                angle = Math.max(-travel / 2, Math.min(travel / 2, angle));
                // Example: a finger straight right of centre gives 90°, so (90 + 150) × 100 / 300
                // = 80.
                setRotorPercentage(Math.round((angle + travel / 2) * 100 / travel));
                listener.onValueChanged(percentage);
                break;
            case MotionEvent.ACTION_UP:
                rotorView.setImageResource(rotor);
                listener.onActiveChanged(false);
                listener.onValueSelected(percentage);
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    public interface Listener {
        void onActiveChanged(boolean active);

        void onValueSelected(int progress);

        void onValueChanged(int progress);
    }
}
