/*
 * Turns headset and media key events into workout commands and builds the ongoing workout
 * notification from builders that subclasses supply. create picks a subclass by SDK level: the
 * receiver-based one below Lollipop, the MediaSession one below O, and the channel-based one
 * otherwise. setActive(true) opens the subclass session and starts a one-second loop that
 * refreshes it when keys have gone quiet. setActive(false) stops that loop and closes the session.
 * While active, plain media keys act at once, but headset-hook presses are counted and dispatched
 * 800 ms after the last release. Both Handlers post to the looper of the thread that built the
 * controller.
 */
package com.eltato.pacecontrol;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

public abstract class MediaButtonController {

    protected final PaceControlService service;
    protected final WorkoutFormatter formatter;
    /**
     * Gates onMediaKey, and lets setActive skip calls that would not change it.
     */
    protected boolean active;
    private final Handler mediaKeyHandler;
    /**
     * Number of headset-hook releases since the last dispatch; cleared by the dispatcher and on
     * deactivation.
     */
    private int pressCount;
    /**
     * Maps the press count to a key: 1 press gives PLAY_PAUSE (start/pause), 2 gives NEXT (voice
     * feedback) and 3 gives PREVIOUS (reset pace). 4 or more plays the not-recognized sound.
     */
    private final Runnable mediaKeyDispatcher = new Runnable() {

        @Override
        public void run() {
            int[] commands = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
            if (pressCount > 0 && pressCount <= commands.length) {
                sendMediaAction(commands[pressCount - 1]);
            } else {
                service.getSoundPlayer().playSound(R.raw.headset_command_not_recognized);
            }
            pressCount = 0;
        }
    };
    private final Handler timerHandler;
    /**
     * Time of the most recent key event, taken from KeyEvent.getEventTime, which uses the same
     * uptimeMillis base the checker compares against.
     */
    private long lastEventTime;
    private final Runnable pauseTimeoutChecker = new Runnable() {
        @Override
        public void run() {
            long currentTime = SystemClock.uptimeMillis();
            // Example: last event at 5000 and a check at 6200 gives 6000 < 6200, so it refreshes.
            // A check at 5800 does not.
            if (lastEventTime + 1000 < currentTime) {
                // More than a second passed since last event
                // Refresh active session
                refreshSession();
            }
            // Reschedules itself every second until setActive(false) removes it.
            timerHandler.postDelayed(pauseTimeoutChecker, 1000);
        }
    };

    public static MediaButtonController create(PaceControlService service) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            return new LegacyMediaButtonController(service);

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            return new MediaSessionController(service);

        }

        return new NotificationChannelMediaController(service);
    }

    protected MediaButtonController(PaceControlService service) {
        this.service = service;
        formatter = new WorkoutFormatter(service);
        active = false;
        mediaKeyHandler = new Handler();
        pressCount = 0;
        timerHandler = new Handler();
        lastEventTime = 0;
    }

    /**
     * Below O both branches reach the base no-op. From O on, the channel-based controller creates
     * the channel its builders post to. Static, so it can run without a controller.
     */
    public static void initNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            createNotificationChannels(context);

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            createNotificationChannels(context);

        } else {

            NotificationChannelMediaController.createNotificationChannels(context);

        }
    }

    protected static void createNotificationChannels(Context context) {
    }

    /**
     * A unit value of 0 selects the kilometre strings and any other value selects miles. The
     * running or paused builder is reused, so only the text set here reaches the returned
     * notification.
     */
    public Notification buildNotification(boolean isPaused,
                                                long pace,
                                                int paceUnit,
                                                float distance,
                                                int distanceUnit) {
        String paceString = formatter.formatPace(pace);
        String paceUnitString = formatter.getString(paceUnit == 0 ? R.string.unit_minkm : R.string.unit_minmi);
        String distanceString = formatter.formatDistance(distance);
        String distanceUnitString = formatter.getString(distanceUnit == 0 ? R.string.unit_km : R.string.unit_mi);

        if (isPaused) {
            return getPausedBuilder()
                    .setContentText(formatter.getFormattedString(R.string.notification_paused,
                            paceString, paceUnitString,
                            distanceString, distanceUnitString))
                    .build();
        }
        return getRunningBuilder()
                .setContentText(formatter.getFormattedString(R.string.notification_running,
                        paceString, paceUnitString,
                        distanceString, distanceUnitString))
                .build();
    }

    protected abstract Notification.Builder getPausedBuilder();

    public Notification buildMessageNotification(int resourceId) {
        return getTextBuilder()
                .setContentText(formatter.getString(resourceId))
                .build();
    }

    protected abstract Notification.Builder getTextBuilder();

    protected abstract Notification.Builder getRunningBuilder();

    /**
     * Returns false while inactive so the caller can leave the event unhandled. Otherwise it
     * returns true, except a plain key's down event, which returns whether sendMediaAction
     * recognised it.
     */
    public boolean onMediaKey(KeyEvent event) {

        if (!active) {
            // Not active, skip processing
            return false;
        }
        // Recorded before any branching, so even unrecognised keys hold off the session refresh.
        lastEventTime = event.getEventTime();

        int keyCode = event.getKeyCode();
        int action = event.getAction();

        FileLogger trackLog = service.getTrackLog();
        if (null != trackLog) {
            // One tab-separated line per event: key code, action, repeat count, flags, down time
            // and event time.
            trackLog.writeLine("MediaKey\t" +
                    String.valueOf(keyCode) + "\t" +
                    String.valueOf(action) + "\t" +
                    String.valueOf(event.getRepeatCount()) + "\t" +
                    String.valueOf(event.getFlags()) + "\t" +
                    String.valueOf(event.getDownTime()) + "\t" +
                    String.valueOf(lastEventTime) + "\n");
        }

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (action == KeyEvent.ACTION_DOWN) {
                // A new press cancels the pending dispatch, so a press within 800 ms of the last
                // release extends the sequence instead of firing it.
                mediaKeyHandler.removeCallbacksAndMessages(null);
                event.startTracking();
            } else if (action == KeyEvent.ACTION_UP) {
                // Example: releases at 0 ms and 500 ms, with the second press cancelling the first
                // dispatch, give a count of 2. The dispatch at 1300 ms sends NEXT, which is voice
                // feedback.
                pressCount++;
                mediaKeyHandler.postDelayed(mediaKeyDispatcher, 800);
            }
        } else {
            // Only the down event acts, so the matching up event does not fire the command a
            // second time; it still returns true.
            if (action == KeyEvent.ACTION_DOWN) {
                return sendMediaAction(keyCode);
            }
        }
        return true;
    }

    /**
     * PLAY, PAUSE and PLAY_PAUSE all map to the same start/pause toggle. The recognised or
     * not-recognised sound gives the runner audible feedback either way, and the result tells
     * onMediaKey whether the key was used.
     */
    private boolean sendMediaAction(int keyCode) {

        String action;
        switch (keyCode) {

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "com.eltato.pacecontrol.ACTION_START_PAUSE";
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "com.eltato.pacecontrol.ACTION_VOICE_FEEDBACK";
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "com.eltato.pacecontrol.ACTION_RESET_PACE";
                break;

            default:
                action = null;
        }

        if (null != action) {
            service.getSoundPlayer().playSound(R.raw.headset_command_recognized);
            service.handleAction(action);
            return true;
        } else {
            service.getSoundPlayer().playSound(R.raw.headset_command_not_recognized);
            return false;
        }
    }

    protected abstract void refreshSession();

    /**
     * Subclasses extend this to release their session and player after deactivation.
     */
    public void stop() {
        setActive(false);
    }

    public void setActive(boolean active) {
        if (active != this.active) {
            this.active = active;
            if (active) {
                activateSession();
                // The first quiet check comes one second after activation.
                timerHandler.postDelayed(pauseTimeoutChecker, 1000);
            } else {
                timerHandler.removeCallbacks(pauseTimeoutChecker);
                deactivateSession();
                // Drops any multi-click dispatch still pending, so no command fires after
                // deactivation, and the count starts again from zero.
                mediaKeyHandler.removeCallbacksAndMessages(null);
                pressCount = 0;
            }
        }
    }

    protected abstract void activateSession();

    protected abstract void deactivateSession();

}
