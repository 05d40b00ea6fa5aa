/*
 * Main screen of a pace-tracking session. It binds to PaceControlService in onStart and hides its
 * content until onServiceConnected delivers the service and its Workout; from then on it mirrors
 * the service's state into the stat views, control buttons, a GPS status line and a map. Button
 * presses pass through guard listeners that can block taps during an active run, then ask the
 * service to start, pause, resume or stop. The service reports back through ServiceListener
 * callbacks, which refresh only the page the ViewFlipper is showing. Location permission, the
 * consent dialog and one-time text-to-speech warnings are coordinated through flags held in
 * fields, preferences and the saved-instance bundle.
 */
package com.eltato.pacecontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity implements the service, dialog, consent, preference, map and permission callbacks
 * itself, so each one is routed straight into the view-update helpers below without adapter
 * objects.
 */
public final class MainActivity extends BaseActivity implements PaceControlService.ServiceListener,
        RemoteRaceDialog.ServiceProvider,
        ConsentManager.InitCallback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * The public _KEY constants are preference keys that persist a "don't ask" choice across
   * launches. The private _BUNDLE_KEY names carry the in-session flags across recreation. onCreate
   * reads one source or the other, depending on whether a saved bundle exists, and never both.
   */
  public static final String TTS_INIT_FAILED_DONT_ASK_KEY = "pref_key_dont_ask_tts_init_failed";
  private static final String TTS_INIT_FAILED_BUNDLE_KEY = "dontAskTtsInitFailed";
  public static final String GOOGLE_TTS_NOT_AVAILABLE_DONT_ASK_KEY = "pref_key_dont_ask_google_tts_not_available";
  private static final String GOOGLE_TTS_NOT_AVAILABLE_BUNDLE_KEY = "dontAskGoogleTtsNotAvailable";
  public static final String VOICE_NOT_AVAILABLE_DONT_ASK_KEY = "pref_key_dont_ask_voice_not_available";
  public static final String OFFLINE_VOICE_NOT_AVAILABLE_DONT_ASK_KEY = "pref_key_dont_ask_offline_voice_not_available";

  private static final String VOICE_NOT_AVAILABLE_BUNDLE_KEY = "dontAskVoiceNotAvailable";
  private static final String OFFLINE_VOICE_NOT_AVAILABLE_BUNDLE_KEY = "dontAskOfflineVoiceNotAvailable";
  /**
   * Lets consentShown survive recreation, so a rotated activity does not show the consent dialog a
   * second time.
   */
  private static final String CONSENT_DIALOG_SHOWN_BUNDLE_KEY = "consentDialogShown";
  /**
   * The one tag under which the remote race dialog is added and later looked up by
   * onServiceConnected, onStateChanged and onSplitsChanged.
   */
  private static final String REMOTE_RACE_DIALOG_TAG = "RemoteRaceDialog";
  /**
   * Workout shown on screen. It stays null until onServiceConnected or onWorkoutChanged sets it,
   * and the update helpers dereference it without a check, so they run only on paths reached after
   * binding.
   */
  private Workout race = null;
  /**
   * Bridges binding to the UI: the connect callback fills every view from the service, and the
   * disconnect callback only drops the reference.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cast holds only for the in-process LocalBinder. race is read before the refresh calls
      // that follow, because each of them reads it.
      service = ((PaceControlService.LocalBinder) binder).getService();
      race = service.getWorkout();
      refreshDisplay();
      updateControlButtons();
      updateStatusText();
      updateScreenWakeLock();
      // Reveals the content hidden in onStart, now that every view holds the service's state
      // rather than layout defaults.
      findViewById(android.R.id.content).setVisibility(View.VISIBLE);
      // The listener is added after the first full refresh, and onStop removes it before
      // unbinding, so callbacks arrive only between those two points.
      service.addListener(MainActivity.this);
      // A dialog still attached under the tag, for example one restored by the fragment manager,
      // gets refreshNow so it reflects the newly bound service.
      RemoteRaceDialog dialog = (RemoteRaceDialog) getFragmentManager().findFragmentByTag(REMOTE_RACE_DIALOG_TAG);
      if (dialog != null) {
        dialog.refreshNow();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the reference is cleared. Views keep their last values, and the click handlers that
      // check service return early until a new bind.
      service = null;
    }
  };
  /**
   * Created with the thread running the field initializers, the activity's main thread. Only
   * moveCameraSafely posts to it, which lets that method clear every pending message at once.
   */
  private final Handler handler = new Handler();
  /**
   * Shared Yes action for three of the four TTS warnings: it opens the store page of the Google
   * speech engine through a market: URI.
   */
  private DialogInterface.OnClickListener ttsMarketListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int id) {
      // Install TTS
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"));
      startActivity(intent);
    }
  };
  private ImageButton startButton;
  private ImageButton stopButton;
  private ImageButton pauseButton;
  private ImageButton remoteRaceButton;
  private TextView paceView;
  private TextView paceUnitView;
  private TextView currentLapPaceView;
  private TextView distanceView;
  private TextView distanceUnitView;
  private TextView timeView;
  private TextView statusText;
  private ImageView statusImage;
  private ImageView warningImageView;
  private TextView estimatedTimeView;
  private TextView estimatedTimeLabelView;
  private TextView previousLapPaceLabelView;
  private TextView currentLapPaceLabelView;
  private TextView currentLapPaceUnitView;
  private TextView previousLapPaceView;
  private TextView previousLapPaceUnitView;
  private ViewFlipper viewFlipper;
  private AdBannerFragment adBannerFragment;
  private GoogleMap map;
  private LocationSource.OnLocationChangedListener locationListener;
  private WorkoutFormatter strings;
  /**
   * Null before the first bind and after a disconnect; the click handlers and guard listeners
   * check it before use.
   */
  private PaceControlService service;
  private SharedPreferences preferences;
  /**
   * Both flags are reloaded by loadPreferences on every onStart and on every preference change
   * while the activity is started.
   */
  private boolean keepScreenOn;
  private boolean preventAccidentalClicks;
  /**
   * Together with consentPending and consentShown, this gates maybeShowConsentDialog. It is set
   * when the permission is already held, and also after the startup request returns, granted or
   * not.
   */
  private boolean locationPermissionGranted;
  private boolean consentPending;
  private boolean consentShown;
  /**
   * Each flag becomes true once its warning has been shown in this session, or when its don't-ask
   * preference was stored earlier, so each TTS warning appears at most once per activity instance.
   */
  private boolean dontAskTtsInitFailed;
  private boolean dontAskGoogleTtsNotAvailable;
  private boolean dontAskVoiceNotAvailable;
  private boolean dontAskOfflineVoiceNotAvailable;
  /**
   * Plan panel views. setMainStats fills them and setPaceLabels shows the panel only in mode 2 or
   * 3 before the distance is reached.
   */
  private View racePlanPanel;
  private TextView racePlanLabelView;
  private PlanStatusView planStatusView;
  private View planStatusInfoView;
  private TextView bonusTimeView;
  private View bonusDistanceRowView;
  private TextView bonusDistanceView;
  private TextView bonusDistanceUnitView;
  private TextView planStatusTextView;
  private View estimatedTimePanel;

  /**
   * The screen stays on only while a run is active and unpaused and the preference is on; any
   * other state clears the flag so the screen can time out. Callers invoke it after start, resume,
   * pause and stop, on binding, and on every preference reload.
   */
  private void updateScreenWakeLock() {
    // With no service there is no run state to consult, so the window flag is left as it was.
    if (service == null) {
      return;
    }
    // keep screen on?
    if (service.isRunning() && !service.isPaused() && keepScreenOn) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Both keys default to false when absent. The wake lock is reapplied at once, so toggling the
   * preference during a run takes effect immediately.
   */
  private void loadPreferences() {
    keepScreenOn = preferences.getBoolean("pref_key_keep_screen_on", false);
    preventAccidentalClicks = preferences.getBoolean("pref_key_prevent_accidental_clicks", false);
    updateScreenWakeLock();
  }

  /**
   * Returns true only when fine location is granted and the service reports GPS on. Without
   * permission it sends request code 2 and returns false, and the pending start or dialog is not
   * resumed after a grant, so the user taps again. With GPS off it offers the location settings
   * screen and also returns false.
   */
  private boolean ensureLocationEnabled() {
    // Code 2 marks a request made from a tap; onRequestPermissionsResult answers a denial of that
    // code with an app-settings dialog.
    if (!requestLocationPermission(2)) {
      return false;
    }
    // is GPS enabled?
    if (!service.isGpsEnabled()) {
      new AlertDialog.Builder(MainActivity.this)
              .setMessage(strings.getString(R.string.gps_enable_dialog_message))
              .setTitle(strings.getString(R.string.gps_enable_dialog_title))
              .setPositiveButton(strings.getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Only opens the system location settings. Nothing retries afterwards, so the
                  // user taps start again on return.
                  startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                  dialog.dismiss();
                }
              })
              .setNegativeButton(strings.getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
              })
              .show();
      return false;
    }
    return true;
  }

  /**
   * Applies a camera update and retries every second while moveCamera throws
   * IllegalStateException. A null update means centring on the map's own last location at zoom 16;
   * when that location is unknown, nothing moves and no retry is scheduled.
   */
  private void moveCameraSafely(final CameraUpdate update) {
    // Clearing all pending messages first leaves only the latest request to retry. Without this,
    // an older route's delayed retry could later override a newer camera move.
    handler.removeCallbacksAndMessages(null);
    try {
      // moveCamera() fails if the view has not been measured.

      // If update is null, move the camera to the last known phone location.
      if (update == null) {
        // The my-location layer is fed by the LocationSource installed in onMapReady, so this is
        // null until onLocationChanged has forwarded a fix.
        Location location = map.getMyLocation();
        if (location != null) {
          // Recursing with a concrete update means any failure schedules its retry with that
          // update instead of re-reading the location.
          moveCameraSafely(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16.0f));
        }
      } else {
        map.moveCamera(update);
      }
    } catch (IllegalStateException e) {
      // The view has probably not been measured. Schedule a retry for later.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The captured update, null included, is retried after 1000 ms until moveCamera stops
          // throwing or a newer call clears the handler.
          moveCameraSafely(update);
        }
      }, 1000);
    }
  }

  /**
   * Asks the service to reset its current pace; nothing is redrawn here.
   */
  private void onCurrentPanelClick(View view) {
    if (service == null) {
      return;
    }
    service.resetCurrentPace();
  }

  /**
   * Child 0 is taken to be the stats page and the next child the map. The page about to appear is
   * prepared before showNext flips: leaving the stats draws the full route, and leaving the map
   * refreshes every stat and label, which the callbacks skip while they are hidden.
   */
  private void onMapClick(View view) {
    if (viewFlipper.getDisplayedChild() == 0) {
      showFullRoute();
    } else {
      updateMainStats();
      updatePreviousLapPace();
      updateElapsedTime();
      updatePaceLabels();
    }
    viewFlipper.showNext();
  }

  /**
   * Only an active, unpaused run is paused, and taps in other states do nothing. The buttons are
   * not swapped here; onPauseChanged does that.
   */
  private void onPauseClick(View view) {
    if (service == null) {
      return;
    }
    if (service.isRunning() && !service.isPaused()) {
      service.pause();
      updateScreenWakeLock();
    }
  }

  /**
   * The location check runs only when getRaceState returns 0. For any other state the dialog opens
   * directly, even with GPS off.
   */
  private void onRemoteRaceClick(View view) {
    if (service == null) {
      return;
    }
    // is location enabled?
    if (service.getRaceState() == 0) {
      if (!ensureLocationEnabled()) {
        return;
      }
    }
    showRemoteRaceDialog();
  }

  /**
   * Handles both a fresh start and a resume. mute is true only on the long-press path and reaches
   * startRun alone; resumeRun takes no flag, so a long press on a paused run resumes like a tap.
   */
  private void onStartClick(View view, boolean mute) {
    if (service == null) {
      return;
    }
    if (service.isRunning() && !service.isPaused()) {
      // Do nothing in "running" state
      return;
    }
    // Only a fresh start checks permission and GPS; a paused run resumes without the check.
    if (!service.isPaused()) {
      if (!ensureLocationEnabled()) {
        return;
      }
    }
    if (!service.isPaused()) {
      service.startRun(mute);
    } else {
      service.resumeRun();
    }
    updateScreenWakeLock();
  }

  /**
   * Tap-streak state for the status icon: the time of the last counted tap and the streak length.
   */
  private long lastTapTime = 0;
  private int tapCount = 0;

  private void onStatusImageClick(View view) {
    // Ten taps in quick succession start a simulated test run
    long now = SystemClock.elapsedRealtime();
    long diff = now - lastTapTime;
    // A tap within 1000 ms of the previous one extends the streak, and a slower tap restarts it at
    // 1. Ten taps need nine gaps each under a second; for example, taps every 500 ms trigger after
    // 4.5 s. Resetting both fields makes the next tap start a fresh streak.
    if (diff < 1000) {
      tapCount++;
      if (tapCount >= 10) {
        service.showDemoData();
        tapCount = 0;
        lastTapTime = 0;
        return;
      }
    } else {
      tapCount = 1;
    }
    lastTapTime = now;
  }

  /**
   * Stopping is allowed only when paused, or during a mode-3 race whose distance has not been
   * reached. Otherwise a running session ignores the button. With stopRemoteRaceRequested set,
   * that unfinished race asks first. Yes re-enters with false so the confirmation is skipped, and
   * the displays are refreshed after stopRun.
   */
  private void onStopClick(final View view, boolean stopRemoteRaceRequested) {
    if (service == null) {
      return;
    }
    if (!service.isRunning()) {
      // Nothing to stop
      return;
    }
    // Stopping is possible when paused or during an unfinished remote race
    if (service.isRunning() && (service.isPaused()
            || race.getMode() == 3 && !race.isFinished())) {
      // Ask before stopping an unfinished remote race
      if (stopRemoteRaceRequested && race.getMode() == 3
              && !race.isFinished()) {
        // Yes calls back into this method with false. By then the state may have moved on, and the
        // running, paused and mode checks above are evaluated again before stopRun.
        new AlertDialog.Builder(this)
                .setMessage(strings.getString(R.string.stop_remote_race_dialog_message))
                .setTitle(strings.getString(R.string.stop_remote_race_dialog_title))
                .setPositiveButton(strings.getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    onStopClick(view, false);
                  }
                })
                .setNegativeButton(strings.getString(R.string.dialog_no_button), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                })
                .show();
        return;
      }
      // After stopRun the screen is redrawn here directly, so the buttons, stats and status line
      // switch to the stopped layout at once.
      service.stopRun();
      updateScreenWakeLock();
      refreshDisplay();
      updateControlButtons();
      updateStatusText();
    }
  }

  /**
   * Returns true only when ACCESS_FINE_LOCATION is already granted. Otherwise it starts the
   * asynchronous system request under the given code and returns false, and the answer arrives in
   * onRequestPermissionsResult. The granted path also satisfies one consent condition, so a
   * consent request that arrived earlier is shown from here.
   */
  private boolean requestLocationPermission(int requestCode) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
      // request permission and return false because we don't have it yet
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
      return false;
    } else {
      locationPermissionGranted = true;
      maybeShowConsentDialog();
      return true;
    }
  }

  /**
   * Wraps a view's tap and long press in the accidental-click guards. The long-press guard also
   * receives the tap action, because during a guarded run a long press performs the tap action
   * instead.
   */
  private void setGuardedListeners(View view, final View.OnClickListener safeClickListener, final View.OnLongClickListener safeLongClickListener) {
    view.setOnClickListener(new AccidentalClickListener(safeClickListener));
    view.setOnLongClickListener(new AccidentalLongClickListener(safeClickListener, safeLongClickListener));
  }

  /**
   * Same wrapping for the ad fragment, whose internal ad view takes the listeners through its own
   * setters.
   */
  private void setGuardedAdListeners(AdBannerFragment adView, View.OnClickListener safeClickListener, final View.OnLongClickListener safeLongClickListener) {
    adView.setInternalAdClickListener(new AccidentalClickListener(safeClickListener));
    adView.setInternalAdLongClickListener(new AccidentalLongClickListener(safeClickListener, safeLongClickListener));

  }

  /**
   * With the preference off, every tap passes through. With it on, taps pass only when no run is
   * going or the run is paused; during an active run they show a toast, and with no service bound
   * they are dropped silently.
   */
  private class AccidentalClickListener implements View.OnClickListener {
    private final View.OnClickListener clickListener;

    public AccidentalClickListener(View.OnClickListener clickListener) {
      this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {
      if (preventAccidentalClicks) {
        if (service == null) {
          return;
        }
        if (!service.isRunning() || service.isPaused()) {
          clickListener.onClick(view);
        } else {
          strings.showToast(R.string.accidental_click, Toast.LENGTH_LONG);
        }
      } else {
        clickListener.onClick(view);
      }
    }
  }

  /**
   * Long-press counterpart of the tap guard. Outside an active run, or with the preference off, it
   * forwards to the long-press action and returns false when there is none, leaving the press
   * unhandled. During a guarded active run it fires the tap action and consumes the event: with
   * protection on, a long press on pause pauses, while a plain tap only shows the toast.
   */
  private class AccidentalLongClickListener implements View.OnLongClickListener {
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    public AccidentalLongClickListener(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
      this.clickListener = clickListener;
      this.longClickListener = longClickListener;
    }

    @Override
    public boolean onLongClick(View view) {
      if (preventAccidentalClicks) {
        if (service == null) {
          // No service bound: report the press as unhandled so no action fires.
          return false;
        }
        if (!service.isRunning() || service.isPaused()) {
          return longClickListener != null && longClickListener.onLongClick(view);
        } else {
          clickListener.onClick(view);
        }
      } else {
        return longClickListener != null && longClickListener.onLongClick(view);
      }
      return true;
    }
  }

  /**
   * Requires service and race to be set; onServiceConnected assigns race before the first call.
   * When paused, start (resume) and stop show. While actively running, pause shows, except in an
   * unfinished mode-3 race, where only stop shows. Ads are disabled only during an active,
   * unpaused run.
   */
  private void updateControlButtons() {
    // update visibility
    boolean remoteState = race.getMode() == 3;
    if (service.isRunning()) {
      // While running, the remote race button comes back only after a mode-3 race has reached its
      // distance.
      remoteRaceButton.setVisibility(remoteState && service.getWorkout().isFinished() ? View.VISIBLE : View.GONE);
      if (service.isPaused()) {
        startButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        adBannerFragment.setAdsEnabled(true);
      } else {
        startButton.setVisibility(View.GONE);
        // Example: running in mode 3 before the distance is reached shows only stop; once the race
        // finishes, pause returns and stop hides.
        pauseButton.setVisibility(remoteState && !race.isFinished() ? View.GONE : View.VISIBLE);
        stopButton.setVisibility(remoteState && !race.isFinished() ? View.VISIBLE : View.GONE);
        adBannerFragment.setAdsEnabled(false);
      }
    } else {
      // When idle, mode 3 offers the remote race button in place of start. Pause and stop are
      // hidden in both idle cases.
      if (remoteState) {
        remoteRaceButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
      } else {
        remoteRaceButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
      }
      pauseButton.setVisibility(View.GONE);
      stopButton.setVisibility(View.GONE);
      adBannerFragment.setAdsEnabled(true);
    }
  }


  /**
   * Builds a three-button warning. Yes runs onYes and dismisses, No only cancels, and the neutral
   * button stores true under preferenceKey so that onCreate skips the warning on later launches.
   */
  private void showOneTimeDialog(final int titleResource, final int messageResource, final DialogInterface.OnClickListener onYes, final String preferenceKey) {
    // runOnUiThread runs the builder immediately on the UI thread and posts it from any other
    // thread, so callers need not be on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage(strings.getText(messageResource))
                .setTitle(strings.getString(titleResource))
                .setPositiveButton(strings.getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    onYes.onClick(dialog, id);
                    dialog.dismiss();
                  }
                })
                .setNegativeButton(strings.getString(R.string.dialog_no_button), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                })
                .setNeutralButton(strings.getString(R.string.dialog_no_dont_ask_button), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Only the neutral button persists anything. The caller has already set its
                    // in-memory flag, so No also silences the warning for the rest of the session.
                    preferences.edit()
                            .putBoolean(preferenceKey, true)
                            .apply();
                    dialog.cancel();
                  }
                })
                .show();

        // Make links in the message clickable
        try {
          // Looked up after show(), once the dialog's views exist. Any failure in the lookup or
          // cast leaves the message displayed as plain text.
          TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
          messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {
        }
      }
    });
  }

  /**
   * Consent is shown only once both conditions hold: consentPending, set when ConsentManager calls
   * onConsentRequired, and locationPermissionGranted. Whichever arrives second triggers it. consentShown
   * limits it to one showing per activity instance and survives recreation through the saved
   * bundle. A finishing activity returns early and leaves consentPending set.
   */
  private void maybeShowConsentDialog() {
    if (consentPending && locationPermissionGranted && !consentShown) {
      if (isFinishing()) {
        return;
      }
      // Both flags change before the dialog is requested, so a later call from either trigger
      // finds consentShown set and does nothing.
      consentPending = false;
      consentShown = true;
      ConsentManager.showConsentDialog(this);
    }
  }

  /**
   * Adds a new dialog under the shared tag; onStateChanged opens one only when none is found under
   * that tag.
   */
  private void showRemoteRaceDialog() {
    new RemoteRaceDialog().show(getFragmentManager(), REMOTE_RACE_DIALOG_TAG);
  }

  /**
   * Maps the service's GPS status code to a string and icon tint and then builds the status line.
   * Codes not listed in the switch keep the defaults, the good-signal text tinted green.
   */
  private void updateStatusText() {
    int gpsStatus = service.getGpsStatus();
    int gpsDescriptionStatusResourceId = R.string.gps_status_good_signal;
    int gpsIconColor = Color.GREEN;
    switch (gpsStatus) {
      case 1:
        gpsDescriptionStatusResourceId = R.string.gps_status_waiting;
        gpsIconColor = 0xFFFF7F00;
        break;
      case 4:
        gpsDescriptionStatusResourceId = R.string.gps_status_good_signal;
        gpsIconColor = Color.GREEN;
        break;
      case 3:
        gpsDescriptionStatusResourceId = R.string.gps_status_poor_signal;
        gpsIconColor = Color.YELLOW;
        break;
      case 2:
        gpsDescriptionStatusResourceId = R.string.gps_status_bad_signal;
        gpsIconColor = 0xFFFF7F00;
        break;
      case 0:
        gpsDescriptionStatusResourceId = R.string.gps_status_disabled;
        gpsIconColor = Color.RED;
        break;
      case 5:
        gpsDescriptionStatusResourceId = R.string.gps_status_unavailable;
        gpsIconColor = Color.RED;
        break;
      case 7:
        gpsDescriptionStatusResourceId = R.string.gps_status_no_permission;
        gpsIconColor = Color.RED;
        break;
      case 6:
        gpsDescriptionStatusResourceId = R.string.gps_status_out_of_service;
        gpsIconColor = Color.RED;
        break;
    }

    // pause requires a running session; a stopped service never counts as paused here.
    boolean pause = service.isRunning() && service.isPaused();

    // Only running, unpaused and status 4 collapse the line to the running text alone.
    boolean gpsReady = (service.isRunning() && !pause && gpsStatus == 4);
    int pauseStatusDescription = R.string.status_running;
    String statusDescription;
    if (gpsReady) {
      statusDescription = strings.getString(R.string.status_running);
    } else {
      statusDescription = strings.getString(gpsDescriptionStatusResourceId);
      // Example: idle with status 4 gives status_concat(good signal, ready); idle with status 3
      // shows the poor-signal text alone.
      if ((pause || !service.isRunning()) && gpsStatus == 4) {
        // shown when ready to start or when paused
        statusDescription = strings.getFormattedString(R.string.status_concat, statusDescription, strings.getString(R.string.status_ready));
      }
      if (service.isRunning()) {
        if (pause) {
          pauseStatusDescription = R.string.status_paused;
        }
        // Example: paused with status 4 gives status_concat(paused, status_concat(good signal,
        // ready)); running with status 3 gives status_concat(running, poor signal).
        statusDescription = strings.getFormattedString(R.string.status_concat, strings.getString(pauseStatusDescription), statusDescription);
      }
    }
    // MULTIPLY scales the icon's colour channels by the status colour, tinting the existing image
    // instead of replacing it.
    statusImage.getDrawable().setColorFilter(gpsIconColor, PorterDuff.Mode.MULTIPLY);
    statusText.setText(statusDescription);
  }

  private void showFullRoute() {
    drawRoutes(race.getSegments());
  }

  /**
   * Redraws the whole route. It clears the map, adds one polyline per segment of at least two
   * points, and fits the camera to every point, including single-point segments. Zero points
   * centres on the current location, one zooms to 16 around it, and more fit the bounds with 80 px
   * of padding. Example: segments of 1 and 3 points give a count of 4, a line for the second
   * segment only, and a bounds fit.
   */
  private void drawRoutes(List<RoutePointList> routeSegments) {
    if (map == null) {
      // Map not ready yet, can't do anything
      return;
    }
    // clear() also removes the pieces added by drawLastSegment, so the route is never drawn twice
    // after a full redraw.
    map.clear();
    // Did we get any points?
    if (routeSegments == null || routeSegments.size() == 0) {
      // No points, center map in last GPS location
      moveCameraSafely(null);
      return;
    }

    // Let the map engine calculate a reasonable bounding box based on the points
    int pointCount = 0;
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    for (RoutePointList routeSegment : routeSegments) {
      for (LatLng point : routeSegment.getLatLngs()) {
        boundsBuilder.include(point);
        pointCount++;
      }
      // Just paint it
      if (routeSegment.size() > 1) {
        // A single point cannot form a line, so it only widens the bounds.
        PolylineOptions options = new PolylineOptions();
        options.addAll(routeSegment.getLatLngs());
        // Same colour and width as drawLastSegment, so incremental pieces match a full redraw.
        options.color(0x7F4040FF);
        options.width(8.0f);
        map.addPolyline(options);
      }
    }

    // LatLngBounds.Builder.build throws when nothing was included, so build runs only once
    // pointCount is known to be nonzero.
    if (pointCount == 0) {
      // If no points, center map in last GPS location
      moveCameraSafely(null);
    } else {
      LatLngBounds bounds = boundsBuilder.build();
      if (pointCount == 1) {
        // Just one point, zoom to a reasonable scale
        moveCameraSafely(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16.0f));
      } else {
        // Fit all points, leaving a margin
        moveCameraSafely(CameraUpdateFactory.newLatLngBounds(bounds, 80));
      }
    }
  }

  private void showLastSegment() {
    drawLastSegment(race.getSegments());
  }

  /**
   * Adds only the newest stretch of route: a two-point line from the next-to-last to the last
   * point of the last segment, drawn on top of what is already there without clearing.
   */
  private void drawLastSegment(List<RoutePointList> routeSegments) {
    if (map == null || routeSegments == null) {
      return;
    }
    int lastSegmentIndex = routeSegments.size() - 1;
    if (lastSegmentIndex < 0) {
      return;
    }
    RoutePointList lastSegment = routeSegments.get(lastSegmentIndex);
    int lastIndex = lastSegment.size() - 1;
    // Example: a segment of 5 points has lastIndex 4 and draws points 3 to 4; a segment of 1 point
    // has lastIndex 0 and returns.
    if (lastIndex < 1) {
      return;
    }
    PolylineOptions options = new PolylineOptions();
    options.add(lastSegment.get(lastIndex - 1).getPosition(), lastSegment.get(lastIndex).getPosition());
    options.color(0x7F4040FF);
    options.width(8.0f);
    map.addPolyline(options);
  }

  private void updatePreviousLapPace() {
    setPreviousLapPace(race.getLapTimeInUnit());
  }

  private void setPreviousLapPace(long previousLapTimeMs) {
    previousLapPaceView.setText(strings.formatPace(previousLapTimeMs));
  }

  /**
   * Gathers every value setMainStats needs from race. Arguments must stay in the exact order of
   * its signature, since several neighbours share a type and a swap would still compile.
   */
  private void updateMainStats() {
    setMainStats(race.getPaceInUnit(), race.getLapPaceInUnit(), race.getDisplayDistance(), race.getMode(), race.isFinished(), race.getProjectedTime(), race.getFinishTime(), race.getScaledDistanceDifference(), race.getRemoteStatus(), race.getTimeDifference(), race.getRoundedDistanceDifference(), race.getUnits());
  }

  /**
   * Sets pace, lap pace and distance on every call. Once the distance is reached, the estimate
   * field shows the finish time and the warning hides. Otherwise modes 2 and 3 fill the plan
   * panel, mode 1 fills the projected time, and other modes touch neither. setPaceLabels decides
   * which panels are visible.
   */
  private void setMainStats(long paceMs, long currentLapPaceMs, float distance, int mode, boolean distanceReached, long projectedTimeMs, long finishTimeMs, float scaledDistanceDifference, int remoteStatus, int timeDifference, int distanceDifference, int imperialFlag) {
    paceView.setText(strings.formatPace(paceMs));
    currentLapPaceView.setText(strings.formatPace(currentLapPaceMs));
    distanceView.setText(strings.formatDistance(distance));
    if (distanceReached) {
      estimatedTimeView.setText(strings.formatTime(finishTimeMs));
      warningImageView.setVisibility(View.GONE);
    } else {
      if (mode == 2 || mode == 3) {
        // The warning shows only in mode 3 while remoteStatus is nonzero.
        boolean showWarning = (mode == 3 && remoteStatus != 0);
        warningImageView.setVisibility(showWarning ? View.VISIBLE : View.GONE);
        // Each triple is indexed 0 ahead, 1 behind and 2 inline; mode 3 swaps in the remote-race
        // wording.
        int[] aheadBehindInline = new int[]{R.string.plan_ahead, R.string.plan_behind, R.string.plan_inline};
        int[] aheadBehindInlineRemote = new int[]{R.string.remote_race_ahead, R.string.remote_race_behind, R.string.remote_race_inline};
        if (mode != 2) {
          aheadBehindInline = aheadBehindInlineRemote;
        }
        // The ahead or behind figures appear only when timeDifference and distanceDifference are both
        // positive or both negative. Positive selects the ahead label and negative the behind
        // label. Any other combination, including either value being zero, shows the inline label
        // and hides both bonus rows.
        if ((timeDifference > 0 && distanceDifference > 0) || (timeDifference < 0 && distanceDifference < 0)) {
          // Example: timeDifference -12 and distanceDifference -35 select the behind label, 12
          // seconds and 35 m in metric units; 10 with -5 falls to the inline label.
          int bonusSeconds = Math.abs(timeDifference);
          int bonusDistance = Math.abs(distanceDifference);
          int resource = (timeDifference > 0) ? aheadBehindInline[0] : aheadBehindInline[1];
          planStatusTextView.setText(strings.getString(resource));

          bonusTimeView.setText(strings.formatSeconds(bonusSeconds));
          bonusTimeView.setVisibility(View.VISIBLE);

          // Metric: from 1000 upwards formatKilometers is used with the km unit, and below that a
          // whole number of metres.
          if (imperialFlag == 0) {
            if (bonusDistance >= 1000) {
              bonusDistanceView.setText(strings.formatKilometers(bonusDistance));
              bonusDistanceUnitView.setText(strings.getString(R.string.unit_km));
            } else {
              bonusDistanceView.setText(strings.formatInteger(bonusDistance));
              bonusDistanceUnitView.setText(strings.getString(R.string.unit_m));
            }
          } else {
            // 1760 yards make a mile. Dividing by 1.76 maps 1760 to 1000, so 2640 yd becomes 1500
            // for formatDistance with the mi unit; 900 yd stays a whole number of yards.
            if (bonusDistance >= 1760) {
              bonusDistanceView.setText(strings.formatDistance(bonusDistance / 1.76f));
              bonusDistanceUnitView.setText(strings.getString(R.string.unit_mi));
            } else {
              bonusDistanceView.setText(strings.formatInteger(bonusDistance));
              bonusDistanceUnitView.setText(strings.getString(R.string.unit_yd));
            }
          }
          bonusDistanceRowView.setVisibility(View.VISIBLE);
        } else {
          planStatusTextView.setText(aheadBehindInline[2]);
          bonusTimeView.setVisibility(View.GONE);
          bonusDistanceRowView.setVisibility(View.GONE);
        }

        // Keep the plan status between -1 and 1.
        float planStatus = Math.max(Math.min(25 * scaledDistanceDifference, 1.0f), -1.0f);
        // Example: a scaled difference of 0.02 gives 25 × 0.02 = 0.5; 0.05 gives 1.25, clamped to
        // 1; -0.1 clamps to -1.
        planStatusView.setPlanStatus(planStatus);

        // Align the info view to the parent's right edge unless the status is near an edge.
        boolean planStatusNearTheEdge = planStatus < -0.7f || planStatus > 0.7f;
        if (planStatusNearTheEdge) {
          ((RelativeLayout.LayoutParams) planStatusInfoView.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
          ((RelativeLayout.LayoutParams) planStatusInfoView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

      } else {
        warningImageView.setVisibility(View.GONE);
        // In mode 1, before the distance is reached, the estimate field shows formatElapsed of
        // projectedTimeMs.
        if (mode == 1) {
          estimatedTimeView.setText(strings.formatElapsed(projectedTimeMs));
        }
      }
    }
  }

  private void updateElapsedTime() {
    setElapsedTime(race.getElapsedTime());
  }

  private void setElapsedTime(long elapsedTimeMs) {
    timeView.setText(strings.formatDuration(elapsedTimeMs));
  }

  /**
   * Pace units follow the pace format, while the lap labels and distance unit follow the units
   * flag. The two are chosen independently, so min/mi pace can appear next to km labels.
   */
  private void updatePaceLabels() {
    setPaceLabels(race.getPaceFormat(), race.getUnits(), race.getMode(), race.isFinished());
  }

  private void setPaceLabels(int unitMode, int imperialFlag, int mode, boolean distanceReached) {
    if (unitMode == 0) {
      paceUnitView.setText(R.string.unit_minkm_multiline);
      currentLapPaceUnitView.setText(R.string.unit_minkm_multiline);
      previousLapPaceUnitView.setText(R.string.unit_minkm_multiline);
    } else {
      paceUnitView.setText(R.string.unit_minmi_multiline);
      currentLapPaceUnitView.setText(R.string.unit_minmi_multiline);
      previousLapPaceUnitView.setText(R.string.unit_minmi_multiline);
    }

    if (imperialFlag == 0) {
      currentLapPaceLabelView.setText(R.string.current_lap_pace_label_km);
      previousLapPaceLabelView.setText(R.string.previous_lap_pace_label_km);
      distanceUnitView.setText(R.string.unit_km);
    } else {
      currentLapPaceLabelView.setText(R.string.current_lap_pace_label_mi);
      previousLapPaceLabelView.setText(R.string.previous_lap_pace_label_mi);
      distanceUnitView.setText(R.string.unit_mi);
    }

    // Example: mode 2 before the finish shows only the plan panel. After the finish, any mode
    // shows only the estimate panel, now labelled as finish time.
    boolean showPlanPanel = !distanceReached && (mode == 2 || mode == 3);
    racePlanPanel.setVisibility(showPlanPanel ? View.VISIBLE : View.GONE);
    racePlanLabelView.setText((mode == 3) ? R.string.remote_race_label : R.string.race_plan_label);
    // Mode 1 shows the estimate panel while under way; modes 2 and 3 show it only after the
    // finish.
    boolean showEstimateOrFinishTimePanel = (mode == 1 || distanceReached);
    estimatedTimePanel.setVisibility(showEstimateOrFinishTimePanel ? View.VISIBLE : View.GONE);
    estimatedTimeLabelView.setText(distanceReached ? R.string.finish_time_label : R.string.estimated_time_label);

  }

  /**
   * Redraws whichever page the flipper shows; the hidden page is brought up to date by onMapClick
   * just before it appears.
   */
  private void refreshDisplay() {
    if (viewFlipper.getDisplayedChild() == 0) {
      updateMainStats();
      updatePreviousLapPace();
      updateElapsedTime();
      updatePaceLabels();
    } else {
      showFullRoute();
    }
  }

  /**
   * The four TTS warning callbacks share one pattern: return if the flag is set, set it, then show
   * the dialog with the matching don't-ask key. Setting the flag first means repeated calls in one
   * session produce a single dialog even before the user answers.
   */
  @Override
  public void onLocaleUnavailable(final Locale locale) {
    if (dontAskVoiceNotAvailable) {
      return;
    }
    dontAskVoiceNotAvailable = true;
    showOneTimeDialog(R.string.voice_not_available_title, R.string.voice_not_available_message, ttsMarketListener, VOICE_NOT_AVAILABLE_DONT_ASK_KEY);
  }

  @Override
  public void onEmbeddedVoiceMissing(final Locale locale) {
    if (dontAskOfflineVoiceNotAvailable) {
      return;
    }
    dontAskOfflineVoiceNotAvailable = true;
    showOneTimeDialog(R.string.offline_voice_not_available_title, R.string.offline_voice_not_available_message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // Install the voice data
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                intent.setPackage("com.google.android.tts");
                ArrayList<String> localeToCheck = new ArrayList<String>();
                localeToCheck.add(locale.toString());
                intent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, localeToCheck);
                startActivity(intent);
              }
            }, OFFLINE_VOICE_NOT_AVAILABLE_DONT_ASK_KEY);
  }

  @Override
  public void onInitFailed() {
    if (dontAskTtsInitFailed) {
      return;
    }
    dontAskTtsInitFailed = true;
    showOneTimeDialog(R.string.tts_init_failed_title, R.string.tts_init_failed_message, ttsMarketListener, TTS_INIT_FAILED_DONT_ASK_KEY);
  }

  @Override
  public void onGoogleTtsMissing() {
    if (dontAskGoogleTtsNotAvailable) {
      return;
    }
    dontAskGoogleTtsNotAvailable = true;
    showOneTimeDialog(R.string.google_tts_not_available_title, R.string.google_tts_not_available_message, ttsMarketListener, GOOGLE_TTS_NOT_AVAILABLE_DONT_ASK_KEY);
  }

  /**
   * Refreshes an open remote race dialog. With none open, it opens one once the service's workout
   * has finished, so a finished race brings up its dialog on its own. The control buttons are
   * updated either way.
   */
  @Override
  public void onStateChanged() {
    RemoteRaceDialog remoteRaceDialog = (RemoteRaceDialog) getFragmentManager().findFragmentByTag(REMOTE_RACE_DIALOG_TAG);
    if (remoteRaceDialog != null) {
      remoteRaceDialog.refresh();
    } else {
      if (service.getWorkout().isFinished()) {
        showRemoteRaceDialog();
      }
    }
    updateControlButtons();
  }

  /**
   * Sets one of the two consent conditions; the dialog shows now only if the permission condition
   * is already met.
   */
  @Override
  public void onConsentRequired() {
    consentPending = true;
    maybeShowConsentDialog();
  }

  /**
   * Reuses onOpponentsChanged for the screen update, then calls refreshIfFinished on an open
   * remote race dialog.
   */
  @Override
  public void onSplitsChanged() {
    onOpponentsChanged();

    RemoteRaceDialog remoteRaceDialog = (RemoteRaceDialog) getFragmentManager().findFragmentByTag(REMOTE_RACE_DIALOG_TAG);
    if (remoteRaceDialog != null) {
      remoteRaceDialog.refreshIfFinished();
    }
  }

  @Override
  public void onPauseChanged() {
    updateControlButtons();
    updateStatusText();
  }

  @Override
  public void onGpsStateChanged() {
    updateStatusText();
  }

  /**
   * Opens the details screen for the saved workout, passing its id under the "workoutId" extra.
   */
  @Override
  public void onWorkoutSaved(long workoutId) {
    Intent intent = new Intent(MainActivity.this, WorkoutDetailsActivity.class);
    intent.putExtra("workoutId", workoutId);
    MainActivity.this.startActivity(intent);
  }

  /**
   * Installs a LocationSource that only stores the map's listener. onLocationChanged forwards
   * fixes through it, so the map's location dot follows the fixes this activity receives rather
   * than its own provider.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.map = googleMap;
    googleMap.setLocationSource(new LocationSource() {
      @Override
      public void deactivate() {
        locationListener = null;
      }

      @Override
      public void activate(LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
      }
    });
    // Turning on the layer makes the map call activate on the source above with its listener.
    map.setMyLocationEnabled(true);
  }

  /**
   * The stats page is redrawn in full, while the map page only gets the newest stretch of route
   * instead of a full redraw.
   */
  @Override
  public void onOpponentsChanged() {
    if (viewFlipper.getDisplayedChild() == 0) {
      updateMainStats();
    } else {
      showLastSegment();
    }
  }

  /**
   * Elapsed time is redrawn only while the stats page shows; onMapClick refreshes it when the page
   * returns.
   */
  @Override
  public void onTimerUpdated() {
    if (viewFlipper.getDisplayedChild() == 0) {
      updateElapsedTime();
    }
  }

  @Override
  public void onLapCompleted() {
    if (viewFlipper.getDisplayedChild() == 0) {
      updatePreviousLapPace();
    }
  }

  /**
   * Builds everything that does not need the service: views, listeners, consent initialisation and
   * the asynchronous map request. Values that depend on the service are filled later, when
   * onServiceConnected runs after onStart binds.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    strings = new WorkoutFormatter(this);

    // Initialize preferences
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    // setDefaultValues with readAgain false writes the XML defaults only when they were never
    // applied, so the reads below find values.
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // Initialize warning flags
    if (savedInstanceState != null) {
      // A saved bundle means recreation within the same session, so the session flags come from
      // it. A fresh launch starts from the persisted don't-ask choices alone and resets
      // consentShown.
      dontAskTtsInitFailed = savedInstanceState.getBoolean(TTS_INIT_FAILED_BUNDLE_KEY, false);
      dontAskGoogleTtsNotAvailable = savedInstanceState.getBoolean(GOOGLE_TTS_NOT_AVAILABLE_BUNDLE_KEY, false);
      dontAskVoiceNotAvailable = savedInstanceState.getBoolean(VOICE_NOT_AVAILABLE_BUNDLE_KEY, false);
      dontAskOfflineVoiceNotAvailable = savedInstanceState.getBoolean(OFFLINE_VOICE_NOT_AVAILABLE_BUNDLE_KEY, false);
      consentShown = savedInstanceState.getBoolean(CONSENT_DIALOG_SHOWN_BUNDLE_KEY, false);
    } else {
      dontAskTtsInitFailed = preferences.getBoolean(TTS_INIT_FAILED_DONT_ASK_KEY, false);
      dontAskGoogleTtsNotAvailable = preferences.getBoolean(GOOGLE_TTS_NOT_AVAILABLE_DONT_ASK_KEY, false);
      dontAskVoiceNotAvailable = preferences.getBoolean(VOICE_NOT_AVAILABLE_DONT_ASK_KEY, false);
      dontAskOfflineVoiceNotAvailable = preferences.getBoolean(OFFLINE_VOICE_NOT_AVAILABLE_DONT_ASK_KEY, false);
      consentShown = false;
    }

    // Get interesting components and keep a reference to them
    viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
    paceView = (TextView) findViewById(R.id.paceView);
    paceUnitView = (TextView) findViewById(R.id.paceUnitView);
    currentLapPaceView = (TextView) findViewById(R.id.currentLapPaceView);
    currentLapPaceLabelView = (TextView) findViewById(R.id.currentLapPaceLabelView);
    currentLapPaceUnitView = (TextView) findViewById(R.id.currentLapPaceUnitView);
    previousLapPaceView = (TextView) findViewById(R.id.previousLapPaceView);
    previousLapPaceLabelView = (TextView) findViewById(R.id.previousLapPaceLabelView);
    previousLapPaceUnitView = (TextView) findViewById(R.id.previousLapPaceUnitView);
    distanceView = (TextView) findViewById(R.id.distanceView);
    distanceUnitView = (TextView) findViewById(R.id.distanceUnitView);
    timeView = (TextView) findViewById(R.id.timeView);
    racePlanPanel = findViewById(R.id.racePlanPanel);
    racePlanLabelView = (TextView) findViewById(R.id.racePlanLabelView);
    planStatusView = (PlanStatusView) findViewById(R.id.planStatusView);
    planStatusInfoView = findViewById(R.id.planStatusInfoView);
    bonusTimeView = (TextView) findViewById(R.id.bonusTimeView);
    bonusDistanceRowView = findViewById(R.id.bonusDistanceRowView);
    bonusDistanceView = (TextView) findViewById(R.id.bonusDistanceView);
    bonusDistanceUnitView = (TextView) findViewById(R.id.bonusDistanceUnitView);
    planStatusTextView = (TextView) findViewById(R.id.planStatusTextView);
    warningImageView = (ImageView) findViewById(R.id.warningImageView);
    estimatedTimePanel = findViewById(R.id.estimatedTimePanel);
    estimatedTimeView = (TextView) findViewById(R.id.estimatedTimeView);
    estimatedTimeLabelView = (TextView) findViewById(R.id.estimatedTimeLabelView);
    // The warning icon is tinted once here; setMainStats only toggles its visibility.
    warningImageView.getDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
    // Both consent conditions start false, so the consent dialog waits for the permission step and
    // ConsentManager's onConsentRequired.
    locationPermissionGranted = false;
    consentPending = false;
    // The activity is passed as the InitCallback, so onConsentRequired may arrive at any later
    // point.
    ConsentManager.initialize(this,
            strings.getString(R.string.admob_pub_id),
            strings.getString(R.string.admob_app_id),
            strings.getString(R.string.banner_ad_mopub_main_id),
            this);
    // A tap on the ad area opens a share chooser. No long-press action is given, so a long press
    // outside a guarded run goes unhandled.
    adBannerFragment = (AdBannerFragment) getFragmentManager().findFragmentById(R.id.adBanner);
    setGuardedAdListeners(adBannerFragment, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Intent: share the app.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, strings.getString(R.string.share_app_text));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, strings.getString(R.string.share_app_subject));

        // Verify that the intent will resolve to an activity (i.e. ignore if the phone can't share)
        PackageManager pm = getPackageManager();
        ActivityInfo ai = shareIntent.resolveActivityInfo(pm, 0);
        if (ai != null) {
          startActivity(Intent.createChooser(shareIntent, strings.getString(R.string.share_app_prompt)));
        }
      }
    }, null);

    statusText = (TextView) findViewById(R.id.statusView);
    statusImage = (ImageView) findViewById(R.id.statusImageView);
    startButton = (ImageButton) findViewById(R.id.startButton);
    stopButton = (ImageButton) findViewById(R.id.stopButton);
    pauseButton = (ImageButton) findViewById(R.id.pauseButton);
    remoteRaceButton = (ImageButton) findViewById(R.id.remoteRaceButton);

    // wire up the button events
    setGuardedListeners(startButton, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onStartClick(view, false);
      }
    }, new View.OnLongClickListener() {
              @Override
              public boolean onLongClick(View view) {
                // A tap passes mute false and a long press passes true; the long press returns
                // true to consume the event.
                onStartClick(view, true);
                return true;
              }
            }
    );
    setGuardedListeners(pauseButton, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onPauseClick(view);
      }
    }, null);
    setGuardedListeners(stopButton, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onStopClick(view, true);
      }
    }, null);
    setGuardedListeners(remoteRaceButton, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onRemoteRaceClick(view);
      }
    }, null);
    setGuardedListeners(findViewById(R.id.mapButton), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onMapClick(view);
      }
    }, null);
    setGuardedListeners(findViewById(R.id.currentPacePanel), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onCurrentPanelClick(view);
      }
    }, null);

    // The status icon is wired directly, outside the accidental-click guard, so the tap streak
    // counts even during a guarded run.
    statusImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onStatusImageClick(view);
      }
    });

    // The hardware volume keys adjust STREAM_MUSIC while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The map stays null until onMapReady receives it, and drawRoutes and drawLastSegment return early
    // until then.
    this.map = null;
    // Fixes reaching onLocationChanged are dropped until the map activates its location source.
    locationListener = null;
    ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar, if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    setUpMenu(menu);
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Headset and media keys go to the service first, and the event is consumed only when
    // handleMediaButton returns true. With no service bound, or for any other key, normal handling
    // applies.
    if (service != null && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && service.handleMediaButton(event)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Same test as onKeyDown, so the service sees both the down and the up event of each media
    // key.
    if (service != null && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && service.handleMediaButton(event)) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Passes each fix to the map's my-location layer while the source is active; otherwise the fix
   * is ignored.
   */
  @Override
  public void onLocationChanged(Location location) {
    if (locationListener != null) {
      locationListener.onLocationChanged(location);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Settings activity?
    if (id == R.id.action_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
      return true;
    }

    // About activity?
    if (id == R.id.action_about) {
      Intent intent = new Intent(this, AboutActivity.class);
      startActivity(intent);
      return true;
    }

    // Workout list activity?
    if (id == R.id.action_workout_list) {
      Intent intent = new Intent(this, WorkoutListActivity.class);
      startActivity(intent);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Code 1 comes from onStart and code 2 from ensureLocationEnabled. A denial shows the settings
   * dialog only for code 2, so the automatic request made on every onStart never opens a dialog by
   * itself. An empty result array counts as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Kick off the location updates
          if (service != null) {
            // With no service bound, the grant is not forwarded from here.
            service.onLocationPermissionGranted();
          }

        } else {
          if (requestCode == 2) {
            // Offer to open the application settings
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(strings.getString(R.string.gps_no_permission_dialog_message))
                    .setTitle(strings.getString(R.string.gps_no_permission_dialog_title))
                    .setPositiveButton(strings.getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        // Uri.fromParts("package", ...) opens this app's own details page, where
                        // the permission can be switched on.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
                        dialog.dismiss();
                      }
                    })
                    .setNegativeButton(strings.getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                      }
                    })
                    .show();
          }
        }
        // On the startup request, let the consent dialog proceed whether or not permission was granted.
        if (requestCode == 1) {
          locationPermissionGranted = true;
          maybeShowConsentDialog();
        }
        break;
      }
    }
  }

  /**
   * Stores the in-session flags that onCreate restores on recreation before handing the bundle to
   * the superclass.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Save warning flags
    savedInstanceState.putBoolean(TTS_INIT_FAILED_BUNDLE_KEY, dontAskTtsInitFailed);
    savedInstanceState.putBoolean(GOOGLE_TTS_NOT_AVAILABLE_BUNDLE_KEY, dontAskGoogleTtsNotAvailable);
    savedInstanceState.putBoolean(VOICE_NOT_AVAILABLE_BUNDLE_KEY, dontAskVoiceNotAvailable);
    savedInstanceState.putBoolean(OFFLINE_VOICE_NOT_AVAILABLE_BUNDLE_KEY, dontAskOfflineVoiceNotAvailable);
    savedInstanceState.putBoolean(CONSENT_DIALOG_SHOWN_BUNDLE_KEY, consentShown);
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Any key change reloads both screen preferences; the key argument is ignored.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    loadPreferences();
  }

  /**
   * The steps run in order: preferences load, the change listener registers, the content hides,
   * and binding starts, so onServiceConnected can show the content again. The permission request
   * comes last.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Before the first bind service is null, so the wake-lock part does nothing until
    // onServiceConnected calls it again.
    loadPreferences();

    preferences.registerOnSharedPreferenceChangeListener(this);

    // Hide the user interface until the service is bound
    findViewById(android.R.id.content).setVisibility(View.GONE);

    // Bind to the service, creating it now if not already running
    if (!bindService(new Intent(this, PaceControlService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
      // A failed bind throws, because the content would otherwise stay hidden with no service to
      // reveal it.
      throw new IllegalStateException();
    }
    // Request the location permission if necessary or let the consent manager know that
    // we already have it.
    requestLocationPermission(1);
  }

  /**
   * The listener is removed before unbinding so no callback reaches the stopped screen. The
   * service reference itself is kept, and onStart rebinds on return.
   */
  @Override
  public void onStop() {
    if (service != null) {
      service.removeListener(this);
    }
    unbindService(serviceConnection);
    preferences.unregisterOnSharedPreferenceChangeListener(this);
    super.onStop();
  }

  /**
   * Redraws the values and labels that depend on unit and format settings. Elapsed time is
   * unaffected and skipped, and the map page is left alone.
   */
  @Override
  public void onPreferencesChanged() {
    if (viewFlipper.getDisplayedChild() == 0) {
      updateMainStats();
      updatePreviousLapPace();
      updatePaceLabels();
    }
  }

  /**
   * Only swaps the reference; nothing is redrawn here, so the new workout appears on the next
   * redraw.
   */
  @Override
  public void onWorkoutChanged(Workout workout) {
    this.race = workout;
  }

  /**
   * Used by RemoteRaceDialog; returns null until the first bind and after a disconnect.
   */
  @Override
  public PaceControlService getService() {
    return service;
  }
}
