/*
 * Robolectric tests of MainActivity wired to a real PaceControlService. launch registers the
 * binder of a service built in the test, so the activity's bindService reaches that instance.
 * Location fixes are pushed through the shadow LocationManager. Assertions read views, dialogs,
 * started intents and preferences. Preferences are written before launch because the activity and
 * service read them as they start.
 */
package com.eltato.pacecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Service of the latest launch; tests check its running and paused state directly.
     */
    static PaceControlService service;
    /**
     * Latitude of the last simulated fix, kept between calls to run so the track keeps moving
     * north.
     */
    private static double latitude = 52.0;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the manifest's launcher activity; its bindService reaches the app's own service. */
    static MainActivity launch() throws Exception {
        // Created first so its binder can be registered before the activity binds.
        service = Robolectric.setupService(PaceControlService.class);
        // The manifest's launcher intent chooses the activity class. The cast below fails if that
        // class is not a MainActivity.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Registers the service's binder for bindService on that component, so the activity's
        // connection receives this very instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
            new ComponentName(app(), PaceControlService.class), service.onBind(launcher));
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
            Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher).setup().get();
        idle();
        return activity;
    }

    static void allowLocation(boolean gpsOn) {
        shadowOf(app()).grantPermissions(FINE);
        // The permission is granted in every case; gpsOn only sets whether the gps provider is
        // enabled.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("gps", gpsOn);
    }

    /** Feeds fixes going north, stepMeters apart, one every two seconds, to the LocationManager. */
    static void run(int fixes, double stepMeters) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            // Advances the main looper's clock two seconds before each fix, so fix times keep
            // increasing.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            // Converts stepMeters to degrees of latitude, so 91 fixes of 20 m move the track about
            // 1800 m north.
            latitude += stepMeters / 111195.0;
            Location location = new Location("gps");
            location.setLatitude(latitude);
            location.setLongitude(21.0);
            location.setAccuracy(5.0f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            // Lets the service handle the fix and the activity refresh before the next one.
            idle();
        }
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void runGoesThroughPermissionAndGpsDialogsShowsPlanInMilesAndStopOpensDetails() throws Exception {
        // Units 1 selects miles, mode 2 the race plan, and the planned time is 360000000 ms, that
        // is 100 hours.
        prefs().edit().putString("pref_key_units", "1").putString("pref_key_assistant_mode", "2")
            .putLong("pref_key_planned_time", 360000000L).commit();
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.content).getVisibility());
        assertEquals(a.getString(R.string.unit_mi), text(a, R.id.distanceUnitView));

        a.findViewById(R.id.startButton).performClick();
        // Request code 2 is the start button's permission request; a denial must show the
        // no-permission dialog.
        a.onRequestPermissionsResult(2, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.gps_no_permission_dialog_title), title(latestDialog()));
        allowLocation(false);
        // Permission is now granted but GPS is off, so the next start asks to enable GPS and the
        // run does not begin.
        a.onRequestPermissionsResult(2, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        a.findViewById(R.id.startButton).performClick();
        assertEquals(a.getString(R.string.gps_enable_dialog_title), title(latestDialog()));
        assertFalse(service.isRunning());

        allowLocation(true);
        a.findViewById(R.id.startButton).performClick();
        idle();
        assertTrue(service.isRunning());
        run(91, 20.0);
        // 1800 m run against a 100-hour plan: about 1.1 mi ahead, and the plan panel stays after 100 m.
        assertEquals(View.VISIBLE, a.findViewById(R.id.racePlanPanel).getVisibility());
        assertEquals(a.getString(R.string.unit_mi), text(a, R.id.bonusDistanceUnitView));
        // The shown value must parse as a plain number. The range leaves room for the plan's small
        // distance after three minutes and for rounding.
        float ahead = Float.parseFloat(text(a, R.id.bonusDistanceView));
        assertTrue(String.valueOf(ahead), ahead > 1.0f && ahead < 1.2f);
        // With a plan active, the estimated-finish panel is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.estimatedTimePanel).getVisibility());

        // Tapping the current pace panel resets the current pace, which then shows as the
        // formatted zero pace.
        a.findViewById(R.id.currentPacePanel).performClick();
        assertEquals(new WorkoutFormatter(a).formatPace(0L), text(a, R.id.paceView));

        a.findViewById(R.id.mapButton).performClick();
        idle();
        // The map button flips the ViewFlipper to its second child, the map.
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.viewFlipper)).getDisplayedChild());
        // Reads the map fragment's private map object by reflection. A non-empty polylines list
        // means the track was drawn.
        Object map = field(a.getFragmentManager().findFragmentById(R.id.map), "map");
        assertFalse(((List<?>) field(map, "polylines")).isEmpty());

        a.findViewById(R.id.pauseButton).performClick();
        assertTrue(service.isPaused());
        a.findViewById(R.id.startButton).performClick();
        assertFalse(service.isPaused());
        a.findViewById(R.id.pauseButton).performClick();
        a.findViewById(R.id.stopButton).performClick();
        idle();
        assertFalse(service.isRunning());
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(WorkoutDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A positive workoutId shows the run was saved before the details screen was started.
        assertTrue(details.getLongExtra("workoutId", 0L) > 0L);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void guardAndKeepScreenOnFollowTheirPreferencesAndTenTapsShowDemo() throws Exception {
        prefs().edit().putBoolean("pref_key_keep_screen_on", true)
            .putBoolean("pref_key_prevent_accidental_clicks", true).commit();
        allowLocation(true);
        MainActivity a = launch();
        a.findViewById(R.id.startButton).performClick();
        assertTrue(service.isRunning());
        // The window keeps the screen on while the run is active.
        assertTrue(shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        a.findViewById(R.id.pauseButton).performClick();
        // With the guard on, a plain click only shows the toast; a long click is needed to pause.
        assertEquals(a.getString(R.string.accidental_click), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPaused());
        a.findViewById(R.id.pauseButton).performLongClick();
        assertTrue(service.isPaused());
        // Pausing clears keep-screen-on, so the flag follows the running state and not only the
        // preference.
        assertFalse(shadowOf(a.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // The guard is turned off, so the start click that follows resumes the run directly.
        prefs().edit().putBoolean("pref_key_prevent_accidental_clicks", false).commit();
        a.findViewById(R.id.startButton).performClick();
        // Ten taps on the status image switch on a demo that puts 10050 m on the distance view.
        for (int i = 0; i < 10; i++) {
            a.findViewById(R.id.statusImageView).performClick();
        }
        idle();
        assertEquals(new WorkoutFormatter(a).formatDistance(10050f), text(a, R.id.distanceView));
    }

    @Test
    public void ttsProblemDialogOffersTheVoiceAndDontAskAgain() throws Exception {
        MainActivity a = launch();
        // Invokes the activity's speech-failure callbacks directly, as the speech setup would.
        a.onInitFailed();
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals(a.getString(R.string.tts_init_failed_title), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store page of the speech engine package.
        assertEquals("market://details?id=com.google.android.tts", shadowOf(a).getNextStartedActivity().getDataString());

        a.onGoogleTtsMissing();
        idle();
        // The neutral button stores the don't-ask-again flag under
        // GOOGLE_TTS_NOT_AVAILABLE_DONT_ASK_KEY.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs().getBoolean(MainActivity.GOOGLE_TTS_NOT_AVAILABLE_DONT_ASK_KEY, false));
        // A new launch reads the flag, so no new dialog appears and the latest one is the
        // dismissed one.
        MainActivity again = launch();
        again.onGoogleTtsMissing();
        idle();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void internalAdSharesTheAppAndConsentWaitsForTheLocationStep() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "org.example.share";
        share.activityInfo.name = "Share";
        // Registers one app that handles text/plain ACTION_SEND, so the share intent resolves.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(send, share);
        MainActivity a = launch();
        View internalAd = a.findViewById(R.id.internalAdView);
        assertEquals(View.VISIBLE, internalAd.getVisibility());
        internalAd.performClick();
        // The ad opens a chooser that wraps a text share of the app.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_app_text), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Consent is required (the stand-in knows no location) but waits for the permission step.
        assertNull(ShadowAlertDialog.getLatestDialog());
        // Request code 1 is the location step at launch. Its result, even a denial, lets the
        // consent dialog appear.
        a.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog consent = latestDialog();
        assertEquals(a.getString(R.string.ads_consent_dialog_title), title(consent));
        ((RadioButton) consent.findViewById(R.id.nonPersonalizedAdsRadioButton)).setChecked(true);
        ViewGroup adMobFrame = a.findViewById(R.id.adMobFrame);
        // No ad view exists before consent is given.
        assertEquals(0, adMobFrame.getChildCount());
        // Drains the looper first, so runOneTask after the click runs the task the click posted.
        idle();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Non-personalized consent is stored as 2 in pref_ads_consent, and one ad view is added to
        // adMobFrame.
        assertEquals(2, prefs().getInt("pref_ads_consent", 0));
        assertEquals(1, adMobFrame.getChildCount());
        idle();
        // The internal ad stays visible next to it.
        assertEquals(View.VISIBLE, internalAd.getVisibility());
    }
}
