/*
 * Counts calls in the "SpeakerBooster" preferences and, from the fifth on, shows a rating dialog.
 * shouldShowRateDialog increments a stored launch count on each call. Once the count reaches five
 * it opens showRateDialog with its own preferences editor, so both buttons write their choice
 * through that editor. The rate button opens the store page and stores a flag that stops all later
 * counting and prompts. The later button resets the count to zero.
 */
package by.cyvalix.speaker.booster;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater {
    /**
     * Last count read and stored by shouldShowRateDialog; static, so every caller in the process
     * shares it.
     */
    private static long launchCount = 0;

    public static Boolean shouldShowRateDialog(Context context) {

        Boolean verdict;

        SharedPreferences prefs = context.getSharedPreferences("SpeakerBooster", Context.MODE_PRIVATE);

        // Once the rate button has set this flag, nothing is counted or shown and the result is
        // true.
        if (prefs.getBoolean("dontshowagain", false)) {
            verdict = true;
        } else {
            SharedPreferences.Editor editor = prefs.edit();

            launchCount = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launchCount);

            editor.commit();

            // Calls 1 to 4 return true. The fifth and each later call shows the dialog and returns
            // false, until a button resets the count or sets the flag.
            if (launchCount >= 5) {
                showRateDialog(context, editor);
                // show returns without waiting for a button, so this time is written right after
                // the dialog opens.
                editor.putLong("date_firstlaunch", System.currentTimeMillis());
                editor.commit();
                verdict = false;
            } else {
                verdict = true;
            }
        }

        return verdict;
    }

    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog);

        Button rate_it = dialog.findViewById(R.id.i_love_it);

        rate_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    context.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "market://details?id=by.cyvalix.speaker.booster"
                                    )
                            ));
                } catch (ActivityNotFoundException e) {
                    // No store app on the device; the prompt still stops for good.
                }
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        Button maybe_later = dialog.findViewById(R.id.maybe_later);

        maybe_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back to zero, so the prompt comes again on the fifth call after this one.
                editor.putLong("launch_count", 0);
                editor.commit();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
