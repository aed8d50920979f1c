/*
 * Main screen that sets five audio stream volumes from two knobs and can push every equalizer band
 * to its top level. onCreate restores the saved knob value and boost flag from the "VolumeBooster"
 * preferences and wires a KnobControl and a RotaryKnobView. Each knob change scales its value to a
 * volume step, applies it to the streams whose toggles are on, and saves it. It then rechecks
 * whether every stream is at its maximum, which posts or clears a notification. Turning the rotary
 * knob to 70 or more boosts, through a timed progress dialog when a static flag allows it and
 * directly otherwise, while 35 or less clears the stored boost.
 */
package by.cyvalix.speaker.booster;

import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import by.cyvalix.speaker.booster.ui.TypefacedTextView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared scaler; onCreate calls init before its scale values size the KnobControl.
     */
    DisplayScaler scaler = DisplayScaler.getInstance();
    Vibrator vibrator = null;
    /**
     * Static, so it outlives this activity: the check task's constructor clears it, and a Runnable
     * posted by the rotary listener sets it again after checkDelayMs.
     */
    private static boolean checkAllowed = true;
    /**
     * Length of streamTypes, streamMaxVolumes and toggleStates, which share one index order:
     * alarm, music, ring, system, notification.
     */
    private final int streamCount = 5;
    private RotaryKnobView knobView;
    private Equalizer equalizer;
    /**
     * Each stream's maximum volume index, filled by readStreamMaxVolumes; applyVolume compares it
     * with 15 to choose the scale factor.
     */
    private int[] streamMaxVolumes = {
            1, 1, 1, 1, 1
    };
    private int[] toggleIds = {
            R.id.alarm, R.id.music, R.id.ringtone, R.id.system, R.id.notification
    };
    /**
     * Which streams a knob change affects, flipped by onClick; all five start on.
     */
    private boolean[] toggleStates = {
            true, true, true, true, true
    };
    /**
     * Mirror of the boosted preference; the rotary listener rereads it from prefs on each change
     * before testing it.
     */
    private Boolean boosted = false;
    /**
     * Smallest stream maximum seen by readStreamMaxVolumes; starts high so the first real maximum
     * replaces it.
     */
    private int minMaxVolume = 1000;
    /**
     * Knob value used when no volume has been saved yet.
     */
    private int defaultVolume = 45;
    private AudioManager audioManager;
    private boolean pendingFlag = false;
    private int[]  streamTypes = {
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_RING,
            AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_NOTIFICATION
    };
    private Handler handler;
    private Runnable resetCheckRunnable;
    private HardwareCheckTask checkTask;
    private int lastProgress = 0;
    private boolean allStreamsMax = false;
    private boolean firstLoad = false;
    /**
     * Start value of the next progress bar animation; both knob listeners set it to the value they
     * animate to.
     */
    private int previousProgress = 1;
    private SharedPreferences prefs;
    private DecorViewHelper decorHelper = null;
    /**
     * Maximum indexes read in onCreate and written to prefs when the hardware check finishes.
     */
    private Integer systemMaxVolume = 0;
    private Integer mediaMaxVolume = 0;
    private Integer notifyMaxVolume = 0;
    /**
     * Two minutes in milliseconds before checkAllowed is set again.
     */
    private long checkDelayMs = 2 * 60 * 1000;

    private TypefacedTextView alarmToggle;
    private TypefacedTextView ringtoneToggle;
    private TypefacedTextView musicToggle;
    private TypefacedTextView systemToggle;
    private TypefacedTextView notificationToggle;

    private ProgressBar progressBar;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm:
                alarmToggle.setChecked(!alarmToggle.isChecked());
                toggleStates[0] = alarmToggle.isChecked();
                break;
            case R.id.music:
                musicToggle.setChecked(!musicToggle.isChecked());
                toggleStates[1] = musicToggle.isChecked();
                break;
            case R.id.ringtone:
                ringtoneToggle.setChecked(!ringtoneToggle.isChecked());
                toggleStates[2] = ringtoneToggle.isChecked();
                break;
            case R.id.system:
                systemToggle.setChecked(!systemToggle.isChecked());
                toggleStates[3] = systemToggle.isChecked();
                break;
            case R.id.notification:
                notificationToggle.setChecked(!notificationToggle.isChecked());
                toggleStates[4] = notificationToggle.isChecked();
                break;
        }
    }

    /**
     * Sets every equalizer band to the top of the band-level range and enables the effect. If any
     * call throws, the method stops there, leaving earlier bands set and the enabled state
     * unchanged.
     */
    protected void boostEqualizer() {
        try {
            short bands = equalizer.getNumberOfBands();

            for (short b = 0; b < bands; b ++) {
                short[] range = equalizer.getBandLevelRange();
                equalizer.setBandLevel(b, range[1]);
            }
            equalizer.setEnabled(true);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Recomputes allStreamsMax from the current stream volumes and refreshes the notification.
     * With triggerReview false, used only from onCreate, it also counts a launch for AppRater, but
     * only once FIRSTLOAD was stored by an earlier onPause.
     */
    private void refreshMaxState(boolean triggerReview) {

        if (firstLoad && !triggerReview) {
            AppRater.shouldShowRateDialog(MainActivity.this);
        }

        int streamMusicVolume;
        int streamAlarmVolume;
        int streamRingVolume;
        int streamSystemVolume;
        int streamNotificationVolume;

        streamMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        streamNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // Fixed targets. On a device where music has 15 steps and the others 7, step 7 from
        // applyVolumeToStreams gives 15 (7 × 2.15 = 15.05) and 7, which sets allStreamsMax.
        // Streams toggled off still count.
        if (streamMusicVolume == 15 && streamAlarmVolume == 7 && streamSystemVolume == 7 && streamRingVolume == 7 && streamNotificationVolume == 7) {
            allStreamsMax = true;
        } else {
            allStreamsMax = false;
        }

        updateNotification();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        scaler.init(this);
        decorHelper = new DecorViewHelper(this, (ViewGroup) getWindow().getDecorView());
        vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Equalizer with priority 5 on audio session 0, the global output mix; onDestroy releases
        // it.
        equalizer = new Equalizer(5, 0);
        prefs = getSharedPreferences("VolumeBooster", Context.MODE_PRIVATE);
        // True only once an earlier onPause has stored it, so the rating counter is skipped on the
        // very first run.
        firstLoad = prefs.getBoolean("FIRSTLOAD", false);
        refreshMaxState(false);
        // These values are only persisted by HardwareCheckTask.onPostExecute.
        systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        mediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        notifyMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        // Must run before any knob change, because applyVolume reads streamMaxVolumes; until then
        // every entry is 1.
        readStreamMaxVolumes();

        RelativeLayout knobFrame = findViewById(R.id.knobFrame);

        alarmToggle = findViewById(R.id.alarm);
        ringtoneToggle = findViewById(R.id.ringtone);

        if (ringtoneToggle != null) {
            ringtoneToggle.setOnClickListener(this);
        }

        ringtoneToggle.setOnClickListener(this);

        if (alarmToggle != null) {
            alarmToggle.setOnClickListener(this);
        }

        musicToggle = findViewById(R.id.music);

        if (musicToggle != null) {
            musicToggle.setOnClickListener(this);
        }

        systemToggle = findViewById(R.id.system);

        if (systemToggle != null) {
            systemToggle.setOnClickListener(this);
        }

        notificationToggle = findViewById(R.id.notification);

        if (notificationToggle != null) {
            notificationToggle.setOnClickListener(this);
        }

        progressBar = findViewById(R.id.progressBar);

        // Second knob, built with three image resources at a 400 by 400 size scaled for the
        // display; its listener below drives the same volume path as the rotary knob.
        KnobControl mainKnob = new KnobControl(
                this,
                R.mipmap.knob_progress,
                R.mipmap.knob_body,
                R.mipmap.knob_body,
                scaler.scale(400),
                scaler.scale(400)
        );

        RelativeLayout.LayoutParams centerParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        centerParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        knobFrame.addView(mainKnob, centerParam);

        // Saved knob value, shared by both knobs since both listeners call saveVolume.
        int startVolume = prefs.getInt("volume", defaultVolume);

        mainKnob.setRotorPercentage(startVolume);
        progressBar.setProgress(startVolume);

        knobView = findViewById(R.id.rkv);

        boosted = prefs.getBoolean("boosted", false);

        // The equalizer is new on each onCreate, so a stored boost must be applied to it again
        // here.
        if (boosted) {
            boostEqualizer();
            knobView.setActive(true);
        } else {
            knobView.setActive(false);
        }

        short numberOfEqualizerBands = equalizer.getNumberOfBands();

        for (short i = 0; i < numberOfEqualizerBands; i++) {
            equalizer.getBandLevelRange();
        };

        // Sets only the knob's angle; no listener is attached yet and setProgress dispatches
        // nothing, so startup changes no volumes.
        knobView.setProgress(startVolume);

        knobView.setPotentiometerListener(new RotaryKnobView.PotentiometerListener() {
            @Override
            public void onPotentiometerChanged(int newProgress) {

                boosted = prefs.getBoolean("boosted", false);

                // Animates the bar over one second from the last shown value to the new one.
                ObjectAnimator stateProgressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", previousProgress, newProgress);
                stateProgressBarAnimator.setDuration(1000);
                stateProgressBarAnimator.setInterpolator(new DecelerateInterpolator());
                stateProgressBarAnimator.start();

                previousProgress = newProgress;

                // Divides by 10 and truncates to a volume step, where a value from 2 to 9 still
                // gets step 1. For example 45 gives 4, 7 gives 1 and 1 gives 0.
                int r = Double.valueOf(newProgress / 10.0).intValue();

                int v = r == 0 && newProgress > 1 ? 1 : r;

                applyVolumeToStreams(v);

                saveVolume(newProgress);
                refreshMaxState(true);
                lastProgress = newProgress;

                // The knob reports 70 or 71 only near the top of its turn. The Runnable posted
                // here sets checkAllowed again after two minutes, whichever branch runs below.
                if (newProgress >= 70 && ! boosted) {

                    handler = new Handler();

                    resetCheckRunnable = (new Runnable() {
                        @Override
                        public void run() {
                            checkAllowed = true;
                        }
                    });

                    handler.postDelayed(resetCheckRunnable, checkDelayMs);

                    // If allowed, the timed check runs and clears checkAllowed; otherwise the
                    // boost is applied at once, stored and announced.
                    if (checkAllowed) {
                        checkTask = new HardwareCheckTask(MainActivity.this);
                        checkTask.execute();
                    } else {
                        boosted = true;
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("boosted", true);
                        ed.commit();
                        boostEqualizer();
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.boost_message), Toast.LENGTH_SHORT).show();
                    }

                    knobView.setActive(true);
                }

                // At 35 or below only the stored flag and knob image are reset; the equalizer
                // bands are left as they are.
                if (newProgress <= 35) {
                    boosted = false;
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("boosted", false);
                    ed.commit();
                    knobView.setActive(false);
                }

                // The rotary knob can report 0 and values down to -2, so this vibrates for each of
                // them.
                if (newProgress <= 0) {
                    vibrator.vibrate(20);
                }
            }
        });

        mainKnob.setListener(new KnobControl.Listener() {
            @Override
            public void onActiveChanged(boolean active) {

            }

            @Override
            public void onValueSelected(int progress) {
                Log.v("TAG", String.valueOf(progress));
                // Scales by 1/13.5 and truncates: 45 gives 3.33 and step 3. Unlike the rotary
                // knob, a selection here always clears the boost flag.
                Double r = Double.valueOf(progress / 13.5);
                int v = r.intValue();

                Log.v("TAG", " VOLUME " + r);

                applyVolumeToStreams(v);

                saveVolume(progress);

                boosted = false;
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("boosted", false);
                ed.commit();

                refreshMaxState(true);

                lastProgress = progress;
                vibrator.vibrate(20);
            }

            @Override
            public void onValueChanged(int progress) {
                // This callback only moves the bar; volumes change in onValueSelected.
                ObjectAnimator stateProgressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", previousProgress, progress);
                stateProgressBarAnimator.setDuration(1000);
                stateProgressBarAnimator.setInterpolator(new DecelerateInterpolator());
                stateProgressBarAnimator.start();
                previousProgress = progress;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor ed = prefs.edit();
        // Read back as firstLoad on the next onCreate.
        ed.putBoolean("FIRSTLOAD", true);
        ed.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check's dialog goes with this window, and onCreate makes a new equalizer.
        if (checkTask != null) {
            checkTask.dialog.dismiss();
        }
        equalizer.release();
    }

    /**
     * Posts one notification while allStreamsMax is set, which reopens this activity when tapped
     * and then disappears. Otherwise cancelAll removes every notification this app has posted, not
     * only that one.
     */
    public void updateNotification() {

        NotificationManager manager = (NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        if (allStreamsMax) {

            Intent intent = new Intent(this, MainActivity.class);

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 12345.
            PendingIntent pending = PendingIntent.getActivity(this, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notif;

            Resources res = getResources();

            Notification.Builder notificationBuilder = new Notification.Builder(this);

            notificationBuilder
                    .setContentIntent(pending)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                    .setTicker("TICKER")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.enabled));

            // build() exists from API 16; older versions use getNotification().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notif = notificationBuilder.getNotification();
            } else {
                notif = notificationBuilder.build();
            }

            // Fixed id, so each call replaces the same notification instead of stacking another.
            manager.notify(710927, notif);
        } else {
            manager.cancelAll();
        }
    }

    // Shows a staged progress dialog and boosts the equalizer part way through.
    private class HardwareCheckTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Created in onPreExecute; onDestroy and onPostExecute dismiss it.
         */
        private ProgressDialog dialog;
        private MainActivity activity;

        public HardwareCheckTask(MainActivity activity) {
            super();
            // Cleared as soon as the task is built, so later rotary changes boost directly until
            // the posted Runnable sets it again.
            checkAllowed = false;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {

            // Indeterminate dialog on the activity's window, shown before the background work
            // starts.
            dialog = ProgressDialog.show(
                    this.activity,
                    "",
                    "Checking your hardware ...",
                    true
            );

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // Only waits: six 2-second sleeps, about 12 seconds in all, with stages 1 to 5
            // published between them so the message changes on the UI thread.
            SystemClock.sleep(2000);

            publishProgress(1);

            SystemClock.sleep(2000);

            publishProgress(2);

            SystemClock.sleep(2000);

            publishProgress(3);

            SystemClock.sleep(2000);

            publishProgress(4);

            SystemClock.sleep(2000);

            publishProgress(5);

            SystemClock.sleep(2000);

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            int progress = values[0];

            // Stage 3 applies the boost from the UI thread. Stage 5 has no case, so the stage 4
            // message stays until onPostExecute.
            switch (progress) {
                case 1: {
                    dialog.setMessage("Checking your current settings ...");
                    break;
                }
                case 2: {
                    dialog.setMessage("Calibrating your audio level ...");
                    break;
                }
                case 3: {
                    boostEqualizer();
                    dialog.setMessage("Finishing ...");
                    break;
                }
                case 4: {
                    dialog.setMessage("Your audio settings are now optimized. Enjoy!");
                    break;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer total) {
            // Persists the boosted flag and the three max volumes. The in-memory boosted field is
            // not set here; the next knob change rereads it from prefs. Once onDestroy has closed
            // the dialog, the activity's window is gone, so nothing is shown on it.
            if (dialog.isShowing()) {
                dialog.dismiss();
                AppRater.shouldShowRateDialog(this.activity);
            }
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("boosted", true);
            ed.putInt("systemVolume", systemMaxVolume);
            ed.putInt("mediaVolume", mediaMaxVolume);
            ed.putInt("notifyVolume", notifyMaxVolume);
            ed.commit();
        }
    }

    /**
     * Fills streamMaxVolumes in streamTypes order and keeps the smallest in minMaxVolume.
     */
    protected void readStreamMaxVolumes() {
        for (int q = 0; q < streamCount; q ++) {
            streamMaxVolumes[q] = audioManager.getStreamMaxVolume(streamTypes[q]);

            if (minMaxVolume > streamMaxVolumes[q]) {
                minMaxVolume = streamMaxVolumes[q];
            }
        }
    }

    /**
     * Sets one stream to step times 2.15 on 15-step streams, or the step itself otherwise,
     * truncated. For example step 4 gives 8 on a 15-step stream and 4 on a 7-step one, and step 7
     * gives 15 and 7. stream is an index into streamTypes, not a stream constant.
     */
    protected void applyVolume(final int stream, int step, int flags) {
        final float commonIncreaseFactor = 2.15f;

        float f = streamMaxVolumes[stream] == 15 ? commonIncreaseFactor : 1;

        f = f * step;

        Log.v("TAGVOL", "volume is " + f);

        audioManager.setStreamVolume(streamTypes[stream], (int) f, flags);
    }

    protected void applyVolumeToStreams(int step) {

        // Only the first enabled stream plays the feedback sound.
        int flags = AudioManager.FLAG_PLAY_SOUND;

        for (int q = 0; q < streamCount; q ++) {
            if (toggleStates[q]) {
                applyVolume(q, step, flags);
                flags = 0;
            }
        }
    }

    /**
     * Stores the knob value that onCreate reads back as both knobs' start position.
     */
    protected void saveVolume(int progress){
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("volume", progress);
        ed.commit();
    }
}
