/*
 * Forwards media button broadcasts to PaceControlService by starting it with the same action and
 * the key event carried over, so all key handling stays in the service.
 */
package com.eltato.pacecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receiver of media button broadcasts, registered through AudioManager by
 * LegacyMediaButtonController. The key event is handed to PaceControlService, whose
 * onStartCommand passes it to handleMediaButton.
 */
public class MediaKeyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other actions are ignored. A missing key event extra is passed on as
        // null.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            context.startService(new Intent(context, PaceControlService.class)
                    .setAction(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, event));
        }
    }
}
