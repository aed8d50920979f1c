package by.cyvalix.speaker.booster;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Keeps the activity and its window's decor view together.
 */
public class DecorViewHelper {
    private Activity activity;
    private ViewGroup decorView;

    public DecorViewHelper(Activity activity, ViewGroup decorView) {
        this.activity = activity;
        this.decorView = decorView;
    }
}
