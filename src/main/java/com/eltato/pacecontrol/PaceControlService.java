/*
 * Runs the workout as an Android service. GPS fixes from the location manager pass through
 * processLocation, which filters them by accuracy and movement, smooths them and turns them into
 * route points. Those points feed distance, splits, pace, projections and plan differences into
 * the shared Workout, and the same step triggers speech announcements and listener callbacks. The
 * service also runs a remote race as a chain of background tasks and handler posts: a join
 * request, ready requests repeated until a start time arrives, a beeping countdown, then periodic
 * progress uploads that bring back opponents' progress, ending with a final upload marked by time
 * -1. onCreate must run before any other method, because it creates the workout, notifier,
 * preferences and wake lock that everything else uses, and running gates whether fixes add any
 * distance.
 */
package com.eltato.pacecontrol;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.eltato.pacecontrol.RaceApiClient.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/** Foreground service for capturing information during normal runs and remote races. Also provides interface
 * for managing remote races and a few aspects of normal run operation.
 */
public final class PaceControlService extends Service implements
    LocationListener, GpsStatus.Listener, SharedPreferences.OnSharedPreferenceChangeListener,
    SpeechFeedback.SpeechListener {
    // Factor applied to the accuracy of a new reading, by age of the last accepted point in seconds.
    private static final float[] accuracyFactors = new float[] {
            0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.1f, 0.0f };
    // Factor applied to the minimal movement distance, by age of the last accepted point in seconds.
    private static final float[] speedFactors = new float[] {
            1.0f, 1.0f, 1.0f, 0.9f, 0.7f, 0.5f, 0.3f, 0.2f, 0.1f, 0.0f };
    // Time windows for pace change detection.
    private static final long[] paceWindowsMs = new long[] { 10000L, 15000L, 20000L, 30000L, 60000L };
    // Minimal number of points in each pace change window.
    private static final int[] paceWindowCounts = new int[] { 4, 5, 6, 8, 12 };
    // Pace ratio thresholds for each pace change window.
    private static final double[] paceChangeThresholds = new double[] { 0.095, 0.083, 0.074, 0.050, 0.032 };
    /** Generator for random numbers. */
    private static final Random random = new Random();

    /** Planned pace model: initial speed. */
    private double linearPaceCoefficient;
    /** Planned pace model: acceleration. */
    private double quadraticPaceCoefficient;
    /** Selected units. */
    private int units;
    /** Units of the planned race distance. */
    private int targetDistanceUnits;
    /** Whether to use headset buttons or not. */
    private boolean useHeadsetButtons;
    /** Whether a run is in progress. */
    private boolean running;
    /** Whether the run is paused. */
    private boolean paused;
    /** If true, the run needs to be automatically resumed when movement is detected. */
    private boolean autoResumeOnRun;
    /** Reference time for the starting time of the run. */
    private long startTimeMs;
    /** Time the current pause started. */
    private long pauseStartMs;
    /** Time the run was last resumed. */
    private long resumeTimeMs;
    /** Reference time of the last completed kilometer. */
    private long lastKmTimeMs;
    /** Reference time of the last completed mile. */
    private long lastMileTimeMs;
    /** Elapsed time of the run at the latest accepted point. */
    private long elapsedMs;
    /** Number of completed kilometers. */
    private int lastKmIndex;
    /** Number of completed miles. */
    private int lastMileIndex;
    /**
     * Workout being recorded. processLocation and the remote race callbacks write into it,
     * getWorkout hands it out, and stopRun replaces it with a new instance and announces that
     * through onWorkoutChanged, so anything holding the old reference must pick up the new one
     * there.
     */
    private Workout workout;
    /** Time of the latest accepted location reading. */
    private long lastAcceptedMs;
    /** Time of the latest GPS reading. Used to detect loss of GPS. */
    private long lastGpsSignalMs;
    /** Whether GPS signal was lost at the moment. */
    private boolean gpsSignalLost;
    /** GPS bad signal flag. */
    private boolean gpsBadSignal;
    /** Status of GPS: 0 disabled, 1 waiting, 2 poor, 3 fair, 4 good, 5 unavailable, 6 out of service, 7 no permission. */
    private int gpsStatus;
    /** The most recent received location object. */
    private Location lastRawLocation;
    /** The last considered/included location object. */
    private Location lastFilteredLocation;
    /**
     * Sound pool loaded in onCreate with six clips. The remote race countdown plays its bleeps
     * through it, and getSoundPlayer exposes it to clients.
     */
    private SoundPlayer soundPlayer;
    /** Media button manager object. */
    private MediaButtonController notifier;
    /**
     * System location manager, obtained in onCreate. GPS updates and the GPS status listener are
     * registered on it only when fine-location permission is granted, and locationUpdatesRequested
     * records whether that happened so onDestroy unregisters only what was registered.
     */
    private LocationManager locationManager;
    /** Whether location updates have been requested. */
    private boolean locationUpdatesRequested;
    /** Remote race state: 0 none, 1 joining, 2 waiting, 3 sending ready, 4 countdown, 5 racing, 6 uploading. */
    private int raceState;
    /** Whether the user is ready to start the remote race. */
    private boolean ready;
    /** Whether a ready request has to be sent as soon as possible. */
    private boolean readyQueued;
    /** Whether the remote race has to be left as soon as possible. */
    private boolean stopRaceQueued;
    /**
     * Formats distances and shows the toasts for remote race errors and for a failed workout save.
     */
    private WorkoutFormatter messageHelper;
    /**
     * Speech output. It is null when the voice language preference is empty, so every use below
     * checks for null first. loadPreferences shuts it down and builds a new one whenever the
     * language text changes.
     */
    private SpeechFeedback speechAssistant;
    /** Time of the last update received from the remote race server. */
    private long lastRemoteUpdateMs;
    /** Object that keeps user's shared preferences and lets the app to track changes to them. */
    private SharedPreferences prefs;
    /** Number of failed final progress uploads. */
    private int uploadFailures;
    /**
     * Partial wake lock that onCreate makes non-reference-counted, so one release undoes any
     * number of acquires. startRun, resumeRun and joinRemoteRace acquire it; pauseRun, stopRun,
     * the remote race teardown paths and onDestroy release it.
     */
    private PowerManager.WakeLock wakeLock;
    /** Whether the service has been started. */
    private boolean serviceActive;
    /** Current remote race key. */
    private String remoteKey;
    /** User-selectable flag to automatically pause workout when movement stops. */
    private boolean autoPauseEnabled;
    /** Nickname for the current remote race. */
    private String raceNickname;
    /** User-selectable flag to detect any changes in running or walking pace. */
    private boolean detectPaceChange;
    /** Current remote race ID. */
    private String raceId;
    /**
     * Preference flag read in loadPreferences. startRun opens a track log only when it is set, so
     * toggling it mid-run takes effect on the next run.
     */
    private boolean saveLog;
    /** Remote race distance. */
    private float raceDistance;
    /**
     * Assistant mode from preferences, copied into each new workout. processLocation treats mode 1
     * as projected-time announcements, mode 2 as comparison with the planned pace and mode 3 as a
     * remote race; mode 0 skips all race-distance logic.
     */
    private int assistantMode;
    /** Remote race distance units. */
    private int raceUnits;
    /** Planned race distance. */
    private float targetDistance;
    /** Planned time. */
    private long plannedTimeMs;
    /** Ratio of negative split for a planned pace. */
    private double negativeSplitRatio;
    /** Voice code for speech synthesis. */
    private String voiceLanguage;
    /** Time the remote race countdown ends. */
    private long countdownEndMs;
    /** Activation level for voice prompts. */
    private int voiceFrequency;
    /** Time left until the remote race starts. */
    private long countdownRemainingMs;
    /** Extended split announcements flag. */
    private boolean voiceExtendedLap;
    /** Use short forms of speech. */
    private boolean voiceShortForms;
    /**
     * Registered listeners. Every notify method iterates this list directly, so a listener that
     * adds or removes listeners from inside a callback triggers a ConcurrentModificationException.
     */
    private ArrayList<ServiceListener> listeners = new ArrayList<>();
    /**
     * Returned by onBind so bound clients in the same process can reach this instance through
     * getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Timer handler. A no-argument Handler binds to the looper of the thread that creates it, here
     * the thread that constructs the service, so the tick runs on the same thread as the other
     * callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Once-a-second timer tick. It pushes the elapsed time into the workout and reposts itself
     * aligned to whole seconds of elapsed time; it stops posting once the run is paused or
     * stopped.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            long nextUpdateMs;
            if (running && !paused) {
                // startTimeMs is moved forward by each pause in resumeRun, so this difference
                // counts only running time.
                long elapsedTime = SystemClock.elapsedRealtimeNanos() / 1000000L - startTimeMs;
                workout.setElapsedTime(elapsedTime);
                // Schedule next update at 1 second intervals in sync with elapsed time.
                nextUpdateMs = 1000L - elapsedTime % 1000L;
                // Example: elapsed 12,340 ms gives a delay of 660 ms, so the next tick lands at
                // 13,000 ms. pauseRun and stopRun also remove any pending post, which ends the
                // chain.
                handler.postDelayed(PaceControlService.this.tickRunnable, nextUpdateMs);
                notifyTimerUpdated();
            } else {
                // -1 only marks, in the log line, that no further tick was scheduled.
                nextUpdateMs = -1L;
            }
            if (trackLog != null) {
                trackLog.writeLine("TimeCallback\t" + String.valueOf(running) + "\t" + String.valueOf(paused) + "\t"
                    + String.valueOf(startTimeMs) + "\t" + String.valueOf(pauseStartMs) + "\t"
                    + String.valueOf(nextUpdateMs) + "\n");
            }
        }
    };
    /** Recent accepted points. */
    private final Deque<RaceProgress> recentSamples = new ArrayDeque<>(100);
    /** Recent locations, used to compute weighted average. */
    private final Deque<Location> recentLocations = new ArrayDeque<>(10);
    /**
     * Null unless saveLog was set when the run started. stopRun closes it and sets it back to
     * null, and every write checks for null first.
     */
    private TrackLogWriter trackLog = null;
    /** Handler for checking loss of GPS signal. */
    private Handler gpsCheckHandler = new Handler();
    /**
     * Keeps at most one gpsSignalCheck pending: onGpsStatusChanged sets it when posting, and the
     * check clears it when it runs.
     */
    private boolean gpsCheckScheduled = false;
    /** Runnable for checking loss of GPS signal. */
    private final Runnable gpsSignalCheck = new Runnable() {
        @Override
        public void run() {
            // lastGpsSignalMs advances for every fix that carries an accuracy, whether or not the
            // fix passes the filters, so this fires only after more than 12 s with no such fix at
            // all.
            if (SystemClock.elapsedRealtimeNanos() / 1000000L - lastGpsSignalMs > 12000L) {
                if (trackLog != null) {
                    trackLog.writeLine("NoGpsSignel\n");
                }
                if (speechAssistant != null) {
                    speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, voiceShortForms ?
                        R.string.speech_gps_no_signal_short : R.string.speech_gps_no_signal);
                }
                // The flag stops onGpsStatusChanged from scheduling another check and the alert
                // from repeating; processLocation clears it and announces restoration on the next
                // accepted fix while running.
                gpsSignalLost = true;
                setGpsStatus(1);
            }
            gpsCheckScheduled = false;
        }
    };
    /** Oldest points within each pace change window. */
    private final RaceProgress[] windowStarts;
    /** Oldest points within each doubled pace change window. */
    private final RaceProgress[] doubleWindowStarts;
    /**
     * One-element output array reused by Location.distanceBetween, which writes the distance in
     * metres into element 0.
     */
    private final float[] distanceBuffer;
    /** Recent locations used for auto-pause detection. */
    private final Deque<Location> autoPauseLocations;
    /**
     * Client for the remote race server. After a background task gets a null response, its
     * getError supplies the error passed to the failure callbacks.
     */
    private RaceApiClient raceClient;
    /** All progress points of the current remote race. */
    private final ArrayList<Opponent.Progress> progressHistory;
    /** Progress points not yet sent to the server. */
    private final ArrayList<Opponent.Progress> pendingProgress;
    /** Progress points being sent to the server. */
    private final ArrayList<Opponent.Progress> uploadBuffer;
    /**
     * Handler for countdown ticks, ready retries and progress uploads. A single
     * removeCallbacksAndMessages(null) on it cancels all three, which joinRemoteRace, setReady and
     * leaveRemoteRace rely on.
     */
    private Handler countdownHandler;
    /**
     * Countdown tick created in the constructor; onRemoteRaceStarted posts the first one.
     */
    private final Runnable countdownTick;
    /**
     * Sends another ready request; scheduleReady posts it, either at once or after the
     * server-provided wait.
     */
    private Runnable readyRunnable;
    /**
     * Sends the pending progress; scheduleProgressUpload posts it with a randomized delay.
     */
    private Runnable uploadRunnable;

    public PaceControlService() {
        // One slot per pace change window, five in all, refilled for each point when pace change
        // detection is on.
        windowStarts = new RaceProgress[paceWindowsMs.length];
        doubleWindowStarts = new RaceProgress[paceWindowsMs.length];
        distanceBuffer = new float[1];
        autoPauseLocations = new ArrayDeque<Location>(10);
        raceClient = new RaceApiClient();
        progressHistory = new ArrayList<>(1000);
        pendingProgress = new ArrayList<>(10);
        uploadBuffer = new ArrayList<>(20);
        countdownHandler = new Handler();
        countdownTick = new Runnable() {
            @Override
            public void run() {
                // The remaining time is recomputed from the fixed end time on each tick, so late
                // handler deliveries do not add up to drift.
                long nowMs = SystemClock.elapsedRealtimeNanos() / 1000000L;
                long oldRemainingMs = countdownRemainingMs;
                countdownRemainingMs = countdownEndMs - nowMs;
                if (countdownRemainingMs > 0L) {
                    // A beep plays when the remaining time crosses a boundary between two ticks:
                    // the high bleep at 10 s, the low bleep at each of 5, 4, 3, 2 and 1 s.
                    // Example: old 10,400 ms and new 9,990 ms crosses 10 s.
                    if (oldRemainingMs > 10000L && countdownRemainingMs <= 10000L) {
                        soundPlayer.playWithVolume(R.raw.bleep_short_980, 0.4f);
                    } else if (oldRemainingMs > 5000L && countdownRemainingMs <= 5000L
                        || oldRemainingMs > 4000L && countdownRemainingMs <= 4000L
                        || oldRemainingMs > 3000L && countdownRemainingMs <= 3000L
                        || oldRemainingMs > 2000L && countdownRemainingMs <= 2000L
                        || oldRemainingMs > 1000L && countdownRemainingMs <= 1000L) {
                        soundPlayer.playWithVolume(R.raw.bleep_short_490, 0.4f);
                    }
                    // Aligns the next tick with the next whole second of remaining time: 4,350 ms
                    // left gives a delay of 350 ms, so the next tick sees about 4,000 ms. An exact
                    // multiple waits a full second.
                    long newDelayMs = countdownRemainingMs % 1000L;
                    if (newDelayMs == 0L)
                        newDelayMs = 1000L;
                    countdownHandler.postDelayed(countdownTick, newDelayMs);
                } else {
                    // The countdown has ended, so racing (5) begins. The run starts unpaused at
                    // once, and the first progress upload is scheduled.
                    raceState = 5;
                    soundPlayer.playWithVolume(R.raw.bleep_long_980, 0.4f);
                    // Counts as a fresh server contact, so updateRemoteRaceStatus does not report
                    // a stale connection in the first 30 s; it uses the same elapsedRealtime clock
                    // as that check.
                    lastRemoteUpdateMs = SystemClock.elapsedRealtime();
                    startRun(false);
                    scheduleProgressUpload();
                }
                notifyStateChanged();
            }
        };
        readyRunnable = new Runnable() {
            @Override
            public void run() {
                sendReady();
            }
        };
        uploadRunnable = new Runnable() {
            @Override
            public void run() {
                uploadProgress();
            }
        };
    }

    /**
     * Called when the join request fails. The toast text is chosen by error code, with the raw
     * code shown for unrecognised ones, and then the service leaves the foreground and stops.
     */
    private void onRemoteRaceError(RaceApiClient.ApiError error) {
        String code = error.getCode();
        if (code.equals("ERR9000")) {
            messageHelper.showToast(R.string.remote_race_error_upgrade, Toast.LENGTH_LONG);
        } else if (code.equals("ERR9002")) {
            messageHelper.showToast(R.string.remote_race_error_network, Toast.LENGTH_LONG);
        } else if (code.equals("ERR9001")) {
            messageHelper.showToast(R.string.remote_race_error_unavailable, Toast.LENGTH_LONG);
        } else {
            messageHelper.showFormattedToast(R.string.remote_race_error_unknown, Toast.LENGTH_LONG, error.getCode());
        }
        raceState = 0;
        stopForeground(true);
        wakeLock.release();
        stopSelf();
        // With serviceActive false, a later onStartCommand also stops the service after handling
        // its intent.
        serviceActive = false;
        notifyStateChanged();
    }

    private void onRemoteRaceJoined(EnterResponse response, String raceId, float raceDistance, int raceUnits,
                                    String nickname) {
        // A non-null key means the server accepted the join. Without one, the response explains
        // the refusal through its opponent count or its distance fields.
        String key = response.getKey();
        int maxContestants = response.getOpponentCount();
        if (key != null) {
            // The workout switches to remote race mode with the race's own distance and units, and
            // remoteKey identifies this runner in every later request.
            workout.setMode(3);
            workout.setRace(units, raceDistance, raceUnits, 3);
            workout.setRaceName(raceId);
            workout.setContestantName(nickname);
            remoteKey = key;
            // The first ready request goes out immediately, carrying the current ready flag, which
            // joinRemoteRace reset to false.
            sendReady();
            return;
        }
        // A positive opponent count reports a full race; otherwise the server's distance and units
        // are shown as not matching the requested race. Both paths tear the service down the same
        // way.
        if (maxContestants > 0) {
            messageHelper.showFormattedToast(R.string.max_contestants_exceeded, Toast.LENGTH_LONG, maxContestants);
            raceState = 0;
            stopForeground(true);
            wakeLock.release();
            stopSelf();
            serviceActive = false;
        } else {
            float distance = response.getDistance();
            String distanceUnits = response.getDistanceUnits();
            messageHelper.showFormattedToast(R.string.distance_does_not_match, Toast.LENGTH_LONG,
                messageHelper.formatDistance(distance), distanceUnits);
            raceState = 0;
            stopForeground(true);
            wakeLock.release();
            stopSelf();
            serviceActive = false;
        }
        notifyStateChanged();
    }

    /**
     * A failed ready request returns to waiting (2) and tries again through scheduleReady, which
     * also carries out a leave or ready that was queued while the request was in flight.
     */
    private void onRemoteRaceStartError(RaceApiClient.ApiError error) {
        raceState = 2;
        notifyStateChanged();
        scheduleReady();
    }

    private void onRemoteRaceStarted(OpponentsResponse response) {
        // The opponent list is rebuilt from each response, so opponents who joined or changed
        // status since the last poll are picked up.
        List<OpponentsResponse.OpponentStatus> entries = response.getOpponents();
        List<Opponent> opponents = workout.getOpponents();
        opponents.clear();
        for (OpponentsResponse.OpponentStatus entry : entries) {
            // The third Opponent argument is true only when the server status equals "R".
            opponents.add(new Opponent(entry.getKey(), entry.getName(), entry.getStatus().equals("R")));
        }
        // A start time in the response begins the countdown (4); without one the service keeps
        // polling through scheduleReady.
        if (response.hasMillisToStart()) {
            raceState = 4;
            this.countdownRemainingMs = response.getMillisToStart();
            long nowMs = SystemClock.elapsedRealtimeNanos() / 1000000L;
            long remainingMs = this.countdownRemainingMs;
            // Example: 7,250 ms to start fixes the end time 7,250 ms from now and posts the first
            // tick after 250 ms, after which ticks fall on whole seconds.
            countdownEndMs = nowMs + remainingMs;
            long delayMs = remainingMs % 1000L;
            long firstDelayMs = delayMs != 0L ? delayMs : 1000L;
            countdownHandler.postDelayed(countdownTick, firstDelayMs);
            notifyStateChanged();
        } else {
            raceState = 2;
            notifyStateChanged();
            scheduleReady();
        }
    }

    private void onProgressUploadFailed(RaceApiClient.ApiError error, boolean finalUpload) {
        // A failed regular upload always retries. Failed final uploads are counted from zero, as
        // set in leaveRemoteRace, and the fourth failure gives up and tears the service down.
        if (finalUpload && ++uploadFailures > 3) {
            if (serviceActive) {
                stopForeground(true);
                wakeLock.release();
                stopSelf();
                serviceActive = false;
            }
            raceState = 0;
            notifyStateChanged();
            return;
        }
        // The request is no longer in flight, so a queued stop sends the final upload.
        raceState = 5;
        // uploadBuffer is not cleared on failure, so the next attempt resends the same points plus
        // any newer ones; for a final upload the -1 marker stays in the buffer and keeps the retry
        // final.
        scheduleProgressUpload();
    }

    /**
     * The server acknowledged the upload, so the buffered points are dropped and the contact time
     * refreshed. After a final upload the service leaves the foreground and stops; otherwise the
     * opponents' new progress is merged in.
     */
    private void onProgressUploaded(ProgressResponse response, boolean finalUpload) {
        lastRemoteUpdateMs = SystemClock.elapsedRealtime();
        uploadBuffer.clear();
        if (finalUpload) {
            if (serviceActive) {
                stopForeground(true);
                wakeLock.release();
                stopSelf();
                serviceActive = false;
            }
            raceState = 0;
            notifyStateChanged();
            return;
        }
        raceState = 5;
        // Each server entry is matched to an opponent by key; entries with no matching opponent
        // are ignored.
        for (ProgressResponse.OpponentProgress entry : response.getOpponents()) {
            Opponent opponent = null;
            for (Opponent candidate : workout.getOpponents()) {
                if (candidate.getId().equals(entry.getKey())) {
                    opponent = candidate;
                    break;
                }
            }
            if (opponent != null) {
                List<Opponent.Progress> progress = opponent.getProgress();
                // -1 for an opponent with no points yet, so every non-negative time is accepted.
                long lastTime = progress.size() > 0 ? progress.get(progress.size() - 1).getTime() : -1L;
                boolean left = false;
                for (ProgressResponse.OpponentProgress.ProgressPoint point : entry.getProgress()) {
                    // A negative time marks an opponent who left the race.
                    if (point.getTime() < 0L) {
                        left = true;
                        continue;
                    }
                    // Only points newer than the last stored one are appended, so points the
                    // server sends again are not duplicated and each opponent's list stays in time
                    // order.
                    if (point.getTime() > lastTime) {
                        progress.add(new Opponent.Progress(point.getTime(), point.getDistance()));
                    }
                }
                // The finish time is set once, interpolated at the race distance from the
                // opponent's points. The isFinished check keeps the announcement from repeating on
                // later uploads.
                if (!opponent.isFinished() && progress.size() > 0
                    && progress.get(progress.size() - 1).getDistance() >= workout.getRaceMetres()) {
                    opponent.setFinishTime(interpolateTime(progress, workout.getRaceMetres()));
                    if (speechAssistant != null) {
                        speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, voiceShortForms
                            ? R.string.speech_assistant_remote_race_opponent_finished_short
                            : R.string.speech_assistant_remote_race_opponent_finished);
                    }
                }
                // The departure is recorded once, and spoken only for an opponent who had not
                // already finished.
                if (left && !opponent.hasLeft()) {
                    opponent.setLeft(true);
                    if (!opponent.isFinished()) {
                        if (speechAssistant != null) {
                            speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, voiceShortForms
                                ? R.string.speech_assistant_remote_race_opponent_left_short
                                : R.string.speech_assistant_remote_race_opponent_left);
                        }
                    }
                }
            }
        }
        // Own elapsed time and distance are compared against the refreshed opponent data before
        // listeners are told, and then the next upload is queued.
        updateRemoteRaceStatus(elapsedMs, workout.getDistance());
        notifyOpponentsChanged();
        scheduleProgressUpload();
    }

    private void loadPreferences() {
        // List preferences are stored as strings and parsed here; a non-numeric value would throw
        // NumberFormatException.
        units = Integer.parseInt(prefs.getString("pref_key_units", String.valueOf(0)));
        autoPauseEnabled = prefs.getBoolean("pref_key_auto_pause", false);
        detectPaceChange = prefs.getBoolean("pref_key_detect_pace_change", false);
        saveLog = prefs.getBoolean("pref_key_save_log", false);
        useHeadsetButtons = prefs.getBoolean("pref_key_use_headset_buttons", false);
        notifier.setActive(useHeadsetButtons);
        assistantMode = Integer.parseInt(prefs.getString("pref_key_assistant_mode", String.valueOf(0)));
        targetDistance = prefs.getFloat("pref_key_race_distance", 10000.0F);
        targetDistanceUnits = prefs.getInt("pref_key_race_distance_units", 0);
        // During an active remote race, or once the workout is finished, only the units change, so
        // a preference change cannot overwrite the race distance or mode mid-race.
        if (workout.getMode() == 3 && raceState != 0 || workout.isFinished()) {
            workout.setUnits(units);
        } else {
            workout.setMode(assistantMode);
            workout.setRace(units, targetDistance, targetDistanceUnits, assistantMode);
        }
        plannedTimeMs = prefs.getLong("pref_key_planned_time", 3600000L);
        workout.setPlannedTime(plannedTimeMs);
        negativeSplitRatio = prefs.getFloat("pref_key_negative_split", 0.0F);
        workout.setNegativeSplit(negativeSplitRatio);
        String language = prefs.getString("pref_key_voice_language", getString(R.string.default_speech_locale));
        voiceFrequency = Integer.parseInt(prefs.getString("pref_key_voice_frequency", String.valueOf(0)));
        voiceExtendedLap = prefs.getBoolean("pref_key_voice_extended_lap", true);
        voiceShortForms = prefs.getBoolean("pref_key_voice_short_forms", false);
        // Planned pace model d(t) = v·t + (q/2)·t², with v = D/T·(1−r) and q = 2·D·r/T², so d(T) =
        // D·(1−r) + D·r = D. With r = 0 it is an even pace of D/T metres per ms.
        linearPaceCoefficient = (double) workout.getRaceMetres() / plannedTimeMs * (1.0 - negativeSplitRatio);
        quadraticPaceCoefficient = (double) workout.getRaceMetres() * 2.0 / ((double) plannedTimeMs * plannedTimeMs)
            * negativeSplitRatio;
        // voiceLanguage starts null, so the first call always decides whether speech exists;
        // afterwards the engine is rebuilt only when the language text changes, and an empty
        // language turns speech off.
        if (!language.equals(voiceLanguage)) {
            if (speechAssistant != null) {
                speechAssistant.shutdown();
            }
            if (language.isEmpty()) {
                speechAssistant = null;
            } else {
                speechAssistant = new SpeechFeedback(this, language, this);
            }
            voiceLanguage = language;
        }
        // The audio focus mode is applied to the current engine on every reload, including one
        // just created above.
        if (speechAssistant != null) {
            int audioFocusMode = Integer.parseInt(prefs.getString("pref_key_audio_focus_mode", String.valueOf(0)));
            speechAssistant.setSpeechMode(audioFocusMode);
        }
        prefs.getBoolean("pref_key_experimental_features", false);
        notifyPreferencesChanged();
    }

    /**
     * Pauses with auto-resume on, so movement detected later by processLocation resumes the run.
     */
    private void autoPause(Location location) {
        pauseRun(location, true);
    }

    /** Distance covered at the specified time, interpolated from the progress points. */
    private static float interpolateDistance(List<Opponent.Progress> progress, long time) {
        // Walks from the newest point back, so progress must be in time order. A time at or after
        // the newest point returns its distance, a time before the first point returns 0, and a
        // time in between is interpolated linearly. Example: (10,000 ms, 40 m) and (20,000 ms, 90
        // m) at 15,000 ms give 65 m.
        ListIterator<Opponent.Progress> iterator = progress.listIterator(progress.size());
        long nextTime = -1L;
        float nextDistance = 0.0F;
        while (iterator.hasPrevious()) {
            Opponent.Progress point = iterator.previous();
            long pointTime = point.getTime();
            float pointDistance = point.getDistance();
            if (time >= pointTime) {
                if (nextTime < 0L) {
                    return pointDistance;
                }
                if (time >= nextTime) {
                    return nextDistance;
                }
                if (nextTime == pointTime) {
                    continue;
                }
                double fraction = (double) (time - pointTime) / (nextTime - pointTime);
                return (float) ((1.0 - fraction) * pointDistance + fraction * nextDistance);
            }
            nextDistance = pointDistance;
            nextTime = pointTime;
        }
        return 0.0F;
    }

    /** Distance expected at the specified time according to the planned pace. */
    private double plannedDistanceAt(long time) {
        // Planned distance D·f·(1 − r + r·f) with f = t/T. Example: D = 10,000 m, r = 0.1, halfway
        // in time gives 10,000·0.5·0.95 = 4,750 m, behind an even 5,000 m because the plan speeds
        // up later.
        double fraction = (double) time / workout.getPlannedTime();
        return workout.getRaceMetres() * fraction * (1.0 - workout.getNegativeSplit() + workout.getNegativeSplit() * fraction);
    }

    /** Time expected at the specified distance according to the planned pace. */
    private long plannedTimeAt(float distance) {
        // Solves d = v·t + (q/2)·t² for t in the form t = 2d / (sqrt(v² + 2qd) + v), which still
        // works when q is 0. Example: r = 0, D = 10,000 m, T = 3,600,000 ms gives v = 1/360 m/ms
        // and 360,000 ms for 1,000 m, a 6:00/km plan.
        double distanceValue = distance;
        double linear = linearPaceCoefficient;
        double quadratic = quadraticPaceCoefficient * 2.0;
        return (long) (distanceValue * 2.0 / (Math.sqrt(linear * linear + quadratic * distanceValue)
            + linearPaceCoefficient));
    }

    /**
     * Sets the remote status: 1 when the server has been silent for more than 30 s, 0 when the
     * data is fresh enough to compare (differences then come from the first opponent only),
     * otherwise 2. Own points and opponents' points are measured from each runner's race start.
     */
    private void updateRemoteRaceStatus(long elapsedTime, float distance) {
        long sinceUpdateMs = SystemClock.elapsedRealtime() - lastRemoteUpdateMs;
        boolean comparable = true;
        if (sinceUpdateMs > 30000L) {
            workout.setRemoteStatus(1);
            return;
        }
        List<Opponent> opponents = workout.getOpponents();
        if (elapsedTime <= 0L || opponents.size() <= 0) {
            comparable = false;
        }
        long commonTime = elapsedTime;
        // commonTime ends as the latest time every runner has reported and distance as the
        // shortest distance every runner has reached, so both sides are compared only over ground
        // both have covered.
        for (Opponent opponent : opponents) {
            int size = opponent.getProgress().size();
            if (size <= 0) {
                comparable = false;
                break;
            }
            List<Opponent.Progress> progress = opponent.getProgress();
            Opponent.Progress last = progress.get(size - 1);
            long lastTime = last.getTime();
            float lastDistance = last.getDistance();
            if (lastTime < commonTime) {
                commonTime = lastTime;
            }
            if (lastDistance < distance) {
                distance = lastDistance;
            }
        }
        // Within the first 30 s the status is 0 even without comparable data; after that, every
        // opponent's last report must be at most 30 s behind own elapsed time.
        if (elapsedTime - commonTime <= 30000L && (comparable || elapsedTime <= 30000L)) {
            workout.setRemoteStatus(0);
            if (comparable) {
                float ownDistance = interpolateDistance(progressHistory, commonTime);
                long ownTime = interpolateTime(progressHistory, distance);
                List<Opponent.Progress> opponentProgress = opponents.get(0).getProgress();
                float opponentDistance = interpolateDistance(opponentProgress, commonTime);
                long opponentTime = interpolateTime(opponentProgress, distance);
                // Rounded to whole seconds and positive when this runner reached the common
                // distance earlier. Example: opponent 245,700 ms and own 244,100 ms give (1,600 +
                // 500) / 1,000 = 2.
                int timeDifference = (int) ((opponentTime - ownTime + 500L) / 1000L);
                workout.setTimeDifference(timeDifference);
                workout.setDistanceDifference(ownDistance - opponentDistance);
                if (trackLog != null) {
                    trackLog.writeLine("RemoteRace\t" + String.valueOf(commonTime) + "\t" + String.valueOf(ownDistance)
                        + "\t" + String.valueOf(opponentDistance) + "\t" + String.valueOf(distance) + "\t"
                        + String.valueOf(ownTime) + "\t" + String.valueOf(opponentTime) + "\t");
                }
            }
            return;
        }
        workout.setRemoteStatus(2);
    }

    /**
     * Pauses the run. A supplied location is processed once more without GPS filtering, so the
     * distance up to the pause counts; the auto-pause history is cleared so detection starts fresh
     * on resume.
     */
    private void pauseRun(Location location, boolean autoResume) {
        if (location != null) {
            processLocation(location, false);
        }
        autoPauseLocations.clear();
        // Notification switches to its paused form; the wake lock is released because nothing
        // needs the CPU until the run resumes.
        startForeground(1, notifier.buildNotification(true, workout.getPaceInUnit(), workout.getPaceFormat(),
            workout.getDisplayDistance(), workout.getUnits()));
        wakeLock.release();
        paused = true;
        autoResumeOnRun = autoResume;
        // resumeRun subtracts the time from this moment, so the pause is excluded from elapsed and
        // lap times.
        pauseStartMs = SystemClock.elapsedRealtimeNanos() / 1000000L;
        resumeTimeMs = 0L;
        if (speechAssistant != null) {
            speechAssistant.speakResource(TextToSpeech.QUEUE_FLUSH, R.string.speech_pause);
            if (autoResume) {
                speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, R.string.speech_run_to_resume);
            }
        }
        handler.removeCallbacks(tickRunnable);
        if (trackLog != null) {
            trackLog.writeLine("Pause\n");
        }
        notifyPauseChanged();
    }

    /** Time at which the specified distance was reached, interpolated from the progress points. */
    private static long interpolateTime(List<Opponent.Progress> progress, float distance) {
        // Mirror of interpolateDistance over distance; progress must have non-decreasing distance.
        // Example: (100,000 ms, 400 m) and (110,000 ms, 440 m) at 420 m give 105,000 ms; a
        // distance beyond the newest point returns its time, one below the first point returns 0.
        ListIterator<Opponent.Progress> iterator = progress.listIterator(progress.size());
        long nextTime = -1L;
        float nextDistance = 0.0F;
        while (iterator.hasPrevious()) {
            Opponent.Progress point = iterator.previous();
            long pointTime = point.getTime();
            float pointDistance = point.getDistance();
            if (distance >= pointDistance) {
                if (nextTime < 0L) {
                    return pointTime;
                }
                if (distance >= nextDistance) {
                    return nextTime;
                }
                double span = nextDistance - pointDistance;
                // Points with equal distance are skipped so the fraction is never divided by zero.
                if (span <= 0.0) {
                    continue;
                }
                double fraction = (distance - pointDistance) / span;
                return (long) ((1.0 - fraction) * pointTime + fraction * nextTime);
            }
            nextDistance = pointDistance;
            nextTime = pointTime;
        }
        return 0L;
    }

    /**
     * Turns one location into a route point. onLocationChanged passes raw GPS fixes with
     * isGpsReceiverTick true, which get accuracy and duplicate filtering and smoothing; pauseRun
     * and resetCurrentPace replay the latest kept location with false, which uses it as is.
     */
    private void processLocation(Location location, boolean isGpsReceiverTick) {
        // Converted to ms on the elapsedRealtime clock, the same clock as startTimeMs and the
        // other timestamps.
        long locationTime = location.getElapsedRealtimeNanos() / 1000000L;
        Location previousFilteredLocation = lastFilteredLocation;
        if (isGpsReceiverTick) {
            if (lastRawLocation != null) {
                // Duplicate or out of order fix.
                if (location.getLatitude() == lastRawLocation.getLatitude()
                    && location.getLongitude() == lastRawLocation.getLongitude()) {
                    return;
                }
                if (location.getElapsedRealtimeNanos() <= lastRawLocation.getElapsedRealtimeNanos()) {
                    return;
                }
            }
            // Recorded before the accuracy check, so a duplicate of any raw fix is rejected next
            // time, even one that was rejected for accuracy.
            lastRawLocation = location;
            if (!location.hasAccuracy()) {
                return;
            }
            // A fix older than the last one that carried an accuracy is ignored entirely.
            if (lastGpsSignalMs > locationTime)
                return;
            lastGpsSignalMs = locationTime;
            float gpsAccuracy = location.getAccuracy();
            // Accuracy worse than 40 m is poor (2) and never used. The warning is spoken once,
            // only while running, when no alert is active and nothing has been accepted for over
            // 20 s.
            if (gpsAccuracy > 40.0f) {
                if (running && !gpsSignalLost && !gpsBadSignal && locationTime - lastAcceptedMs > 20000L) {
                    if (trackLog != null) {
                        trackLog.writeLine("BadGpsSignal\n");
                    }
                    if (speechAssistant != null) {
                        speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, voiceShortForms ?
                            R.string.speech_gps_bad_signal_short : R.string.speech_gps_bad_signal);
                    }
                    gpsBadSignal = true;
                }
                setGpsStatus(2);
                return;
            }
            // 20 m or better is good (4), up to 40 m fair (3): for example 15 m gives 4 and 30 m
            // gives 3.
            setGpsStatus(gpsAccuracy > 20.0f ? 3 : 4);
            // Kept even when not running, so the first point after a start can be interpolated
            // from it in the first-point branch below.
            lastFilteredLocation = location;
            lastAcceptedMs = locationTime;
            if (!running) {
                return;
            }
            // Auto pause is skipped in a remote race (mode 3).
            if (autoPauseEnabled && workout.getMode() != 3) {
                // Current state (!paused) is passed as the prior, so detectMovement applies
                // different thresholds for stopping and starting.
                boolean moving = detectMovement(location, !paused);
                if (!moving && !paused) {
                    if (trackLog != null) {
                        trackLog.writeLine("AutoPause\n");
                    }
                    autoPause(location);
                } else if (moving && paused && autoResumeOnRun) {
                    if (trackLog != null) {
                        trackLog.writeLine("AutoResume\n");
                    }
                    resumeRun();
                }
            }
            // While paused, the fix still updates GPS status and auto-resume but adds nothing to
            // distance or to recentLocations.
            if (paused) {
                return;
            }
            // The restoration message is spoken once, on the first fix accepted while running
            // after a loss or bad-signal alert.
            if (gpsSignalLost || gpsBadSignal) {
                if (trackLog != null) {
                    trackLog.writeLine("GpsSignalRestored\n");
                }
                if (speechAssistant != null) {
                    speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, voiceShortForms ?
                        R.string.speech_gps_restored_short : R.string.speech_gps_restored);
                }
                gpsSignalLost = false;
                gpsBadSignal = false;
            }
            // recentLocations is kept newest first; the smoothing loop and pause both read from
            // the front.
            recentLocations.addFirst(location);
        }
        List<RoutePointList> segments = workout.getSegments();
        // Null right after startRun, resumeRun or a detected pace change; the else branch then
        // handles the first point and opens a new route segment.
        RaceProgress lastSample = recentSamples.peekLast();
        long sampleTime;
        long fixTime;
        float speed;
        double longitude;
        float accuracy;
        double altitude;
        long movingTime;
        double latitude;
        if (lastSample != null) {
            if (isGpsReceiverTick) {
                // Weighted average of recent locations, weighted by inverse accuracy.
                int validPointCount = 0;
                // Each location weighs 1/max(accuracy, 1), so a 5 m fix counts twice as much as a
                // 10 m fix. accuracy ends as the worst accuracy among the points used.
                float speedSum = 0.0f;
                accuracy = 1.0f;
                double locationTimeSum = 0;
                double longitudeSum = 0;
                double fixTimeSum = 0;
                double latitudeSum = 0;
                double weightSum = 0;
                double altitudeSum = 0;
                for (Location testLocation : recentLocations) {
                    long recentTime = testLocation.getElapsedRealtimeNanos() / 1000000L;
                    long age = locationTime - recentTime;
                    // A location older than 60 s stops the walk without being used; decrementing
                    // the count makes the trimming below also drop it.
                    if (age > 60000L) {
                        validPointCount--;
                        break;
                    }
                    float recentAccuracy = testLocation.getAccuracy();
                    if (recentAccuracy > accuracy) {
                        accuracy = recentAccuracy;
                    }
                    double weight = 1.0f / Math.max(recentAccuracy, 1.0f);
                    weightSum += weight;
                    locationTimeSum += recentTime * weight;
                    fixTimeSum += testLocation.getTime() * weight;
                    longitudeSum += testLocation.getLongitude() * weight;
                    latitudeSum += testLocation.getLatitude() * weight;
                    speedSum = (float) (speedSum + testLocation.getSpeed() * weight);
                    altitudeSum += testLocation.getAltitude() * weight;
                    // The walk stops once more than five points are used and the current one is
                    // over 4.9 s old. Example with 1 s fixes: ages 0 to 6 s are all averaged and
                    // the walk stops at the seventh location.
                    if (age > 4900L && validPointCount > 5) {
                        break;
                    }
                    validPointCount++;
                }
                int unfilteredRecentLocationsSize = recentLocations.size();
                // The walk used every stored location without stopping early, so there is not yet
                // enough history and no point is produced.
                if (unfilteredRecentLocationsSize == validPointCount)
                    return;
                // Drops the stored locations past the ones just averaged. In the 1 s example, with
                // eight stored locations one is removed, leaving the seven that were averaged.
                for (int obsoleteLocationCount = unfilteredRecentLocationsSize - validPointCount - 1;
                     obsoleteLocationCount > 0; obsoleteLocationCount--) {
                    recentLocations.removeLast();
                }
                speed = (float) (speedSum / weightSum);
                longitude = longitudeSum / weightSum;
                altitude = altitudeSum / weightSum;
                latitude = latitudeSum / weightSum;
                fixTime = (long) (fixTimeSum / weightSum);
                // Smoothed time of the current position.
                locationTime = (long) (locationTimeSum / weightSum);
            } else {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                speed = location.getSpeed();
                accuracy = location.getAccuracy();
                altitude = location.getAltitude();
                fixTime = location.getTime();
            }
            long lastTimeMs = lastSample.getTimestamp();
            long elapsedTimeMs = locationTime - lastTimeMs;
            // The smoothed time can lag behind the previous point; such a location is dropped
            // rather than stepping back in time.
            if (elapsedTimeMs <= 0L) {
                return;
            }
            // elapsedMs follows the latest point rather than the clock; speakStatus and the
            // projections use it.
            elapsedMs = locationTime - startTimeMs;
            float lastAccuracy = lastSample.getAccuracy();
            // Whole seconds since the last point, capped at 9, index both factor tables: 2,500 ms
            // gives index 2.
            int speedCheckWindow = Math.min((int) (elapsedTimeMs / 1000L), 9);
            // Accuracy gate: the factor times the new accuracy must not exceed the last point's
            // accuracy. Example: 2 s gives factor 0.7, so 12 m against 8 m gives 8.4 and is
            // rejected; from 9 s on the factor is 0 and any accuracy passes.
            if (isGpsReceiverTick && accuracyFactors[speedCheckWindow] * accuracy > lastAccuracy) {
                return;
            }
            // Compute distance delta with the latest processed point.
            Location.distanceBetween(latitude, longitude, lastSample.getLatitude(),
                lastSample.getLongitude(), distanceBuffer);
            // distanceBetween writes the metres between the new position and the last point into
            // element 0.
            float distanceDelta = distanceBuffer[0];
            if (distanceDelta == 0.0F) {
                return;
            }
            // Movement gate: the step must reach the sum of both accuracies times the speed
            // factor. Example: 6 m and 8 m at 4 s give factor 0.7 and need 9.8 m; from 9 s on any
            // positive step passes.
            if (isGpsReceiverTick && distanceDelta < (lastAccuracy + accuracy) * speedFactors[speedCheckWindow]) {
                return;
            }
            float lastDistance = lastSample.getDistance();
            float lastSpeedDistance = lastSample.getDistanceFromSpeed();
            float newTotalDistance = lastDistance + distanceDelta;
            // Second distance estimate from the reported speed times the interval, falling back to
            // the geometric step when speed is 0; pace change detection requires both estimates to
            // agree.
            float speedDistance = lastSpeedDistance + (speed == 0.0F ? distanceDelta : elapsedTimeMs / 1000.0F * speed);
            workout.setDistance(newTotalDistance);
            workout.setDistanceFromSpeed(speedDistance);
            int raceTrackerMode = workout.getMode();
            long finishTime;
            boolean finished;
            // Finish is detected in the step that crosses the race distance, and its time is
            // interpolated within the step. Example: last 9,990 m, step 20 m over 4,000 ms puts
            // the finish 2,000 ms after the last point, measured from startTimeMs.
            if (raceTrackerMode != 0 && lastDistance < workout.getRaceMetres() && newTotalDistance >= workout.getRaceMetres()) {
                float distanceDifference = workout.getRaceMetres() - lastDistance;
                finishTime = lastTimeMs - startTimeMs + Math.round(distanceDifference / distanceDelta * elapsedTimeMs);
                workout.setFinishTime(finishTime);
                workout.setFinished(true);
                if (raceTrackerMode == 3) {
                    notifyStateChanged();
                }
                notifyPreferencesChanged();
                finished = true;
            } else {
                finished = false;
                finishTime = 0L;
            }
            float distanceKm = newTotalDistance / 1000.0F;
            int lapIndex;
            boolean lapCompleted;
            long lapTime;
            long splitTime;
            // Kilometre splits are tracked in every unit setting; only metric units turn a
            // crossing into a lap announcement. Example: last 980 m, step 40 m over 8,000 ms
            // places the 1 km mark 4,000 ms after the last point.
            if (lastKmIndex < (int) Math.floor(distanceKm)) {
                lapIndex = (int) Math.floor(distanceKm);
                long kmTimestamp = lastTimeMs + Math.round((lapIndex * 1000.0F - lastDistance) / distanceDelta
                    * elapsedTimeMs);
                splitTime = kmTimestamp - startTimeMs;
                // When one step crosses more than one kilometre, the lap time is 0 because no
                // single lap can be measured.
                if (lapIndex == lastKmIndex + 1) {
                    lapTime = kmTimestamp - lastKmTimeMs;
                } else {
                    lapTime = 0L;
                }
                workout.setKmTime(lapTime);
                lastKmIndex = lapIndex;
                lastKmTimeMs = kmTimestamp;
                if (workout.getUnits() == 0) {
                    lapCompleted = true;
                } else {
                    lapCompleted = false;
                    lapIndex = 0;
                    lapTime = 0L;
                }
            } else {
                lapCompleted = false;
                lapIndex = 0;
                lapTime = 0L;
                splitTime = 0L;
            }
            double distanceMiles = newTotalDistance / 1609.344;
            // Mile splits are tracked the same way, with 1,609.344 m per mile; imperial units take
            // the mile values as the lap.
            if (lastMileIndex < (int) Math.floor(distanceMiles)) {
                int mileIndex = (int) Math.floor(distanceMiles);
                long mileTimestamp = lastTimeMs + Math.round(((float) (mileIndex * 1609.344) - lastDistance)
                    / distanceDelta * elapsedTimeMs);
                splitTime = mileTimestamp - startTimeMs;
                long mileLapTime;
                if (mileIndex == lastMileIndex + 1) {
                    mileLapTime = mileTimestamp - lastMileTimeMs;
                } else {
                    mileLapTime = 0L;
                }
                workout.setMileTime(mileLapTime);
                lastMileIndex = mileIndex;
                lastMileTimeMs = mileTimestamp;
                if (workout.getUnits() == 1) {
                    lapIndex = mileIndex;
                    lapTime = mileLapTime;
                    lapCompleted = true;
                }
            }
            if (lapCompleted) {
                notifyLapCompleted();
            }
            // With extended lap speech, a finish in this step is spoken first, then the lap number
            // and split, then the lap time from the second lap on when it was measured.
            if (lapCompleted && voiceExtendedLap) {
                if (speechAssistant != null) {
                    if (finished) {
                        speechAssistant.speakFinishTime(TextToSpeech.QUEUE_ADD, finishTime, false, voiceShortForms);
                    }
                    speechAssistant.speakLap(TextToSpeech.QUEUE_ADD, lapIndex, splitTime, workout.getUnits(),
                        voiceShortForms);
                }
                if (lapTime != 0L) {
                    if (speechAssistant != null && lapIndex > 1) {
                        speechAssistant.speakLapTime(TextToSpeech.QUEUE_ADD, lapTime, workout.getUnits(),
                            voiceShortForms);
                    }
                }
            } else {
                if (speechAssistant != null && finished) {
                    speechAssistant.speakFinishTime(TextToSpeech.QUEUE_ADD, finishTime, true, voiceShortForms);
                }
            }
            // Keep the points of the last two minutes.
            Iterator<RaceProgress> iterator = recentSamples.descendingIterator();
            // Walks from the newest point back and keeps the first point older than 120 s as well,
            // so the oldest point left covers at least two minutes whenever enough history exists.
            int keptCount = 0;
            while (iterator.hasNext()) {
                RaceProgress sample = iterator.next();
                keptCount++;
                if (locationTime - sample.getTimestamp() > 120000L) {
                    break;
                }
            }
            for (int removeCount = recentSamples.size() - keptCount; removeCount > 0; removeCount--) {
                recentSamples.removeFirst();
            }
            RaceProgress oldestSample = recentSamples.peekFirst();
            // Pace in ms per km over the kept window; skipped when no distance was gained.
            // Example: 120,000 ms over 500 m gives 240,000, 4:00 per km.
            if (oldestSample != null && !(newTotalDistance <= oldestSample.getDistance())) {
                long pace = (long) ((locationTime - oldestSample.getTimestamp())
                    / ((newTotalDistance - oldestSample.getDistance()) / 1000.0F));
                // voiceFrequency picks the announcement interval from these arrays and must be 0
                // to 4. The imperial values are 1/8, 1/4, 1/2, 1 and 3/4 mile.
                float[] announceDistances = {200.0F, 250.0F, 500.0F, 1000.0F, 750.0F};
                double[] announceDistancesImperial = {201.168, 402.336, 804.672, 1609.344, 1207.008};
                boolean paceAnnounced = false;
                // Pace is spoken when the step crosses a multiple of the interval. Example: 1,000
                // m interval, last 1,990 m and new 2,005 m crosses 2,000 m.
                if (workout.getUnits() == 0 && Math.floor(lastDistance / announceDistances[voiceFrequency])
                        < Math.floor(newTotalDistance / announceDistances[voiceFrequency])
                    || workout.getUnits() == 1 && Math.floor(lastDistance / announceDistancesImperial[voiceFrequency])
                        < Math.floor(newTotalDistance / announceDistancesImperial[voiceFrequency])) {
                    if (speechAssistant != null) {
                        speechAssistant.speakPace(TextToSpeech.QUEUE_ADD, pace, workout.getPaceFormat(),
                            lapCompleted && voiceExtendedLap, voiceShortForms);
                    }
                    paceAnnounced = true;
                }
                float kmFraction = distanceKm - lastKmIndex;
                // Pace of the current split from the time since the last kilometre mark: 0.4 km in
                // 100,000 ms gives 250,000 ms per km. Zero right at a mark, to avoid dividing by
                // zero.
                long kmPace = kmFraction > 0.0F ? (long) ((locationTime - lastKmTimeMs) / kmFraction) : 0L;
                workout.setKmPace(kmPace);
                float mileFraction = (float) (distanceMiles - lastMileIndex);
                long milePace = mileFraction > 0.0F ? (long) ((locationTime - lastMileTimeMs) / mileFraction) : 0L;
                workout.setMilePace(milePace);
                if (raceTrackerMode != 0 && !workout.isFinished()) {
                    // Projected finish adds the remaining kilometres at the current pace. Example:
                    // 10,000 m race, at 7,500 m with 240,000 ms per km adds 2.5 × 240,000 =
                    // 600,000 ms.
                    long projectedTime = elapsedMs + (long) ((workout.getRaceMetres() - newTotalDistance) / 1000.0F * pace);
                    workout.setProjectedTime(projectedTime);
                    if (raceTrackerMode == 1) {
                        if (speechAssistant != null && paceAnnounced) {
                            speechAssistant.speakProjectedTime(TextToSpeech.QUEUE_ADD, projectedTime, voiceShortForms);
                        }
                    } else if (raceTrackerMode == 2) {
                        // Planned lap times are spoken only with a negative split, when each lap's
                        // planned time differs; with an even plan startRun speaks the single
                        // planned pace once.
                        if (speechAssistant != null && lapCompleted && workout.getNegativeSplit() > 0.0) {
                            long plannedLapTime;
                            if (workout.getUnits() == 0) {
                                plannedLapTime = plannedTimeAt((lastKmIndex + 1) * 1000.0F)
                                    - plannedTimeAt(lastKmIndex * 1000.0F);
                            } else {
                                plannedLapTime = plannedTimeAt((float) ((lastMileIndex + 1) * 1609.344))
                                    - plannedTimeAt((float) (lastMileIndex * 1609.344));
                            }
                            speechAssistant.speakPlannedLapTime(TextToSpeech.QUEUE_ADD, plannedLapTime,
                                workout.getUnits(), workout.getPaceFormat(), voiceShortForms);
                        }
                        double plannedDistance = plannedDistanceAt(elapsedMs);
                        // Positive when ahead of plan, rounded to whole seconds. Example: plan
                        // reaches 5,000 m at 1,800,000 ms and elapsed is 1,790,000 ms, giving +10.
                        int timeDifference = (int) ((plannedTimeAt(newTotalDistance) - elapsedMs + 500L) / 1000L);
                        workout.setTimeDifference(timeDifference);
                        workout.setDistanceDifference((float) (newTotalDistance - plannedDistance));
                        if (speechAssistant != null && paceAnnounced) {
                            speechAssistant.speakTimeDifference(TextToSpeech.QUEUE_ADD, timeDifference,
                                voiceShortForms, false);
                        }
                    } else if (workout.getMode() == 3) {
                        // Remote race status is refreshed on every point, so its announcement
                        // reflects the latest server data.
                        updateRemoteRaceStatus(elapsedMs, newTotalDistance);
                        if (speechAssistant != null && paceAnnounced) {
                            int remoteStatus = workout.getRemoteStatus();
                            if (remoteStatus == 0) {
                                speechAssistant.speakTimeDifference(TextToSpeech.QUEUE_ADD,
                                    workout.getTimeDifference(), voiceShortForms, true);
                            } else if (remoteStatus == 1) {
                                speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, voiceShortForms
                                    ? R.string.speech_assistant_connection_problems_short
                                    : R.string.speech_assistant_connection_problems);
                            } else if (remoteStatus == 2) {
                                speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, voiceShortForms
                                    ? R.string.speech_assistant_opponent_problems_short
                                    : R.string.speech_assistant_opponent_problems);
                            }
                        }
                    }
                }
                workout.setPace(pace);
                if (detectPaceChange) {
                    // Find the oldest points within each window and within each doubled window.
                    Iterator<RaceProgress> samples = recentSamples.descendingIterator();
                    // The deque is non-empty because oldestSample was found, so this first next()
                    // cannot fail.
                    RaceProgress sample = samples.next();
                    long sampleAge = locationTime - sample.getTimestamp();
                    int windowIndex = 0;
                    int doubleWindowIndex = 0;
                    int sampleCount = 1;
                    while (samples.hasNext()) {
                        // Windows are filled in order of length. A point becomes a window's start
                        // once enough points have been counted and it is old enough, and the same
                        // point may start several windows before the walk moves to an older one.
                        // Doubled windows need twice the count and age.
                        if (windowIndex < windowStarts.length && sampleCount >= paceWindowCounts[windowIndex]
                            && sampleAge >= paceWindowsMs[windowIndex]) {
                            windowStarts[windowIndex] = sample;
                            windowIndex++;
                            continue;
                        }
                        if (doubleWindowIndex < doubleWindowStarts.length
                            && sampleCount >= paceWindowCounts[doubleWindowIndex] * 2
                            && sampleAge >= paceWindowsMs[doubleWindowIndex] * 2L) {
                            doubleWindowStarts[doubleWindowIndex] = sample;
                            doubleWindowIndex++;
                            continue;
                        }
                        sample = samples.next();
                        sampleAge = locationTime - sample.getTimestamp();
                        sampleCount++;
                    }
                    // Windows never reached take the oldest point visited, so every slot holds a
                    // point before the ratios are computed.
                    while (windowIndex < windowStarts.length) {
                        windowStarts[windowIndex] = sample;
                        windowIndex++;
                    }
                    while (doubleWindowIndex < doubleWindowStarts.length) {
                        doubleWindowStarts[doubleWindowIndex] = sample;
                        doubleWindowIndex++;
                    }
                    for (int window = 0; window < paceWindowsMs.length; window++) {
                        long windowTime = locationTime - windowStarts[window].getTimestamp();
                        long doubleWindowTime = locationTime - doubleWindowStarts[window].getTimestamp();
                        float windowTimeValue = windowTime;
                        // Paces here are ms per metre over each window and its doubled window,
                        // computed both from geometric distance and from speed distance.
                        float windowPace = windowTimeValue / (newTotalDistance - windowStarts[window].getDistance());
                        float doubleWindowTimeValue = doubleWindowTime;
                        float doubleWindowPace = doubleWindowTimeValue
                            / (newTotalDistance - doubleWindowStarts[window].getDistance());
                        float windowSpeedPace = windowTimeValue / (speedDistance - windowStarts[window].getDistanceFromSpeed());
                        float doubleWindowSpeedPace = doubleWindowTimeValue
                            / (speedDistance - doubleWindowStarts[window].getDistanceFromSpeed());
                        // Ratio of the recent window's pace to the average of both: above 1 the
                        // recent part is slower. Example with a 0.095 threshold: 320 against 250
                        // gives 320/285 ≈ 1.12, a slowdown; 300 against 250 gives about 1.09, no
                        // change.
                        float paceRatio = windowPace / ((windowPace + doubleWindowPace) / 2.0F);
                        float speedPaceRatio = windowSpeedPace / ((doubleWindowSpeedPace + windowSpeedPace) / 2.0F);
                        double threshold = paceChangeThresholds[window];
                        if ((windowPace < 600000.0F || doubleWindowPace < 600000.0F)
                            && paceRatio > threshold + 1.0 && speedPaceRatio > threshold + 1.0) {
                            if (trackLog != null) {
                                trackLog.writeLine("PaceChange\tdown\t" + String.valueOf(paceWindowsMs[window]) + "\t"
                                    + String.valueOf(paceRatio) + "\t" + String.valueOf(speedPaceRatio) + "\n");
                            }
                            if (speechAssistant != null) {
                                speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, R.string.speech_pace_change_down);
                            }
                        } else if (paceRatio < 1.0 - threshold && speedPaceRatio < 1.0 - threshold) {
                            if (trackLog != null) {
                                trackLog.writeLine("PaceChange\tup\t" + String.valueOf(paceWindowsMs[window]) + "\t"
                                    + String.valueOf(paceRatio) + "\t" + String.valueOf(speedPaceRatio) + "\n");
                            }
                            if (speechAssistant != null) {
                                speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, R.string.speech_pace_change_up);
                            }
                        } else {
                            continue;
                        }
                        // Only the shortest window that shows a change is reported; clearing the
                        // points restarts pace measurement, and the next kept location goes
                        // through the first-point branch.
                        recentSamples.clear();
                        break;
                    }
                }
            } else {
                // No older point with less distance exists, so pace is reported as 0.
                workout.setPace(0L);
            }
            // Moving time grows only by the intervals between consecutive points, so time before
            // the first point after a start or resume is not counted.
            movingTime = workout.getMovingTime() + elapsedTimeMs;
            workout.setMovingTime(movingTime);
            sampleTime = locationTime;
        } else {
            // First point after start or resume.
            sampleTime = resumeTimeMs;
            // A start without a resume leaves resumeTimeMs at 0, so the start time is the anchor.
            if (sampleTime == 0L) {
                sampleTime = startTimeMs;
            }
            // A fix from before the start or resume moment is ignored.
            if (locationTime < sampleTime) {
                return;
            }
            long previousTime;
            if (previousFilteredLocation != null) {
                previousTime = previousFilteredLocation.getElapsedRealtimeNanos() / 1000000L;
            } else {
                previousTime = 0L;
            }
            long interval;
            // The position at the anchor moment is interpolated between the previously kept
            // location and this one, when the previous one is not after the anchor and the gap is
            // at most 50 s.
            if (previousFilteredLocation != null && previousTime <= sampleTime
                && (interval = locationTime - previousTime) <= 50000L) {
                // Interpolate the position at the start time.
                double weight = (double) (sampleTime - previousTime) / interval;
                // Example: previous fix 1,000 ms before the anchor and this one 500 ms after gives
                // an interval of 1,500 and a weight of about 0.67 for this location.
                double previousWeight = 1.0 - weight;
                longitude = location.getLongitude() * weight + previousFilteredLocation.getLongitude() * previousWeight;
                latitude = location.getLatitude() * weight + previousFilteredLocation.getLatitude() * previousWeight;
                speed = (float) (location.getSpeed() * weight + previousFilteredLocation.getSpeed() * previousWeight);
                altitude = location.getAltitude() * weight + previousFilteredLocation.getAltitude() * previousWeight;
                fixTime = (long) (weight * location.getTime()) + (long) (previousWeight * previousFilteredLocation.getTime());
                accuracy = (float) (location.getAccuracy() * weight + previousFilteredLocation.getAccuracy() * previousWeight);
            } else {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                speed = location.getSpeed();
                accuracy = location.getAccuracy();
                altitude = location.getAltitude();
                fixTime = location.getTime();
            }
            movingTime = workout.getMovingTime();
            // Both pause references are reset once used, so a later first point anchors to
            // startTimeMs.
            pauseStartMs = 0L;
            resumeTimeMs = 0L;
            // Every start and resume opens a new route segment. Adding the point below relies on
            // this branch having run first.
            segments.add(new RoutePointList());
        }
        RaceProgress point = new RaceProgress(sampleTime, fixTime, movingTime, longitude, latitude, speed, accuracy,
            altitude, workout.getDistance(), workout.getDistanceFromSpeed());
        if (trackLog != null) {
            trackLog.writePoint(point);
        }
        recentSamples.addLast(point);
        segments.get(segments.size() - 1).add(point);
        // In a remote race each point's time since start and distance go both into the full
        // history, used for comparison, and into the queue for the next upload.
        if (workout.getMode() == 3) {
            Opponent.Progress progress = new Opponent.Progress(sampleTime - startTimeMs, workout.getDistance());
            progressHistory.add(progress);
            pendingProgress.add(progress);
        }
        notifySplitsChanged();
        // The foreground notification is rebuilt on every point with the current pace and
        // distance.
        startForeground(1, notifier.buildNotification(false, workout.getPaceInUnit(), workout.getPaceFormat(),
            workout.getDisplayDistance(), workout.getUnits()));
    }

    private void notifyGoogleTtsMissing() {
        for (ServiceListener listener : listeners) {
            listener.onGoogleTtsMissing();
        }
    }

    /**
     * Moves queued points into the upload buffer, which still holds any points from a failed
     * attempt, and sends them all. A time of -1 anywhere in the buffer makes this the final upload
     * that leaves the race.
     */
    private void uploadProgress() {
        uploadBuffer.addAll(pendingProgress);
        pendingProgress.clear();
        ArrayList<ProgressRequest.ProgressSample> points = new ArrayList<>(uploadBuffer.size());
        boolean finalUpload = false;
        for (Opponent.Progress progress : uploadBuffer) {
            points.add(new ProgressRequest.ProgressSample(progress.getTime(), progress.getDistance()));
            if (progress.getTime() == -1L) {
                finalUpload = true;
            }
        }
        List<Opponent> opponents = workout.getOpponents();
        ArrayList<ProgressRequest.OpponentRequest> entries = new ArrayList<>(opponents.size());
        for (Opponent opponent : opponents) {
            entries.add(new ProgressRequest.OpponentRequest(opponent.getId(), 0L));
        }
        ProgressRequest request = new ProgressRequest(remoteKey, points, entries);
        // Uploading (6) lasts until the task returns; a leave requested meanwhile is queued and
        // sent afterwards by scheduleProgressUpload.
        raceState = 6;
        new RaceUploadTask(finalUpload).execute(request);
    }

    private void notifyGpsStateChanged() {
        for (ServiceListener listener : listeners) {
            listener.onGpsStateChanged();
        }
    }

    private void notifyLocationChanged(Location location) {
        for (ServiceListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    private void notifyLapCompleted() {
        for (ServiceListener listener : listeners) {
            listener.onLapCompleted();
        }
    }

    private void requestLocationUpdates() {
        // Fixes are requested every 1000 ms with no minimum distance.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            // Fixes are delivered to this service's onLocationChanged, and GPS status events to
            // onGpsStatusChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, this);
            locationManager.addGpsStatusListener(this);
            locationUpdatesRequested = true;
            // Waiting (1) when GPS is switched on, disabled (0) otherwise.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                setGpsStatus(1);
            } else {
                setGpsStatus(0);
            }
        } else {
            // Without permission the status becomes 7 and the flag stays false, so
            // onLocationPermissionGranted can register later.
            locationUpdatesRequested = false;
            setGpsStatus(7);
        }
    }

    private void notifySplitsChanged() {
        for (ServiceListener listener : listeners) {
            listener.onSplitsChanged();
        }
    }

    private void notifyEmbeddedVoiceMissing(Locale locale) {
        for (ServiceListener listener : listeners) {
            listener.onEmbeddedVoiceMissing(locale);
        }
    }

    private void notifyPreferencesChanged() {
        for (ServiceListener listener : listeners) {
            listener.onPreferencesChanged();
        }
    }

    /**
     * Runs after every ready response that does not start a countdown. A queued leave goes first,
     * then a queued ready is sent at once, otherwise the next ready request waits the
     * server-provided interval.
     */
    private void scheduleReady() {
        if (stopRaceQueued) {
            leaveRemoteRace();
            stopRaceQueued = false;
        } else if (readyQueued) {
            countdownHandler.post(readyRunnable);
            readyQueued = false;
        } else {
            countdownHandler.postDelayed(readyRunnable, raceClient.getWaitForOpponentsInterval());
        }
    }

    private void notifyStateChanged() {
        for (ServiceListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    /**
     * Runs after each progress response and at race start. A queued leave wins; the callers have
     * just set raceState to 5, so leaveRemoteRace sends the final upload instead of queueing
     * again.
     */
    private void scheduleProgressUpload() {
        if (stopRaceQueued) {
            leaveRemoteRace();
            stopRaceQueued = false;
        } else {
            // nextLong can be negative, so the delay falls between interval - jitter and interval
            // + jitter. getWaitForProgressVarInterval must not be 0, or the remainder throws.
            long delayMs = raceClient.getWaitForProgressMinInterval() + random.nextLong() % raceClient.getWaitForProgressVarInterval();
            // Example: a minimum of 5,000 ms and a variable part of 2,000 ms give a delay between
            // 3,001 and 6,999 ms.
            countdownHandler.postDelayed(uploadRunnable, delayMs);
        }
    }

    private void notifyOpponentsChanged() {
        for (ServiceListener listener : listeners) {
            listener.onOpponentsChanged();
        }
    }

    /**
     * Listeners are told only when the status actually changes, so repeated fixes of the same
     * quality cause no callbacks.
     */
    private void setGpsStatus(int status) {
        if (gpsStatus == status) {
            return;
        }
        gpsStatus = status;
        notifyGpsStateChanged();
    }

    private void notifyTimerUpdated() {
        for (ServiceListener listener : listeners) {
            listener.onTimerUpdated();
        }
    }

    private void notifyInitFailed() {
        for (ServiceListener listener : listeners) {
            listener.onInitFailed();
        }
    }

    private void notifyLocaleUnavailable(Locale locale) {
        for (ServiceListener listener : listeners) {
            listener.onLocaleUnavailable(locale);
        }
    }

    private void notifyWorkoutChanged(Workout newWorkout) {
        for (ServiceListener listener : listeners) {
            listener.onWorkoutChanged(newWorkout);
        }
    }

    /**
     * Speaks a status summary on request. It returns false when not running or speech is not
     * ready. The summary flushes the queue; pace and the mode-specific figure are added only while
     * not paused.
     */
    private boolean speakStatus() {
        if (running) {
            if (speechAssistant != null && speechAssistant.isReady()) {
                speechAssistant.speakSummary(TextToSpeech.QUEUE_FLUSH, workout.getDisplayDistance(), elapsedMs,
                    workout.getUnits(), voiceShortForms);
                if (!paused) {
                    speechAssistant.speakPace(TextToSpeech.QUEUE_ADD, workout.getPace(), workout.getPaceFormat(),
                        true, voiceShortForms);
                    if (workout.getMode() == 1) {
                        speechAssistant.speakProjectedTime(TextToSpeech.QUEUE_ADD, workout.getProjectedTime(),
                            voiceShortForms);
                    } else if (workout.getMode() == 2) {
                        speechAssistant.speakTimeDifference(TextToSpeech.QUEUE_ADD, workout.getTimeDifference(),
                            voiceShortForms, false);
                    } else if (workout.getMode() == 3) {
                        speechAssistant.speakTimeDifference(TextToSpeech.QUEUE_ADD, workout.getTimeDifference(),
                            voiceShortForms, true);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void notifyWorkoutSaved(long workoutId) {
        for (ServiceListener listener : listeners) {
            listener.onWorkoutSaved(workoutId);
        }
    }

    private void notifyPauseChanged() {
        for (ServiceListener listener : listeners) {
            listener.onPauseChanged();
        }
    }

    /**
     * Sending ready (3) lasts until the task returns. Each request carries the current ready flag,
     * and repeated requests act as polling until the server returns a start time.
     */
    private void sendReady() {
        raceState = 3;
        notifyStateChanged();
        ReadyRequest request = new ReadyRequest(remoteKey, ready);
        new RemoteRaceStartTask().execute(request);
    }

    /** Decides whether the runner is moving, based on the recent auto-pause locations. */
    private boolean detectMovement(Location location, boolean moving) {
        // Walks stored locations from newest back, summing both path distance and a speed-based
        // distance from the average of each pair's speeds times their interval (5e-10 converts ns
        // to s and halves). The walk stops at the first location at least 5 s older than the
        // current one once three steps are counted.
        long nowNanos = location.getElapsedRealtimeNanos();
        Iterator<Location> iterator = autoPauseLocations.iterator();
        float distance = 0.0F;
        Location newerLocation = location;
        long spanNanos = 0L;
        float speedDistance = 0.0F;
        float maxAccuracy = 0.0F;
        int count = 0;
        while (iterator.hasNext()) {
            Location olderLocation = iterator.next();
            float step = newerLocation.distanceTo(olderLocation);
            distance += step;
            if (olderLocation.hasSpeed() && newerLocation.hasSpeed()) {
                speedDistance = (float) (speedDistance + (olderLocation.getSpeed() + newerLocation.getSpeed())
                    * ((newerLocation.getElapsedRealtimeNanos() - olderLocation.getElapsedRealtimeNanos()) * 5e-10));
            } else {
                speedDistance += step;
            }
            float accuracy = olderLocation.getAccuracy();
            if (maxAccuracy < accuracy) {
                maxAccuracy = accuracy;
            }
            spanNanos = nowNanos - olderLocation.getElapsedRealtimeNanos();
            if (spanNanos >= 5000000000L && count >= 3) {
                break;
            }
            count++;
            newerLocation = olderLocation;
        }
        int size = autoPauseLocations.size();
        autoPauseLocations.addFirst(location);
        // The walk used every stored location without reaching 5 s and three steps, so the state
        // is returned unchanged. With 1 s fixes, five stored locations are needed before a
        // decision.
        if (size == count) {
            return moving;
        }
        for (int removeCount = size - count - 1; removeCount > 0; removeCount--) {
            autoPauseLocations.removeLast();
        }
        // Speeds below are in km/h.
        float timeFactor = spanNanos / 3.6E09F;
        // Metres over span/3.6 s gives km/h: 10 m over 5 s is 7.2 km/h.
        float speed = distance / timeFactor;
        float speedFromSpeed = speedDistance / timeFactor;
        if (trackLog != null) {
            trackLog.writeLine("AutoPauseTest\t" + String.valueOf(size) + "\t" + String.valueOf(count) + "\t"
                + String.valueOf(spanNanos) + "\t" + String.valueOf(maxAccuracy) + "\t" + String.valueOf(speed) + "\t"
                + String.valueOf(speedFromSpeed) + "\n");
        }
        if (moving) {
            // Hysteresis: a moving runner stops below 2.2 − 0.02×accuracy km/h (2.0 at 10 m), a
            // stopped one restarts above 5 + 0.02×accuracy (5.2 at 10 m); both estimates must
            // agree, and the accuracy is the worst among the older locations walked.
            float threshold = -0.02F * maxAccuracy + 2.2F;
            if (speed < threshold && speedFromSpeed < threshold) {
                return false;
            }
        }
        if (!moving) {
            float threshold = maxAccuracy * 0.02F + 5.0F;
            if (speed > threshold && speedFromSpeed > threshold) {
                return true;
            }
        }
        return moving;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * In waiting (2) or racing (5), pending race callbacks are cancelled and the final marker (-1,
     * -1) is uploaded at once with a fresh failure count. While a request is in flight (3 or 6)
     * the leave is queued for when it returns; in joining (1), countdown (4) or no race (0)
     * nothing happens.
     */
    public void leaveRemoteRace() {
        int state = this.raceState;
        if (state != 2 && state != 5) {
            if (state == 3 || state == 6) {
                stopRaceQueued = true;
            }
        } else {
            countdownHandler.removeCallbacksAndMessages(null);
            pendingProgress.add(new Opponent.Progress(-1L, -1.0F));
            uploadFailures = 0;
            uploadProgress();
        }
    }

    /**
     * Maps the service's intent actions to requests; returns false for unknown actions and for
     * requests that did nothing.
     */
    public boolean handleAction(String action) {
        switch (action) {
            case "com.eltato.pacecontrol.ACTION_VOICE_FEEDBACK":
                return requestVoiceFeedback();
            case "com.eltato.pacecontrol.ACTION_START_PAUSE":
                return requestStartPause();
            case "com.eltato.pacecontrol.ACTION_RESET_PACE":
                return requestPaceReset();
            case "com.eltato.pacecontrol.ACTION_PAUSE":
                return requestPause();
            case "com.eltato.pacecontrol.ACTION_START":
                return requestStart();
            default:
                return false;
        }
    }

    /**
     * Registers location updates after permission is granted, if the earlier attempt in onCreate
     * was refused.
     */
    public void onLocationPermissionGranted() {
        if (!locationUpdatesRequested) {
            requestLocationUpdates();
        }
    }

    /**
     * Media button events go to the notifier, which decides what they trigger.
     */
    public boolean handleMediaButton(KeyEvent event) {
        return notifier.onMediaKey(event);
    }

    /**
     * A remote race cannot be paused before the finish; the refusal is spoken and true is still
     * returned because the request was handled.
     */
    public boolean requestPause() {
        if (running && !paused) {
            if (workout.getMode() == 3 && !workout.isFinished()) {
                if (speechAssistant != null) {
                    speechAssistant.speakResource(TextToSpeech.QUEUE_FLUSH,
                        R.string.speech_remote_race_cannot_be_paused);
                }
                return true;
            }
            pause();
            return true;
        }
        return false;
    }

    public boolean requestPaceReset() {
        return resetCurrentPace();
    }

    /**
     * Starts a new run when none is running, resumes a paused one, and returns false for a run
     * already in progress.
     */
    public boolean requestStart() {
        if (!running) {
            startRun(false);
        } else {
            if (!paused) {
                return false;
            }
            resumeRun();
        }
        return true;
    }

    /**
     * Toggles between pause and start or resume, using the same checks as the two separate
     * requests.
     */
    public boolean requestStartPause() {
        if (running && !paused) {
            return requestPause();
        }
        return requestStart();
    }

    public boolean requestVoiceFeedback() {
        return speakStatus();
    }

    /**
     * Manual pause using the newest smoothed location, with auto-resume off so movement does not
     * restart the run.
     */
    public void pause() {
        pauseRun(recentLocations.peekFirst(), false);
    }

    /**
     * In waiting (2), the pending retry is cancelled and ready is sent now. While a request is in
     * flight (3) it is queued for scheduleReady. In other states only the flag changes, and the
     * next ready request carries it.
     */
    public void setReady() {
        ready = true;
        int state = this.raceState;
        if (state == 2) {
            countdownHandler.removeCallbacksAndMessages(null);
            sendReady();
        } else if (state == 3) {
            readyQueued = true;
        }
    }

    public void addListener(ServiceListener listener) {
        listeners.add(listener);
    }

    /**
     * Replays the newest location so distance is current, then keeps only the last point, so pace
     * windows and projections restart from here. Returns true whenever a run is in progress.
     */
    public boolean resetCurrentPace() {
        if (running) {
            Location location = recentLocations.peekFirst();
            if (location != null) {
                processLocation(location, false);
                RaceProgress lastSample = recentSamples.peekLast();
                if (lastSample != null) {
                    recentSamples.clear();
                    recentSamples.add(lastSample);
                    recentLocations.clear();
                    workout.setPace(0L);
                    workout.setProjectedTime(0L);
                    notifySplitsChanged();
                }
            }
            if (speechAssistant != null) {
                speechAssistant.speakResource(TextToSpeech.QUEUE_FLUSH, R.string.speech_reset_current_pace);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onLocaleUnavailable(Locale locale) {
        notifyLocaleUnavailable(locale);
    }

    /**
     * Resumes a paused run. Clearing the points and locations makes the next accepted fix a first
     * point anchored at resumeTimeMs.
     */
    public void resumeRun() {
        startForeground(1, notifier.buildNotification(false, workout.getPaceInUnit(), workout.getPaceFormat(),
            workout.getDisplayDistance(), workout.getUnits()));
        wakeLock.acquire();
        recentSamples.clear();
        recentLocations.clear();
        autoPauseLocations.clear();
        resumeTimeMs = SystemClock.elapsedRealtimeNanos() / 1000000L;
        long pauseDurationMs = resumeTimeMs - pauseStartMs;
        // Start and split reference times move forward by the pause length. Example: paused at
        // 600,000 ms and resumed at 660,000 ms shifts them by 60,000 ms, so elapsed and lap times
        // skip the pause.
        startTimeMs += pauseDurationMs;
        lastKmTimeMs += pauseDurationMs;
        lastMileTimeMs += pauseDurationMs;
        pauseStartMs = 0L;
        paused = false;
        autoResumeOnRun = false;
        gpsBadSignal = false;
        gpsSignalLost = false;
        workout.setPace(0L);
        workout.setProjectedTime(0L);
        if (speechAssistant != null) {
            speechAssistant.speakResource(TextToSpeech.QUEUE_FLUSH, R.string.speech_resume);
        }
        // The timer restarts one second later; pauseRun removed the earlier chain.
        handler.postDelayed(tickRunnable, 1000L);
        notifySplitsChanged();
        if (trackLog != null) {
            trackLog.writeLine("Resume\n");
        }
        notifyPauseChanged();
    }

    @Override
    public void onEmbeddedVoiceMissing(Locale locale) {
        notifyEmbeddedVoiceMissing(locale);
    }

    @Override
    public void onInitFailed() {
        notifyInitFailed();
    }

    @Override
    public void onGoogleTtsMissing() {
        notifyGoogleTtsMissing();
    }

    /**
     * Starts a run. With suspended true the run begins paused, and when auto pause is on it waits
     * for movement. startService returns null only when the service cannot be found, which is
     * treated as a programming error.
     */
    public void startRun(boolean suspended) {
        if (startService(new Intent(this, PaceControlService.class)) == null) {
            throw new IllegalStateException();
        }
        serviceActive = true;
        startForeground(1, notifier.buildNotification(suspended, 0L, workout.getPaceFormat(), 0.0F,
            workout.getUnits()));
        wakeLock.acquire();
        // The wall-clock start time doubles as the workout id reported in onWorkoutSaved.
        long currentTimeMillis = System.currentTimeMillis();
        workout.setStartTime(currentTimeMillis);
        workout.setId(currentTimeMillis);
        if (saveLog) {
            trackLog = new TrackLogWriter(this, workout.getLogName());
            // The log begins with a version line and one header line per record type, naming the
            // tab-separated columns that later lines use.
            trackLog.writeLine("// Pace Control - version 1.9.7 (" + String.valueOf(1090701) + ")\n");
            trackLog.writeLine("PathPoint\ttimestamp\ttime\tlongitude\tlatitude\taccuracy\tspeed\taltitude\tdistance\tdistanceFromSpeed\n");
            trackLog.writeLine("Location\telapsedRealtimeNanos\ttime\tlongitude\tlatitude\taccuracy\tspeed\taltitude\n");
            trackLog.writeLine("TimeCallback\tstarted\tpaused\tstartTimestamp\tpauseTimestamp\tnextTick\n");
            trackLog.writeLine("GpsStatusChanged\tevent\n");
            trackLog.writeLine("ProviderStatusChanged\tprovider\tstatus\n");
            trackLog.writeLine("ProviderEnabled\tprovider\n");
            trackLog.writeLine("ProviderDisabled\tprovider\n");
            trackLog.writeLine("AdaptivePaceCalc\ttimestamp\tbaseTimeDelta\tmedTimeDelta\tmedTimeDeltaFromSpeed\trefTimeDelta\tbasePace\tmedPace\trefPace\tbasePaceFromSpeed\tmedPaceFromSpeed\trefPaceFromSpeed\tbaseRatio\tmedRatio\tbaseRatioFromSpeed\tmedRatioFromSpeed\taccuracy\tcount\tthreshold\tcutFlag\n");
            trackLog.writeLine("PaceChange\tdirection\tpaceChangeInterval\tpaceRatio\tpaceFromSpeedRatio\n");
            trackLog.writeLine("AutoPauseTest\tsize\tcount\ttime\taccuracy\tspeed\tspeedFromSpeed\n");
            trackLog.writeLine("SpeechInit\tstatus\tresult\tlocale\n");
            trackLog.writeLine("SpeechStart\tutteranceId\thasFocus\tresult\n");
            trackLog.writeLine("SpeechFinished\terror\tutteranceId\thasFocus\tresult\n");
            trackLog.writeLine("SpeechAudioFocusChange\tfocusChange\thasFocus\tresult\n");
            trackLog.writeLine("SpeechEngine\tengineStatus\trequestedLocale\tvoiceLocale\n");
            trackLog.writeLine("Speak\tmessage\tengineStatus\tutteranceId\tresult\n");
            trackLog.writeLine("MediaKey\tkeyCode\taction\trepeatCount\tflags\tdownTime\tmediaKeyEventTime\n");
        }
        if (speechAssistant != null) {
            speechAssistant.setTrackLog(trackLog);
            if (suspended) {
                speechAssistant.speakResource(TextToSpeech.QUEUE_FLUSH, R.string.speech_start_suspended);
                if (autoPauseEnabled) {
                    speechAssistant.speakResource(TextToSpeech.QUEUE_ADD, R.string.speech_run_to_resume);
                }
            } else {
                speechAssistant.speakResource(TextToSpeech.QUEUE_FLUSH, R.string.speech_start);
            }
            // In planned-pace mode, a negative split announces the first lap's planned time,
            // otherwise the single even planned pace per kilometre.
            if (assistantMode == 2) {
                if (workout.getNegativeSplit() > 0.0) {
                    long plannedLapTime = workout.getUnits() == 0 ? plannedTimeAt(1000.0F) : plannedTimeAt(1609.344F);
                    speechAssistant.speakPlannedLapTime(TextToSpeech.QUEUE_ADD, plannedLapTime, workout.getUnits(),
                        workout.getPaceFormat(), voiceShortForms);
                } else {
                    long plannedPace = plannedTimeAt(1000.0F);
                    speechAssistant.speakPlannedPace(TextToSpeech.QUEUE_ADD, plannedPace, workout.getPaceFormat(),
                        voiceShortForms);
                }
            }
        }
        recentSamples.clear();
        recentLocations.clear();
        autoPauseLocations.clear();
        progressHistory.clear();
        pendingProgress.clear();
        uploadBuffer.clear();
        running = true;
        long nowMs = SystemClock.elapsedRealtimeNanos() / 1000000L;
        // All run timing uses the elapsedRealtime clock in ms, which keeps counting in deep sleep
        // and does not jump with wall-clock changes.
        startTimeMs = nowMs;
        resumeTimeMs = 0L;
        elapsedMs = 0L;
        lastKmIndex = 0;
        lastMileIndex = 0;
        lastKmTimeMs = nowMs;
        lastMileTimeMs = nowMs;
        gpsBadSignal = false;
        gpsSignalLost = false;
        // A suspended start records the pause start now, so resumeRun later subtracts the waiting
        // time from elapsed time.
        if (suspended) {
            paused = true;
            autoResumeOnRun = autoPauseEnabled;
            pauseStartMs = nowMs;
        } else {
            handler.postDelayed(tickRunnable, 1000L);
            paused = false;
            autoResumeOnRun = false;
            pauseStartMs = 0L;
        }
        notifyPauseChanged();
    }

    /**
     * Ends the run. In a remote race, leaveRemoteRace sends the final upload and the service stays
     * in the foreground with a closing message until the upload callbacks stop it; otherwise it
     * stops at once.
     */
    public void stopRun() {
        if (workout.getMode() == 3) {
            leaveRemoteRace();
            startForeground(1, notifier.buildMessageNotification(R.string.remote_race_notification_close));
        } else {
            stopForeground(true);
            wakeLock.release();
            stopSelf();
            serviceActive = false;
        }
        running = false;
        paused = false;
        autoResumeOnRun = false;
        if (speechAssistant != null) {
            speechAssistant.speakResource(TextToSpeech.QUEUE_FLUSH, R.string.speech_stop);
            speechAssistant.setTrackLog(null);
        }
        handler.removeCallbacks(tickRunnable);
        if (trackLog != null) {
            trackLog.close();
            trackLog = null;
        }
        notifyPauseChanged();
        // The workout is saved in the background only when workout.isDistanceReached() is true.
        if (workout.isDistanceReached()) {
            new SaveWorkoutTask(workout).execute();
        }
        float distance = workout.getDistance();
        // Lifetime distance in metres grows with each run. Milestone notifications follow at over
        // 50 km, 100 km and 250 km, each shown once through its flag and at most one per call
        // because of the else-if chain.
        float totalDistance = prefs.getFloat("pref_key_total_distance", 0.0F) + distance;
        boolean facebookNotified = prefs.getBoolean("pref_key_facebook_notification_flag", false);
        boolean marketNotified = prefs.getBoolean("pref_key_market_notification_flag", false);
        boolean emailNotified = prefs.getBoolean("pref_key_email_notification_flag", false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("pref_key_total_distance", totalDistance);
        if (!facebookNotified && totalDistance > 50000.0F) {
            PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.facebookUrl))),
                PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle(getString(R.string.facebook_notification_title));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(getString(R.string.facebook_notification_text));
            builder.setStyle(style);
            builder.setContentText(getString(R.string.facebook_notification_text));
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(activity);
            builder.setChannelId("OtherNotificationChannel");
            Notification notification = builder.build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, notification);
            editor.putBoolean("pref_key_facebook_notification_flag", true);
        } else if (!marketNotified && totalDistance > 100000.0F) {
            PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent("android.intent.action.VIEW",
                    Uri.parse(getString(R.string.marketUrl, "com.eltato.pacecontrol"))),
                PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle(getString(R.string.market_notification_title));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(getString(R.string.market_notification_text));
            builder.setStyle(style);
            builder.setContentText(getString(R.string.market_notification_text));
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(activity);
            builder.setChannelId("OtherNotificationChannel");
            Notification notification = builder.build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(3, notification);
            editor.putBoolean("pref_key_market_notification_flag", true);
        } else if (!emailNotified && totalDistance > 250000.0F
            && !getString(R.string.email_notification_title).isEmpty()) {
            PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent("android.intent.action.SENDTO", Uri.parse(getString(R.string.emailUri))),
                PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle(getString(R.string.email_notification_title));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(getString(R.string.email_notification_text));
            builder.setStyle(style);
            builder.setContentText(getString(R.string.email_notification_text));
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(activity);
            builder.setChannelId("OtherNotificationChannel");
            Notification notification = builder.build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(3, notification);
            editor.putBoolean("pref_key_email_notification_flag", true);
        }
        editor.apply();
        // A fresh workout with the current settings replaces the finished one, so the next run
        // starts from zero.
        workout = new Workout();
        workout.setMode(assistantMode);
        workout.setRace(units, targetDistance, targetDistanceUnits, assistantMode);
        workout.setPlannedTime(plannedTimeMs);
        workout.setNegativeSplit(negativeSplitRatio);
        notifyWorkoutChanged(workout);
    }

    public void removeListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    /** Fills the workout with fixed sample values. */
    public void showDemoData() {
        // Fills the workout with fixed values, stops location updates, fires every display
        // callback and speaks sample announcements, so the screens and speech can be shown without
        // a real run.
        running = true;
        paused = false;
        autoResumeOnRun = false;
        gpsStatus = 4;
        workout.setElapsedTime(2407000L);
        workout.setTimeDifference(-13);
        workout.setDistanceDifference(-59.0F);
        workout.setDistance(10050.0F);
        workout.setPace(245000L);
        workout.setKmPace(245000L);
        workout.setMilePace(394289L);
        workout.setKmTime(232000L);
        workout.setMileTime(373367L);
        // Projected time is derived the same way as in processLocation, from the demo distance and
        // pace.
        workout.setProjectedTime(workout.getElapsedTime()
            + (long) ((workout.getRaceMetres() - workout.getDistance()) / 1000.0F * workout.getPace()));
        if (locationUpdatesRequested) {
            locationManager.removeGpsStatusListener(this);
            locationManager.removeUpdates(this);
        }
        notifyPreferencesChanged();
        notifyGpsStateChanged();
        notifyLapCompleted();
        notifySplitsChanged();
        notifyTimerUpdated();
        if (speechAssistant != null) {
            speechAssistant.speakPace(TextToSpeech.QUEUE_ADD, 371000L, workout.getPaceFormat(), false, voiceShortForms);
            speechAssistant.speakPace(TextToSpeech.QUEUE_ADD, 306000L, workout.getPaceFormat(), voiceExtendedLap,
                voiceShortForms);
            speechAssistant.speakLap(TextToSpeech.QUEUE_ADD, 2, 720000L, workout.getUnits(), voiceShortForms);
            speechAssistant.speakLapTime(TextToSpeech.QUEUE_ADD, 359000L, workout.getUnits(), voiceShortForms);
        }
    }

    /**
     * Starts joining a remote race (1). Flags and opponents from any earlier race are reset and
     * pending race callbacks cancelled before the service enters the foreground.
     */
    public void joinRemoteRace(String raceId, float raceDistance, int raceUnits, String nickname) {
        raceState = 1;
        workout.getOpponents().clear();
        ready = false;
        readyQueued = false;
        stopRaceQueued = false;
        String userId = null;
        countdownHandler.removeCallbacksAndMessages(null);
        this.raceId = raceId;
        this.raceDistance = raceDistance;
        this.raceUnits = raceUnits;
        this.raceNickname = nickname;
        if (startService(new Intent(this, PaceControlService.class)) == null) {
            throw new IllegalStateException();
        }
        serviceActive = true;
        startForeground(1, notifier.buildMessageNotification(R.string.remote_race_notification_prepare));
        wakeLock.acquire();
        notifyStateChanged();
        long userIdTimestamp = prefs.getLong("pref_key_user_uuid_timestamp", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // The user ID is reused for an hour.
        if (userIdTimestamp != 0L && currentTimeMillis - userIdTimestamp < 3600000L) {
            // A stored user id is reused when it was stamped less than an hour ago. Every join
            // refreshes the stamp, so joins less than an hour apart keep the same id.
            userId = prefs.getString("pref_key_user_uuid", null);
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            editor.putString("pref_key_user_uuid", userId);
        }
        editor.putLong("pref_key_user_uuid_timestamp", currentTimeMillis).apply();
        // Race units 1 and 3 are sent as miles, every other value as kilometres.
        String unitName = raceUnits != 1 && raceUnits != 3 ? "km" : "mi";
        // The server address can be overridden in preferences and is applied before each join.
        RaceApiClient.setBaseUrl(prefs.getString("pref_key_race_server_url", RaceApiClient.DEFAULT_BASE_URL));
        EnterRequest request = new EnterRequest(raceId, raceDistance, unitName, userId, nickname);
        new RemoteRaceJoinTask(raceId, raceDistance, raceUnits, nickname).execute(request);
    }

    public String getRaceNickname() {
        return raceNickname;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    public TrackLogWriter getTrackLog() {
        return trackLog;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters here: the workout, notifier and preferences must exist before loadPreferences,
     * which uses all three, and the location request comes last so its status callback reaches a
     * fully set-up service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        workout = new Workout();
        soundPlayer = new SoundPlayer(this, new int[] {R.raw.headset_command_not_recognized,
            R.raw.headset_command_recognized, R.raw.pace_change, R.raw.bleep_short_980, R.raw.bleep_short_490,
            R.raw.bleep_long_980});
        MediaButtonController.initNotificationChannels(this);
        notifier = MediaButtonController.create(this);
        serviceActive = false;
        running = false;
        paused = false;
        autoResumeOnRun = false;
        raceState = 0;
        gpsStatus = 1;
        gpsSignalLost = false;
        gpsBadSignal = false;
        lastRawLocation = null;
        lastGpsSignalMs = 0L;
        lastFilteredLocation = null;
        lastAcceptedMs = 0L;
        messageHelper = new WorkoutFormatter(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // A partial wake lock keeps the CPU running with the screen off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "PaceControlWakeLock");
        // Not reference counted, so the single releases in pause, stop and teardown undo any
        // number of acquires.
        wakeLock.setReferenceCounted(false);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        requestLocationUpdates();
    }

    /**
     * Unregisters exactly what onCreate registered and releases speech, media button handling,
     * sounds and the wake lock.
     */
    @Override
    public void onDestroy() {
        if (locationUpdatesRequested) {
            locationManager.removeGpsStatusListener(this);
            locationManager.removeUpdates(this);
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (speechAssistant != null) {
            speechAssistant.shutdown();
        }
        notifier.stop();
        soundPlayer.release();
        wakeLock.release();
        super.onDestroy();
    }

    /**
     * GPS status events serve only as a trigger: after more than 12 s without a fix while running,
     * one check is posted 3 s later, and it confirms the loss again before alerting.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        if (trackLog != null) {
            trackLog.writeLine("GpsStatusChanged\t" + String.valueOf(event) + "\n");
        }
        long nowMs = SystemClock.elapsedRealtimeNanos() / 1000000L;
        if (!gpsCheckScheduled && nowMs - lastGpsSignalMs > 12000L && running && !gpsSignalLost) {
            gpsCheckScheduled = true;
            gpsCheckHandler.postDelayed(gpsSignalCheck, 3000L);
        }
    }

    /**
     * Listeners get every raw fix before any filtering; only then is it processed as a GPS fix.
     */
    @Override
    public void onLocationChanged(Location newLocation) {
        if (trackLog != null) {
            trackLog.writeLocation(newLocation);
        }
        notifyLocationChanged(newLocation);
        processLocation(newLocation, true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (trackLog != null) {
            trackLog.writeLine("ProviderDisabled\t" + provider + "\n");
        }
        setGpsStatus(0);
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (trackLog != null) {
            trackLog.writeLine("ProviderEnabled\t" + provider + "\n");
        }
        setGpsStatus(1);
    }

    /**
     * Any preference change, whatever its key, reloads every setting.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        loadPreferences();
    }

    /**
     * Handles media button and action intents. When no run or race is active, the service stops
     * itself right after handling them, and START_NOT_STICKY keeps the system from restarting it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if ("android.intent.action.MEDIA_BUTTON".equals(action)) {
                    handleMediaButton((KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT"));
                } else {
                    handleAction(action);
                }
            }
        }
        if (!serviceActive) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Provider status maps to out of service (6), temporarily unavailable (5) or waiting (1);
     * other values leave the status unchanged.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (trackLog != null) {
            trackLog.writeLine("ProviderStatusChanged\t" + provider + "\t" + String.valueOf(status) + "\n");
        }
        if (status == LocationProvider.OUT_OF_SERVICE) {
            setGpsStatus(6);
        } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            setGpsStatus(5);
        } else if (status == LocationProvider.AVAILABLE) {
            setGpsStatus(1);
        }
    }

    public float getRaceDistance() {
        return raceDistance;
    }

    public int getRaceUnits() {
        return raceUnits;
    }

    public String getRaceId() {
        return raceId;
    }

    public List<Opponent> getOpponents() {
        return workout.getOpponents();
    }

    public int getRaceState() {
        return raceState;
    }

    public long getCountdownEndMs() {
        return countdownEndMs;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public Workout getWorkout() {
        return workout;
    }

    /**
     * Queries the provider each time rather than using the cached GPS status.
     */
    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Sends one progress request on a background thread. The result is handled in onPostExecute on
     * the thread that ran execute, and a null response counts as a failure.
     */
    private class RaceUploadTask extends AsyncTask<ProgressRequest, Void, ProgressResponse> {
        private final boolean finalUpload;

        RaceUploadTask(boolean finalUpload) {
            this.finalUpload = finalUpload;
        }

        @Override
        protected ProgressResponse doInBackground(ProgressRequest... params) {
            return raceClient.reportProgress(params[0]);
        }

        @Override
        protected void onPostExecute(ProgressResponse response) {
            if (response == null) {
                onProgressUploadFailed(raceClient.getError(), finalUpload);
            } else {
                onProgressUploaded(response, finalUpload);
            }
        }
    }

    /**
     * Sends a ready request in the background; a null response leads to another attempt through
     * onRemoteRaceStartError.
     */
    private class RemoteRaceStartTask extends AsyncTask<ReadyRequest, Void, OpponentsResponse> {
        @Override
        protected OpponentsResponse doInBackground(ReadyRequest... params) {
            return raceClient.fetchOpponents(params[0]);
        }

        @Override
        protected void onPostExecute(OpponentsResponse response) {
            if (response == null) {
                onRemoteRaceStartError(raceClient.getError());
            } else {
                onRemoteRaceStarted(response);
            }
        }
    }

    /**
     * Sends the join request in the background, carrying the race parameters through to
     * onRemoteRaceJoined.
     */
    private class RemoteRaceJoinTask extends AsyncTask<EnterRequest, Void, EnterResponse> {
        private String raceId;
        private float raceDistance;
        private int raceUnits;
        private String nickname;

        RemoteRaceJoinTask(String raceId, float raceDistance, int raceUnits, String nickname) {
            this.raceId = raceId;
            this.raceDistance = raceDistance;
            this.raceUnits = raceUnits;
            this.nickname = nickname;
        }

        @Override
        protected EnterResponse doInBackground(EnterRequest... params) {
            return raceClient.enter(params[0]);
        }

        @Override
        protected void onPostExecute(EnterResponse response) {
            if (response == null) {
                onRemoteRaceError(raceClient.getError());
            } else {
                onRemoteRaceJoined(response, raceId, raceDistance, raceUnits, nickname);
            }
        }
    }

    /**
     * Saves a finished workout in the background. It keeps its own reference, so the save is
     * unaffected when stopRun replaces the service's workout right after starting it.
     */
    private class SaveWorkoutTask extends AsyncTask<Void, Void, Boolean> {
        private final Workout savedWorkout;

        public SaveWorkoutTask(Workout savedWorkout) {
            this.savedWorkout = savedWorkout;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Helper and database are closed in finally blocks, database first; any
                // SQLiteException becomes false and a toast.
                SQLiteOpenHelper helper = new WorkoutDatabaseHelper(PaceControlService.this);
                try {
                    SQLiteDatabase database = helper.getWritableDatabase();
                    try {
                        WorkoutDatabaseHelper.saveWorkout(database, savedWorkout);
                    } finally {
                        database.close();
                    }
                } finally {
                    helper.close();
                }
                return Boolean.TRUE;
            } catch (SQLiteException e) {
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            if (!saved) {
                messageHelper.showToast(R.string.database_error, Toast.LENGTH_SHORT);
            } else {
                notifyWorkoutSaved(savedWorkout.getId());
            }
        }

        @Override
        protected void onPreExecute() {}
    }

    /** Binder returning this service to local clients. */
    public class LocalBinder extends Binder {
        /**
         * Gives local clients this service instance so they can call its public methods and
         * register listeners.
         */
        PaceControlService getService() {
            return PaceControlService.this;
        }
    }

    /** Interface implemented by UI elements that need to reflect the service state. */
    public interface ServiceListener {

        void onLocaleUnavailable(Locale locale);

        void onEmbeddedVoiceMissing(Locale locale);

        void onInitFailed();

        void onGoogleTtsMissing();

        void onStateChanged();

        void onOpponentsChanged();

        void onPauseChanged();

        void onGpsStateChanged();

        void onWorkoutSaved(long workoutId);

        void onSplitsChanged();

        /**
         * Called about once a second from the timer tick while the run is active and not paused.
         */
        void onTimerUpdated();

        void onLapCompleted();

        /**
         * Receives every raw GPS fix, including ones later rejected by processLocation.
         */
        void onLocationChanged(Location location);

        void onPreferencesChanged();

        /**
         * Called by stopRun with the new, empty workout that replaced the finished one.
         */
        void onWorkoutChanged(Workout workout);
    }
}
