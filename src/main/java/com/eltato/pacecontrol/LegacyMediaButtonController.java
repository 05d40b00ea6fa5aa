/*
 * Handles media buttons on platforms older than Lollipop (the case MediaButtonController.create
 * picks it for) by registering MediaKeyReceiver with the AudioManager. It also supplies three
 * plain notification builders. They share the icon, title, top priority and a content intent that
 * opens MainActivity. The base class sets the content text on them for each notification.
 */
package com.eltato.pacecontrol;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class LegacyMediaButtonController extends MediaButtonController {

    private AudioManager audioManager;
    private ComponentName receiverName;
    private Notification.Builder runningBuilder;
    private Notification.Builder pausedBuilder;
    private Notification.Builder textBuilder;

    protected LegacyMediaButtonController(PaceControlService service) {
        super(service);

        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        receiverName = new ComponentName(service, MediaKeyReceiver.class);
        // TaskStackBuilder adds MainActivity's declared parent activities below it, so Back from
        // the opened screen follows that chain. FLAG_UPDATE_CURRENT reuses a matching existing
        // PendingIntent and replaces its extras.
        PendingIntent resultPendingIntent =
                TaskStackBuilder.create(service)
                        .addParentStack(MainActivity.class)
                        .addNextIntent(new Intent(service, MainActivity.class))
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Each builder is kept and reused, so every buildNotification call overwrites the text
        // left by the previous one. setOnlyAlertOnce stops repeated updates of the same
        // notification from alerting again.
        runningBuilder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(formatter.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX);

        pausedBuilder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(formatter.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX);

        textBuilder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(formatter.getString(R.string.app_name))
                .setContentIntent(resultPendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX);
    }

    @Override
    protected Notification.Builder getPausedBuilder() {
        return pausedBuilder;
    }

    @Override
    public Notification.Builder getTextBuilder() {
        return textBuilder;
    }

    @Override
    protected Notification.Builder getRunningBuilder() {
        return runningBuilder;
    }

    @Override
    protected void refreshSession() {
        // The base class calls this from its one-second checker after more than a second without a
        // key event. Registering again makes this receiver the latest registration for media
        // buttons.
        activateSession();
    }

    @Override
    protected void activateSession() {
        audioManager.registerMediaButtonEventReceiver(receiverName);
    }

    @Override
    protected void deactivateSession() {
        // Reached only through setActive(false) in the base class, which also stops the refresh
        // checker first.
        audioManager.unregisterMediaButtonEventReceiver(receiverName);
    }


}
