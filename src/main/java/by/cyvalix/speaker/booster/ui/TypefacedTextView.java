package by.cyvalix.speaker.booster.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A stream toggle: a text view whose checked state drives its state_checked colours.
 */
public class TypefacedTextView extends CheckedTextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
