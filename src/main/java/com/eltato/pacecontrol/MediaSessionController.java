/*
 * Receives media buttons through a MediaSession on Lollipop up to before O, passing each button
 * intent's KeyEvent to the service. It also builds MediaStyle notifications tied to the session
 * token. The session starts handling only transport controls and reporting a playing state.
 * activateSession adds media button handling, and deactivateSession removes it again.
 * refreshSession flips the playback state to paused and back to playing. stop deactivates through
 * the base class and then releases the session.
 */
package com.eltato.pacecontrol;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionController extends MediaButtonController{

    private MediaSession mediaSession;
    private Notification.Builder runningBuilder;
    private Notification.Builder pausedBuilder;
    private Notification.Builder textBuilder;
    /**
     * Fixed states reused on every refresh, both with unknown position and speed 1.
     */
    private PlaybackState playingState;
    private PlaybackState pausedState;

    protected MediaSessionController(final PaceControlService service) {
        super(service);

        mediaSession = new MediaSession(service, "Pace Control MediaSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Overriding onMediaButtonEvent sends the raw key event to the service instead of the
        // default transport callbacks. The service's answer tells the session whether the event
        // was consumed.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return service.handleMediaButton((KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            }
        });

        // Title and artist the system shows for this session.
        mediaSession.setMetadata(new MediaMetadata.Builder().
                putString(MediaMetadata.METADATA_KEY_TITLE, formatter.getString(R.string.app_subtitle)).
                putString(MediaMetadata.METADATA_KEY_ARTIST, formatter.getString(R.string.app_name)).
                build());

        playingState = new PlaybackState.Builder().
                setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).
                build();
        pausedState = new PlaybackState.Builder().
                setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).
                build();
        // Starts in the same playing state that refreshSession always ends on.
        mediaSession.setPlaybackState(playingState);

        // All four PendingIntents use request code 0 but different actions, so they count as
        // different intents and do not replace one another.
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

        // Opens MainActivity above its declared parent activities, updating the extras of any
        // matching existing PendingIntent.
        PendingIntent resultPendingIntent =
                TaskStackBuilder.create(service)
                        .addParentStack(MainActivity.class)
                        .addNextIntent(new Intent(service, MainActivity.class))
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Compact-view indices follow the order of addAction: 0 is pause, 1 is voice feedback and
        // 2 is reset. setShowWhen(false) hides the timestamp, and VISIBILITY_PUBLIC shows the full
        // content on the lock screen.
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
                .setPriority(Notification.PRIORITY_MAX);

        // Its only action, resume, is index 0 in the compact view.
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
                .setPriority(Notification.PRIORITY_MAX);

        // Used for one-off messages, so it has no actions and no compact-view indices.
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
                .setPriority(Notification.PRIORITY_MAX);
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
        // Switch the playback state away and back to make sure MediaSession gets media events
        mediaSession.setPlaybackState(pausedState);
        // Paused first, then playing, so the session is left in the playing state.
        mediaSession.setPlaybackState(playingState);
    }

    @Override
    protected void activateSession() {
        // The session is made active before it takes media buttons.
        mediaSession.setActive(true);
        /*
            Allows MediaSession to receive media messages
         */
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    @Override
    public void stop() {
        super.stop();
        // Released after super.stop so that deactivateSession still runs on a live session.
        mediaSession.release();
    }

    @Override
    protected void deactivateSession() {
        // Keeps transport controls but drops media buttons before going inactive, which reverses
        // activateSession.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(false);
    }

}
