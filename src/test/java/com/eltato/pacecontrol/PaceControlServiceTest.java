/*
 * Robolectric tests of PaceControlService on its own. create builds the service from the current
 * preferences, completes its speech engine's init, and records every ServiceListener call in
 * events. Fixes are generated one per simulated second, going north. Tests read the workout,
 * spoken text, notifications, the database and log files. Preferences take effect when written
 * before create, or before startRun for a new run.
 */
package com.eltato.pacecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.media.session.MediaSession;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** The run-tracking service as the app starts it, fed with fixes through its LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class PaceControlServiceTest {
    /**
     * The fixed latitude, and the metres per degree used to turn the north offset into a latitude.
     */
    static final double LAT = 52.0, M_PER_DEG = 111257.0;
    Application app;
    SharedPreferences prefs;
    ServiceController<PaceControlService> controller;
    PaceControlService service;
    ShadowLocationManager gps;
    /**
     * Every listener call as its method name plus arguments, so tests can look for one exact
     * callback.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Metres north of LAT of the last moving fix. stand jitters around it without changing it.
     */
    double north;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // AsyncTask work runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Robolectric's MediaPlayer plays only sources it is told about: the session's silence clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Creates the service with the preferences set so far, its speech engine ready. */
    void create() {
        // Only create() runs here; start commands are delivered later by tap and the media-key
        // test.
        controller = Robolectric.buildService(PaceControlService.class).create();
        service = controller.get();
        gps = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        // Reports a successful init to the service's speech listener, as the engine would once it
        // is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A dynamic proxy implements every ServiceListener method at once, so new callbacks are
        // recorded without changes here.
        service.addListener((PaceControlService.ServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {PaceControlService.ServiceListener.class}, (proxy, method, args) -> {
                // A call without arguments is stored as its name alone, and one with arguments as
                // name[a, b].
                events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            }));
    }

    static void idle(long ms) {
        // Advances the main looper's clock and runs whatever falls due, so the service's timers
        // fire in step with the fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One fix a second, going north at the given speed (m/s). */
    void go(int seconds, double speed) {
        for (int i = 0; i < seconds; i++) {
            // One fix a second at speed metres apart equals speed m/s; 300 fixes at 4.0 cover 1200
            // m.
            north += speed;
            idle(1000);
            fix(north, speed);
        }
    }

    /** Standing still: fixes a second apart that jitter by 0.3 m. */
    void stand(int seconds) {
        for (int i = 0; i < seconds; i++) {
            idle(1000);
            // Alternates between north and north+0.3 m with zero speed, so the fixes show no
            // travel beyond jitter.
            fix(north + (i % 2) * 0.3, 0.0);
        }
    }

    void fix(double metresNorth, double speed) {
        Location location = new Location("gps");
        location.setLatitude(LAT + metresNorth / M_PER_DEG);
        location.setLongitude(21.0);
        location.setAccuracy(1.0f);
        location.setSpeed((float) speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Runs tasks due now, so the service handles the fix before the clock moves on.
        idle(0);
    }

    List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Number of utterances that match a format string. */
    int spokenCount(int resId) {
        StringBuilder regex = new StringBuilder();
        // Splits the format at positional placeholders such as %1$s. The -1 limit keeps trailing
        // empty parts, so a placeholder at the end still adds .+.
        for (String part : service.getString(resId).split("%\\d\\$s", -1)) {
            // Literal parts are quoted and joined by .+, so A %1$s B becomes quoted A, .+, quoted
            // B, matching any filled-in value.
            regex.append(regex.length() > 0 ? ".+" : "").append(Pattern.quote(part));
        }
        int count = 0;
        for (String text : spoken()) {
            // matches needs the whole utterance to fit, so a longer prompt that merely starts the
            // same way is not counted.
            if (text.matches(regex.toString())) {
                count++;
            }
        }
        return count;
    }

    boolean said(int resId) {
        // This is an exact comparison, so it only finds strings without placeholders.
        return spoken().contains(service.getString(resId));
    }

    Notification foreground() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Delivers a notification action's intent to the service, as the system does. */
    void tap(Notification notification, int action) {
        // The action's PendingIntent holds the intent it was built from; startCommand delivers it
        // as a tap would.
        Intent intent = shadowOf(notification.actions[action].actionIntent).getSavedIntent();
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void runFollowsLocationsThroughPauseResumeAndStop() {
        create();
        service.startRun(false);
        assertTrue(service.isRunning());
        // 300 s at 4 m/s gives 1200 m at 250000 ms per km, that is 4:10 per km.
        go(300, 4.0);
        Workout workout = service.getWorkout();
        assertEquals(1200.0, workout.getDistance(), 20.0);
        assertEquals(250000.0, workout.getPaceInUnit(), 5000.0);
        assertEquals(250000.0, workout.getLapPaceInUnit(), 10000.0);
        assertEquals(250000.0, workout.getLapTimeInUnit(), 1500.0);
        assertEquals(300000.0, workout.getElapsedTime(), 1000.0);

        service.pause();
        assertTrue(service.isPaused());
        // A minute in pause must add nothing to the elapsed time.
        idle(60000);
        assertEquals(300000.0, workout.getElapsedTime(), 1000.0);
        service.resumeRun();
        go(20, 4.0);
        assertFalse(service.isPaused());
        assertEquals(320000.0, workout.getElapsedTime(), 1000.0);
        // Resuming opens a second segment.
        assertEquals(2, workout.getSegments().size());
        assertTrue(workout.getDistance() > 1250.0);

        service.stopRun();
        assertFalse(service.isRunning());
        // The recorded event must carry the toString of the current workout.
        assertTrue(events.contains("onWorkoutChanged[" + service.getWorkout() + "]"));
    }

    @Test
    public void planModesProjectTheFinishAndCompareWithThePlan() {
        // Mode 1 projects the finish of a 5 km race.
        prefs.edit().putString("pref_key_assistant_mode", "1").putFloat("pref_key_race_distance", 5000f).commit();
        create();
        service.startRun(false);
        go(250, 4.0);
        Workout workout = service.getWorkout();
        // Projected: elapsed time plus the rest of 5 km at 4:10 per km.
        assertEquals(1250000.0, workout.getProjectedTime(), 10000.0);
        // A projection is spoken repeatedly, at least four times over 1000 m.
        assertTrue(spokenCount(R.string.speech_assistant_predict) >= 4);

        // Mode 2: 10 km planned in 1 h with a 10 % negative split.
        prefs.edit().putString("pref_key_assistant_mode", "2").putFloat("pref_key_race_distance", 10000f)
            .putLong("pref_key_planned_time", 3600000L).putFloat("pref_key_negative_split", 0.1f).commit();
        // Stop and restart, so the new mode and plan are read.
        service.stopRun();
        service.startRun(false);
        // Starting a plan run already speaks the first lap's planned pace once.
        assertEquals(1, spokenCount(R.string.speech_assistant_plan_lap_km_pace));
        go(260, 4.0);
        workout = service.getWorkout();
        // After 260 s at 4 m/s, about 1040 m, the runner is ahead of the one-hour plan.
        assertPlanDifference(workout, 260000L);
        // A positive time difference means ahead, here by more than 100 s.
        assertTrue(workout.getTimeDifference() > 100);
        assertTrue(spokenCount(R.string.speech_assistant_plan_ahead) >= 4);
        // Passing the first km speaks the next lap's planned pace.
        assertEquals(2, spokenCount(R.string.speech_assistant_plan_lap_km_pace));
    }

    /** Compares the ahead/behind figures with the plan d(t) = S f (1 - n + n f), f = t / T. */
    static void assertPlanDifference(Workout workout, long elapsedMs) {
        double n = 0.1, fraction = workout.getDistance() / 10000.0;
        // Takes the positive root of n f² + (1 - n) f = d / S, the plan's time fraction at the
        // current distance. With n = 0.1 and d ≈ 1040 m, f ≈ 0.114, about 411 s, so 260 s elapsed
        // is about 151 s ahead.
        double plannedFraction = (-(1 - n) + Math.sqrt((1 - n) * (1 - n) + 4 * n * fraction)) / (2 * n);
        // Time difference in seconds is the planned time at this distance minus the elapsed time;
        // positive means ahead.
        assertEquals(plannedFraction * 3600 - elapsedMs / 1000.0, workout.getTimeDifference(), 5.0);
        double f = elapsedMs / 3600000.0;
        // Distance difference is run distance minus planned distance at the elapsed time. At 260
        // s, f ≈ 0.0722, and the plan is 10000 · 0.0722 · 0.9072 ≈ 655 m.
        assertEquals(workout.getDistance() - 10000 * f * (1 - n + n * f), workout.getRoundedDistanceDifference(), 25.0);
    }

    @Test
    public void planAheadAndBehindFollowTheNegativeSplit() {
        prefs.edit().putString("pref_key_assistant_mode", "2").putFloat("pref_key_race_distance", 10000f)
            .putLong("pref_key_planned_time", 3600000L).putFloat("pref_key_negative_split", 0.1f).commit();
        create();
        service.startRun(false);
        // At 2 m/s the run covers 800 m in 400 s against about 1012 m planned, so it is behind in
        // both time and distance.
        go(400, 2.0);
        Workout workout = service.getWorkout();
        assertPlanDifference(workout, 400000L);
        assertTrue(workout.getTimeDifference() < -10);
        assertTrue(workout.getRoundedDistanceDifference() < -10);
        assertTrue(spokenCount(R.string.speech_assistant_plan_behind) >= 3);
        assertEquals(0, spokenCount(R.string.speech_assistant_plan_ahead));
    }

    @Test
    public void voicePromptsAtTheChosenFrequency() {
        // Frequency 2 and pace-change detection are on.
        prefs.edit().putString("pref_key_voice_frequency", "2").putBoolean("pref_key_detect_pace_change", true).commit();
        create();
        service.startRun(false);
        go(280, 4.0);
        // Pace every 500 m, the km split with it.
        assertEquals(1, spokenCount(R.string.speech_current_pace_feedback_km));
        assertEquals(1, spokenCount(R.string.speech_current_pace_feedback_km_full_lap));
        // The first fix (at 4 m) is the start point, so the km ends at 1004 m.
        assertTrue(spoken().toString(), spoken().contains("1 kilometer in 4 minutes 11 seconds"));
        // At a steady speed, no slowdown is announced.
        assertFalse(said(R.string.speech_pace_change_down));
        // Halving the speed to 2 m/s makes the slowdown prompt appear within 40 s.
        go(40, 2.0);
        assertTrue(said(R.string.speech_pace_change_down));

        // No fix for 12 s, then a GPS status event: the loss is spoken 3 s later, and the next fix restores it.
        idle(13000);
        for (GpsStatus.Listener listener : gps.getGpsStatusListeners()) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
        idle(3000);
        assertTrue(said(R.string.speech_gps_no_signal));
        // Status 1 is reported without a signal and status 4 once fixes resume.
        assertEquals(1, service.getGpsStatus());
        go(1, 2.0);
        assertTrue(said(R.string.speech_gps_restored));
        assertEquals(4, service.getGpsStatus());

        service.pause();
        service.resumeRun();
        service.stopRun();
        // The last three utterances must be pause, resume and stop in that order, and the very
        // first must be start.
        List<String> tail = spoken().subList(spoken().size() - 3, spoken().size());
        assertEquals(Arrays.asList(service.getString(R.string.speech_pause), service.getString(R.string.speech_resume),
            service.getString(R.string.speech_stop)), tail);
        assertEquals(service.getString(R.string.speech_start), spoken().get(0));
    }

    @Test
    public void statusNotificationShowsPaceAndItsActionsControlTheRun() {
        create();
        service.startRun(false);
        go(100, 4.0);
        Workout workout = service.getWorkout();
        String text = foreground().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        WorkoutFormatter formatter = new WorkoutFormatter(service);
        // The text uses the formatter's pace and distance with km units, the default unit setting.
        assertTrue(text, text.contains(formatter.formatPace(workout.getPaceInUnit()) + " min/km"));
        assertTrue(text, text.contains(formatter.formatDistance(workout.getDistance()) + " km"));

        // Action 0 toggles pause, and the text then starts with Paused. Action 1 speaks the
        // distance. Action 2 resets the current pace to 0.
        tap(foreground(), 0);
        assertTrue(service.isPaused());
        assertTrue(foreground().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Paused"));
        tap(foreground(), 0);
        assertFalse(service.isPaused());
        go(60, 4.0);
        tap(foreground(), 1);
        assertEquals(1, spokenCount(R.string.speech_distance_feedback));
        tap(foreground(), 2);
        assertTrue(said(R.string.speech_reset_current_pace));
        assertEquals(0L, workout.getPaceInUnit());
    }

    @Test
    public void stopSavesTheWorkoutWritesTheTrackLogAndTellsTheListeners() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track logging needs mounted external storage and pref_key_save_log.
        prefs.edit().putBoolean("pref_key_save_log", true).commit();
        create();
        service.startRun(false);
        go(20, 4.0);
        service.stopRun();
        idle(0);
        // The 20 s run, 80 m, is not saved, so no onWorkoutSaved event appears.
        assertFalse(events.toString().contains("onWorkoutSaved"));

        service.startRun(false);
        go(40, 4.0);
        service.stopRun();
        idle(0);
        // Only the 40 s run is in the table, and its saved event carries its WorkoutID.
        Cursor cursor = new WorkoutDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT WorkoutID FROM Workout", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertTrue(events.contains("onWorkoutSaved[" + cursor.getLong(0) + "]"));
        cursor.close();

        String content = "";
        // The log may still be growing after stopRun returns. This polls up to 50 times, 20 ms
        // apart, keeping the longest .log text, until it holds more than 20 PathPoint lines.
        for (int i = 0; i < 50 && content.split("\nPathPoint\t").length <= 20; i++) {
            Thread.sleep(20);
            for (File log : app.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".log"))) {
                String text = new String(Files.readAllBytes(log.toPath()));
                content = text.length() > content.length() ? text : content;
            }
        }
        assertTrue(content.contains("PathPoint\ttimestamp"));
        assertTrue(content.split("\nPathPoint\t").length > 20);
        assertTrue(content.split("\nLocation\t").length > 40);
    }

    @Test
    public void milestoneNotificationsAt50And100And250Km() {
        create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int[] titles = {R.string.facebook_notification_title, R.string.market_notification_title,
            R.string.email_notification_title};
        // Each total sits 10 m below a milestone, and 12 s at 4 m/s adds 48 m to pass it.
        float[] totals = {49990f, 99990f, 249990f};
        for (int i = 0; i < 3; i++) {
            prefs.edit().putFloat("pref_key_total_distance", totals[i]).commit();
            service.startRun(false);
            go(12, 4.0);
            service.stopRun();
            // The first milestone uses notification id 2 and the later ones id 3, so the later two
            // replace each other.
            Notification notification = shadowOf(manager).getNotification(i == 0 ? 2 : 3);
            assertEquals(service.getString(titles[i]), notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(prefs.getBoolean("pref_key_email_notification_flag", false));
    }

    @Test
    public void firstPointOfASegmentIsInterpolatedBetweenThePreviousAndTheCurrentFix() {
        // Units 1 measures laps in miles.
        prefs.edit().putString("pref_key_units", "1").commit();
        create();
        // Fixes before startRun put the runner at 20 m when the run begins.
        go(5, 4.0);
        idle(500);
        service.startRun(false);
        idle(500);
        // startRun came 500 ms after the fix at 20 m and 500 ms before this one at 24 m, so its
        // point is interpolated at the midpoint.
        fix(north += 4.0, 4.0);
        go(450, 4.0);
        RaceProgress first = service.getWorkout().getSegments().get(0).get(0);
        // The start lies halfway between the fixes at 20 m and 24 m.
        assertEquals(22.0, (first.getLatitude() - LAT) * M_PER_DEG, 0.2);
        // Mile laps: the split is interpolated inside the crossing step.
        assertEquals(402336.0, service.getWorkout().getLapTimeInUnit(), 1000.0);
        assertTrue(spoken().toString(), spoken().contains("1 mile in 6 minutes 42 seconds"));
    }

    @Test
    public void suspendedStartAndAutoPauseFollowMovement() {
        prefs.edit().putBoolean("pref_key_auto_pause", true).commit();
        create();
        // Standing fixes first give the service a position.
        stand(5);
        // startRun(true) starts suspended: the run is paused until movement, and only the two
        // prompts are spoken.
        service.startRun(true);
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList(service.getString(R.string.speech_start_suspended),
            service.getString(R.string.speech_run_to_resume)), spoken());
        // Standing keeps the run paused, and 15 s of running at 3 m/s resumes it.
        stand(15);
        assertTrue(service.isPaused());
        go(15, 3.0);
        assertFalse(service.isPaused());
        go(30, 3.0);
        // 15 s of standing triggers auto-pause with its spoken prompt.
        stand(15);
        assertTrue(service.isPaused());
        assertTrue(said(R.string.speech_pause));
        // Elapsed time at the auto-pause; after 30 s standing and 15 s running, it may grow by
        // less than 16 s.
        long elapsed = service.getWorkout().getElapsedTime();
        stand(30);
        go(15, 3.0);
        assertFalse(service.isPaused());
        assertTrue(said(R.string.speech_resume));
        // Paused time is not counted.
        assertTrue(service.getWorkout().getElapsedTime() - elapsed < 16000L);
    }

    /** The callback the media session hands headset and media key events to. */
    void key(int action, int keyCode) {
        // Walks private fields by reflection: the service's notifier, its MediaSession, the
        // session's callback wrapper, and inside it the app's MediaSession.Callback.
        Object notifier = ReflectionHelpers.getField(service, "notifier");
        Object handler = ReflectionHelpers.getField(ReflectionHelpers.getField(notifier, "mediaSession"), "mCallback");
        long now = SystemClock.uptimeMillis();
        ((MediaSession.Callback) ReflectionHelpers.getField(handler, "mCallback")).onMediaButtonEvent(
            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0)));
    }

    /** Clicks the headset button, 300 ms apart, then waits for the dispatch. */
    void press(int clicks) {
        for (int i = 0; i < clicks; i++) {
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
            idle(100);
            key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
            // 300 ms between clicks keeps them one series; the final 600 ms wait ends the series
            // so its count becomes a command.
            idle(300);
        }
        idle(600);
    }

    ShadowSoundPool sounds() {
        // Reads the SoundPool inside the service's sound player, to count which feedback sounds
        // played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(service.getSoundPlayer(), "soundPool"));
    }

    @Test
    public void headsetClicksAreCountedIntoCommands() {
        prefs.edit().putBoolean("pref_key_use_headset_buttons", true).commit();
        create();
        // One click starts the run, two speak the distance, three reset the current pace. Each
        // recognised command plays the recognised sound, three times so far.
        press(1);
        assertTrue(service.isRunning());
        go(100, 4.0);
        press(2);
        assertEquals(1, spokenCount(R.string.speech_distance_feedback));
        press(3);
        assertTrue(said(R.string.speech_reset_current_pace));
        assertEquals(3, sounds().getResourcePlaybacks(R.raw.headset_command_recognized).size());
        // Four clicks are no command: the not-recognised sound plays and nothing else changes.
        press(4);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.headset_command_not_recognized).size());
        assertFalse(service.isPaused());
        // With the run going, one click pauses it.
        press(1);
        assertTrue(service.isPaused());
        // Turned off, the button does nothing.
        prefs.edit().putBoolean("pref_key_use_headset_buttons", false).commit();
        press(1);
        assertTrue(service.isPaused());
    }

    @Test
    public void mediaKeysReachTheActionsThroughTheSessionAndMediaKeyReceiver() {
        prefs.edit().putBoolean("pref_key_use_headset_buttons", true).commit();
        create();
        // PLAY starts the run, NEXT speaks the distance and PREVIOUS resets the current pace.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isRunning());
        go(100, 4.0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, spokenCount(R.string.speech_distance_feedback));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(said(R.string.speech_reset_current_pace));

        // The system's MEDIA_BUTTON broadcast goes to the manifest's receiver, which starts the service with it.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // The loop drains earlier started-service intents, so the next one read is the intent
        // MediaKeyReceiver started.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        idle(0);
        // That intent is delivered as a start command, and the PAUSE key then pauses the run.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(service.isPaused());
    }
}
