/*
 * Robolectric tests that drive MainActivity through real touches and clicks, then check the
 * outcome in shared preferences, AudioManager stream volumes, shadow dialogs, toasts,
 * notifications and the vibrator. Helpers synthesise touches at an angle around a view's centre,
 * so each test states a knob gesture in screen degrees rather than coordinates. State is seeded by
 * committing preferences or setting private fields before launch, since the activity reads them
 * while it starts. Tests that need the background hardware check make AsyncTask run inline and
 * then idle the main looper, so the dialog and its results appear in a fixed order.
 */
package by.cyvalix.speaker.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import by.cyvalix.speaker.booster.ui.TypefacedTextView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /**
     * Screen angles run clockwise from the right: x uses cos and y uses sin with y growing
     * downward, a third of the view's size from its centre. For KnobControl, whose angles start at
     * the top, screen -90° is its 0° and screen 0° is its 90°.
     */
    private static void touch(View view, int action, double degrees) {
        double r = Math.toRadians(degrees);
        float x = (float) (view.getWidth() / 2.0 + view.getWidth() / 3.0 * Math.cos(r));
        float y = (float) (view.getHeight() / 2.0 + view.getHeight() / 3.0 * Math.sin(r));
        // Down time and meta state are 0; the event is recycled after dispatch because obtain
        // takes it from a pool.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag on the booster knob from the given angle (clockwise on screen), one degree a move. */
    private static void drag(MainActivity activity, double from, int moves, int direction) {
        View knob = activity.findViewById(R.id.rkv);
        touch(knob, MotionEvent.ACTION_DOWN, from);
        // Moves go from+1 to from+moves one degree at a time, and the up lands on the last move's
        // angle, so drag(a, 10, 1, 1) is down at 10°, then move and up at 11°.
        for (int i = 1; i <= moves; i++) {
            touch(knob, MotionEvent.ACTION_MOVE, from + i * direction);
        }
        touch(knob, MotionEvent.ACTION_UP, from + moves * direction);
    }

    private static int imageOf(MainActivity activity) {
        // Reads which mipmap resource the knob's drawable was created from, to tell the resting
        // image from the active one.
        return shadowOf(((ImageView) activity.findViewById(R.id.rkv)).getDrawable()).getCreatedFromResId();
    }

    private static boolean equalizerAtTop(MainActivity activity) {
        // The private field is read by name, so renaming it in the activity breaks this helper.
        Equalizer equalizer = ReflectionHelpers.getField(activity, "equalizer");
        // Any band below the top of the level range fails; with no bands the loop is skipped and
        // only the enabled flag decides.
        for (short b = 0; b < equalizer.getNumberOfBands(); b++) {
            if (equalizer.getBandLevel(b) != equalizer.getBandLevelRange()[1]) {
                return false;
            }
        }
        return equalizer.getEnabled();
    }

    private static long vibrated() {
        // Length in milliseconds of the last vibration the shadow vibrator recorded, 0 when
        // nothing vibrated.
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void startRestoresSavedKnobAndBoost() {
        // commit() writes synchronously, so the values are in place before the activity reads them
        // at launch.
        prefs("VolumeBooster").edit().putInt("volume", 20).putBoolean("boosted", true).commit();
        MainActivity activity = launch();

        assertEquals(20, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertTrue(((RelativeLayout) activity.findViewById(R.id.knobFrame)).getChildAt(0) instanceof KnobControl);
        for (int id : new int[] {R.id.alarm, R.id.music, R.id.ringtone, R.id.system, R.id.notification}) {
            assertTrue(((TypefacedTextView) activity.findViewById(id)).isChecked());
        }
        assertEquals(R.mipmap.knob_body_active, imageOf(activity));
        assertTrue(equalizerAtTop(activity));
    }

    @Test
    public void streamToggleDecidesWhetherKnobMovesChangeTheStream() {
        MainActivity activity = launch();
        TypefacedTextView music = activity.findViewById(R.id.music);
        int checkedColor = music.getCurrentTextColor();

        // Unchecking also changes the text colour, through the checked-state colours.
        music.performClick();
        assertFalse(music.isChecked());
        assertNotEquals(checkedColor, music.getCurrentTextColor());

        // With music off, the one-degree drag moves the alarm stream but leaves music at 0.
        drag(activity, 10, 1, 1);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        music.performClick();
        assertTrue(music.isChecked());
        drag(activity, 10, 1, 1);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void boosterKnobStepsWithinBoundsAndVibratesAtBottom() {
        MainActivity activity = launch();

        // One degree up from 10° stores 46 and raises music and ring to the asserted levels.
        drag(activity, 10, 1, 1);
        assertEquals(46, prefs("VolumeBooster").getInt("volume", 0));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));

        // 52° down to 24°: progress 39, a step of 3.
        drag(activity, 300, 4, -1);
        assertEquals(39, prefs("VolumeBooster").getInt("volume", 0));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        // No vibration while the knob stays above its bottom.
        assertEquals(0, vibrated());

        // Down to -144°, progress -2, and no further.
        drag(activity, 300, 40, -1);
        assertEquals(-2, prefs("VolumeBooster").getInt("volume", 0));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(20, vibrated());
    }

    @Test
    public void newDragStepsInItsOwnDirection() {
        MainActivity activity = launch();
        drag(activity, 10, 3, 1);
        assertEquals(50, prefs("VolumeBooster").getInt("volume", 0));

        // Starting at 200° and turning one degree back lowers the value by 2, so the step follows
        // this drag's direction and not the earlier upward one.
        drag(activity, 200, 1, -1);
        assertEquals(48, prefs("VolumeBooster").getInt("volume", 0));
    }

    @Test
    public void boostRunsTheHardwareCheckOnceThenBoostsAtOnce() {
        // AsyncTask background work runs on the calling thread, while its completion still waits
        // for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sets the static checkAllowed flag so the hardware check may run.
        ReflectionHelpers.setStaticField(MainActivity.class, "checkAllowed", true);
        MainActivity activity = launch();

        // Fifteen one-degree moves reach 71, which opens the progress dialog of the check.
        drag(activity, 10, 15, 1);
        assertEquals(71, prefs("VolumeBooster").getInt("volume", 0));
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check instanceof ProgressDialog);
        // Idling runs the check's completion: the dialog closes, boosted and mediaVolume are
        // saved, and launch_count reaches 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(check.isShowing());
        assertTrue(prefs("VolumeBooster").getBoolean("boosted", false));
        assertEquals(15, prefs("VolumeBooster").getInt("mediaVolume", 0));
        assertEquals(1, prefs("SpeakerBooster").getLong("launch_count", 0));
        assertTrue(equalizerAtTop(activity));
        assertEquals(R.mipmap.knob_body_active, imageOf(activity));

        // Twenty-one moves down from 300° leave the boost and bring back the resting image.
        drag(activity, 300, 21, -1);
        assertFalse(prefs("VolumeBooster").getBoolean("boosted", true));
        assertEquals(R.mipmap.knob_body, imageOf(activity));

        // A second boost skips the check: the toast shows at once and no new dialog appears.
        drag(activity, 10, 21, 1);
        assertTrue(prefs("VolumeBooster").getBoolean("boosted", false));
        assertEquals(context.getString(R.string.boost_message), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.knob_body_active, imageOf(activity));
        assertTrue(ShadowDialog.getLatestDialog() == check);

        // Both RotaryKnobView constructors give a view whose setActive(true) shows the active
        // image.
        for (RotaryKnobView plain : new RotaryKnobView[] {new RotaryKnobView(context), new RotaryKnobView(context, null, 0)}) {
            plain.setActive(true);
            assertEquals(R.mipmap.knob_body_active, shadowOf(plain.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void hardwareCheckEndingAfterRotationOpensNothingOnTheOldWindow() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(MainActivity.class, "checkAllowed", true);
        prefs("SpeakerBooster").edit().putLong("launch_count", 3).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        drag(controller.get(), 10, 15, 1);
        Dialog check = ShadowDialog.getLatestDialog();

        // Recreating before idling makes the check finish after the first window is gone; no
        // dialog is opened then, yet boosted is still saved.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == check);
        assertTrue(prefs("VolumeBooster").getBoolean("boosted", false));
    }

    @Test
    public void volumeKnobSetsEnabledStreamsWhenLetGo() {
        prefs("VolumeBooster").edit().putBoolean("boosted", true).commit();
        MainActivity activity = launch();
        View knob = ((RelativeLayout) activity.findViewById(R.id.knobFrame)).getChildAt(0);

        // 0° on screen is 90° clockwise from the knob's top: a share of 80.
        touch(knob, MotionEvent.ACTION_DOWN, -90);
        touch(knob, MotionEvent.ACTION_MOVE, 0);
        // Two seconds of idling show that a move alone changes only the progress bar, not the
        // streams.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Letting go at share 80 writes the enabled streams, stores 80, clears boosted and
        // vibrates for 20 ms.
        touch(knob, MotionEvent.ACTION_UP, 0);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(80, prefs("VolumeBooster").getInt("volume", 0));
        assertFalse(prefs("VolumeBooster").getBoolean("boosted", true));
        assertEquals(20, vibrated());
    }

    @Test
    public void notificationShowsOnlyWhileEveryStreamIsAtItsTop() {
        MainActivity activity = launch();
        View knob = ((RelativeLayout) activity.findViewById(R.id.knobFrame)).getChildAt(0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Screen 60° maps to 150° on the knob, its top end, giving share 100, which puts every
        // stream at its top and posts the notification.
        touch(knob, MotionEvent.ACTION_DOWN, 60);
        touch(knob, MotionEvent.ACTION_MOVE, 60);
        touch(knob, MotionEvent.ACTION_UP, 60);
        Notification notification = shadowOf(manager).getNotification(710927);
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(context.getString(R.string.enabled), shadowOf(notification).getContentText());
        // The notification's content intent reopens MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Going back to share 80 cancels it, leaving no notifications.
        touch(knob, MotionEvent.ACTION_DOWN, 0);
        touch(knob, MotionEvent.ACTION_MOVE, 0);
        touch(knob, MotionEvent.ACTION_UP, 0);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void launchesCountOnlyAfterTheFirstPause() {
        // setup() runs create, start and resume; the count stays 0 until the first pause.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, prefs("SpeakerBooster").getLong("launch_count", 0));
        first.pause();
        launch();
        assertEquals(1, prefs("SpeakerBooster").getLong("launch_count", 0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateDialogFromTheFifthLaunch() {
        // FIRSTLOAD and a count of 4 make the next launch show the rate dialog.
        prefs("VolumeBooster").edit().putBoolean("FIRSTLOAD", true).commit();
        prefs("SpeakerBooster").edit().putLong("launch_count", 4).commit();
        launch();
        // Maybe later resets the count to 0 rather than stopping the prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.maybe_later).performClick();
        assertEquals(0, prefs("SpeakerBooster").getLong("launch_count", -1));

        prefs("SpeakerBooster").edit().putLong("launch_count", 4).commit();
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.i_love_it).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=by.cyvalix.speaker.booster", store.getDataString());
        assertFalse(dialog.isShowing());

        // After rating, a further launch still counts, but no new dialog is shown.
        launch();
        assertEquals(5, prefs("SpeakerBooster").getLong("launch_count", 0));
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        // With no app for the store link, "rate" still stops the prompt.
        prefs("SpeakerBooster").edit().clear().putLong("launch_count", 4).commit();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so
        // this covers a failing store launch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it).performClick();
        assertTrue(prefs("SpeakerBooster").getBoolean("dontshowagain", false));
    }
}
