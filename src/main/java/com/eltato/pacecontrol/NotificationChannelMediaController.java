/*
 * Handles media buttons through a MediaSession on O and later, passing each button intent's
 * KeyEvent to the service. Its MediaStyle builders post to "WorkoutProgressNotificationChannel",
 * and its static createNotificationChannels registers that channel and "OtherNotificationChannel".
 * To refresh the session it plays a bundled silence clip through a MediaPlayer instead of changing
 * playback state. Activation adds media button handling to the session's flags and deactivation
 * removes it. stop deactivates, then releases the player and the session.
 */
package com.eltato.pacecontrol;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;

@TargetApi(Build.VERSION_CODES.O)
public class NotificationChannelMediaController extends MediaButtonController {

    private MediaSession mediaSession;
    private Notification.Builder runningBuilder;
    private Notification.Builder pausedBuilder;
    private Notification.Builder textBuilder;
    /**
     * The only playback state, set once in the constructor; refreshSession never changes it.
     */
    private PlaybackState playingState;
    /**
     * Created once and reused; each refresh restarts it only when it is not already playing.
     */
    private MediaPlayer silencePlayer;

    protected NotificationChannelMediaController(final PaceControlService service) {
        super(service);

        mediaSession = new MediaSession(service, "Pace Control MediaSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Forwards the raw key event to the service and returns its answer as whether the session
        // consumed the event.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return service.handleMediaButton((KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            }
        });

        // MediaPlayer.create returns a player that is already prepared, so refreshSession can call
        // start on it directly.
        silencePlayer = MediaPlayer.create(service, R.raw.silence);

        mediaSession.setMetadata(new MediaMetadata.Builder().
                putString(MediaMetadata.METADATA_KEY_TITLE, formatter.getString(R.string.app_subtitle)).
                putString(MediaMetadata.METADATA_KEY_ARTIST, formatter.getString(R.string.app_name)).
                build());

        playingState = new PlaybackState.Builder().
                setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).
                build();
        // Reports playing from the start; nothing here changes the state afterwards.
        mediaSession.setPlaybackState(playingState);

        // All four PendingIntents use request code 0 with different actions, so each stays a
        // separate intent.
        PendingIntent startPendingIntent = PendingIntent.getService(service, 0,
                new Intent(service, PaceControlService.class).setAction("com.eltato.pacecontrol.ACTION_START"), 0);
        Notification.Action startAction = new Notification.Action.Builder(
                R.drawable.ic_media_play, formatter.getString(R.string.action_resume),
                startPendingIntent).build();
        PendingIntent pausePendingIntent = PendingIntent.getService(service, 0,
                new Intent(service, PaceControlService.class).setAction("com.eltato.pacecontrol.ACTION_PAUSE"), 0);
        Notification.Action pauseAction = new Notification.Action.Builder(
                R.drawable.ic_media_pause, formatter.getString(R.string.action_pause),
                pausePendingIntent).build();
        PendingIntent voiceFeedbackPendingIntent = PendingIntent.getService(service, 0,
                new Intent(service, PaceControlService.class).setAction("com.eltato.pacecontrol.ACTION_VOICE_FEEDBACK"), 0);
        Notification.Action voiceFeedbackAction = new Notification.Action.Builder(
                R.drawable.ic_voice_feedback, formatter.getString(R.string.action_voice_feedback),
                voiceFeedbackPendingIntent).build();
        PendingIntent resetPendingIntent = PendingIntent.getService(service, 0,
                new Intent(service, PaceControlService.class).setAction("com.eltato.pacecontrol.ACTION_RESET_PACE"), 0);
        Notification.Action resetAction = new Notification.Action.Builder(
                R.drawable.ic_reset_pace, formatter.getString(R.string.action_reset_pace),
                resetPendingIntent).build();

        // Opens MainActivity above its declared parent activities, replacing the extras of any
        // matching PendingIntent.
        PendingIntent resultPendingIntent =
                TaskStackBuilder.create(service)
                        .addParentStack(MainActivity.class)
                        .addNextIntent(new Intent(service, MainActivity.class))
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Action indices 0, 1 and 2 are pause, voice feedback and reset, in addAction order. The
        // channel id must match the progress channel that createNotificationChannels registers.
        runningBuilder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.media_session_album_art))
                .setShowWhen(false)
                .setContentTitle(formatter.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent)
                .addAction(pauseAction)
                .addAction(voiceFeedbackAction)
                .addAction(resetAction)
                .setOnlyAlertOnce(true)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setChannelId("WorkoutProgressNotificationChannel")
                .setPriority(Notification.PRIORITY_MAX);

        // Only resume is added, so compact index 0 is that action.
        pausedBuilder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.media_session_album_art))
                .setShowWhen(false)
                .setContentTitle(formatter.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent)
                .addAction(startAction)
                .setOnlyAlertOnce(true)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setChannelId("WorkoutProgressNotificationChannel")
                .setPriority(Notification.PRIORITY_MAX);

        // No actions; used for one-off text messages on the progress channel.
        textBuilder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.media_session_album_art))
                .setShowWhen(false)
                .setContentTitle(formatter.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent)
                .setOnlyAlertOnce(true)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setChannelId("WorkoutProgressNotificationChannel")
                .setPriority(Notification.PRIORITY_MAX);
    }

    /**
     * Hides the base class's no-op, because static methods are not overridden.
     * initNotificationChannels therefore calls it by this class name. Creating a channel whose id
     * already exists does not add a second one.
     */
    protected static void createNotificationChannels(Context context) {
        WorkoutFormatter formatter = new WorkoutFormatter(context);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Main channel
        NotificationChannel progressChannel = new NotificationChannel(
                "WorkoutProgressNotificationChannel",
                formatter.getString(R.string.workout_progress_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        progressChannel.setDescription(formatter.
                getString(R.string.workout_progress_notification_channel_description));
        progressChannel.enableLights(false);
        progressChannel.enableVibration(false);
        notificationManager.createNotificationChannel(progressChannel);

        // Other channel
        NotificationChannel otherChannel = new NotificationChannel(
                "OtherNotificationChannel",
                formatter.getString(R.string.other_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        otherChannel.setDescription(formatter.
                getString(R.string.other_notification_channel_description));
        otherChannel.enableLights(false);
        notificationManager.createNotificationChannel(otherChannel);
    }

    @Override
    protected Notification.Builder getPausedBuilder() {
        return pausedBuilder;
    }

    @Override
    protected Notification.Builder getTextBuilder() {
        return textBuilder;
    }

    @Override
    protected Notification.Builder getRunningBuilder() {
        return runningBuilder;
    }

    @Override
    protected void refreshSession() {
        // Leaves a clip that is still playing alone. Once playback has completed, start plays it
        // again from the beginning.
        if (!silencePlayer.isPlaying()) {
            silencePlayer.start();
        }
    }

    @Override
    protected void activateSession() {
        mediaSession.setActive(true);
        /*
            Allows MediaSession to receive media messages
         */
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    @Override
    public void stop() {
        super.stop();
        // super.stop deactivates first; the player and then the session are released afterwards
        // and must not be used again.
        silencePlayer.release();
        mediaSession.release();
    }

    @Override
    protected void deactivateSession() {
        // Drops media button handling, then makes the session inactive, which reverses
        // activateSession.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(false);
    }

}
