package by.cyvalix.speaker.booster;

import android.content.Context;

/**
 * Turns lengths meant for a 720 pixel wide reference screen into pixels for this display.
 */
public class DisplayScaler {
    private static final float referenceWidth = 720f;
    private static final DisplayScaler instance = new DisplayScaler();
    private int displayWidth = (int) referenceWidth;

    public static DisplayScaler getInstance() {
        return instance;
    }

    public void init(Context context) {
        displayWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public int scale(int length) {
        return (int) (length * displayWidth / referenceWidth);
    }
}
