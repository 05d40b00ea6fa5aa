/*
 * Drives the app's remote race feature end to end: the test starts a race server in the same
 * process, points the app at it through preferences and binds MainActivity to a real
 * PaceControlService instance it can inspect. The app plays one contestant, and the test plays the
 * other through plain JSON POSTs to the same server. Each step clicks views, then advances the
 * main looper so timed polls and countdowns fire; because AsyncTasks run on the calling thread,
 * the app's HTTP calls are done by the time idle returns. The shared server is stopped after every
 * test.
 */
package com.eltato.pacecontrol;

import static com.eltato.pacecontrol.MainActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.eltato.pacecontrol.stubs.RaceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Remote races run from MainActivity's remote race button against the stand-in race server,
 * started in-process. The app is one contestant; the test's own HTTP client of the server is the
 * other ("Ben"). The AsyncTasks run inline, so the client's real HTTP calls are done when a step's
 * looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRaceTest {
    /**
     * Started fresh for each test, so races and contestants never carry over between tests.
     */
    private RaceServer server;
    private PaceControlService service;
    private MainActivity activity;

    /**
     * Order matters: the server must exist before its URL goes into preferences, and the service
     * must be bound before the activity is built, or the activity would not find the race settings
     * or the service.
     */
    @Before
    public void setUp() throws IOException {
        // With this executor every AsyncTask runs at once on the calling thread, so a click's
        // network work has finished before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new RaceServer(0);
        Application app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("pref_key_assistant_mode", "3")
            .putString("pref_key_race_server_url", server.getBaseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("gps", true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        service = Robolectric.setupService(PaceControlService.class);
        // The shadow never calls the init listener itself, so the test reports success by hand;
        // speech would not be ready otherwise.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Makes the activity's bindService hand back this service's binder, so the asserts on
        // service read the same instance the activity drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PaceControlService.class),
            service.onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Lets the main looper's clock run on by ms; the race client's requests run inline. */
    private static void idle(long ms) {
        // idleFor moves the clock on by ms and runs what comes due; the second idle then runs
        // anything those tasks posted with no delay.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ben's side: a plain JSON POST to a route of the server. */
    private JSONObject post(String route, String json) throws Exception {
        // Throws an IOException if the server is stopped or answers with an error status, which
        // fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + route).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // readAllBytes needs Java 9 or later.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private JSONObject enter(String race, String name, int distance, String units) throws Exception {
        // The name doubles as the contestant UUID, so each test name enters the race once; the
        // returned object carries the key used for later posts.
        return post("enter", "{\"raceName\":\"" + race + "\",\"distance\":" + distance + ",\"distanceUnits\":\"" + units
            + "\",\"contestantUUID\":\"" + name + "\",\"contestantName\":\"" + name + "\"}");
    }

    /** Ben reports one point and gets back the app's points. */
    private JSONArray progress(String key, long time, float distance) throws Exception {
        // Takes the first opponent's list, which assumes the app is Ben's only opponent in the
        // race.
        return post("progress", "{\"key\":\"" + key + "\",\"progress\":[{\"time\":" + time + ",\"distance\":" + distance
            + "}],\"opponents\":[]}").getJSONArray("opponents").getJSONObject(0).getJSONArray("progress");
    }

    private View dialogView() {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("RemoteRaceDialog");
        // Null once the dialog is dismissed; finishShows... uses that to notice when the results
        // dialog appears.
        return dialog == null ? null : dialog.getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int shownStep(View root) {
        // Index of the dialog step in view: 0 entry, 1 lobby, 2 countdown, 3 results, as the tests
        // assert them.
        return ((ViewFlipper) root.findViewById(R.id.remoteRaceViewFlipper)).getDisplayedChild();
    }

    /** Opens the dialog from the main screen and enters the race with the given names. */
    private View join(String race, String name) {
        // Only clicks the main button when no dialog is showing, so a failed entry retries in the
        // same dialog and keeps its views.
        if (dialogView() == null) {
            activity.findViewById(R.id.remoteRaceButton).performClick();
            idle(0);
        }
        View view = dialogView();
        ((EditText) view.findViewById(R.id.raceNameEditText)).setText(race);
        ((EditText) view.findViewById(R.id.contestantNameEditText)).setText(name);
        view.findViewById(R.id.enterButton).performClick();
        idle(0);
        return view;
    }

    /** Anna (the app) and Ben enter, both get ready, and the countdown starts the run. Returns Ben's key. */
    private String startRace(float distance, int units) throws Exception {
        // Sets the app's race distance first, so Ben's entry below uses the same distance and
        // units and passes the server's match check.
        prefs().edit().putFloat("pref_remote_race_distance", distance).putInt("pref_remote_race_distance_units", units)
            .commit();
        View view = join("park", "Anna");
        // Units 1 maps to "mi", anything else to "km".
        String ben = enter("park", "Ben", (int) distance, units == 1 ? "mi" : "km").getString("key");
        post("opponents", "{\"key\":\"" + ben + "\",\"ready\":true}");
        // 8 s is long enough for the lobby to show Ben as ready, and 16 s covers the whole
        // countdown, so the service is running on return.
        idle(8000);
        view.findViewById(R.id.readyButton).performClick();
        idle(16000);
        return ben;
    }

    private static float lastDistance(JSONArray points) throws Exception {
        // Throws a JSONException on an empty array, since index -1 has no object.
        return (float) points.getJSONObject(points.length() - 1).getDouble("distance");
    }

    @Test
    public void entryChecksNamesThenLobbyShowsOpponentAndReadyAndCountdownStartsRun() throws Exception {
        // Empty names leave the dialog on the entry step and only raise a toast.
        View view = join("", "Anna");
        assertEquals(activity.getString(R.string.race_name_empty), ShadowToast.getTextOfLatestToast());
        join("park", "");
        assertEquals(activity.getString(R.string.contestant_name_empty), ShadowToast.getTextOfLatestToast());

        join("park", "Anna");
        assertEquals(1, shownStep(view));
        assertEquals("", text(view, R.id.opponentNameTextView));
        assertEquals(View.GONE, view.findViewById(R.id.readyButton).getVisibility());

        String ben = enter("park", "Ben", 10000, "km").getString("key");
        idle(8000);
        assertEquals("Ben", text(view, R.id.opponentNameTextView));
        assertEquals(activity.getString(R.string.contestant_status_connected), text(view, R.id.opponentStatusTextView));
        post("opponents", "{\"key\":\"" + ben + "\",\"ready\":true}");
        idle(8000);
        assertEquals(activity.getString(R.string.contestant_status_ready), text(view, R.id.opponentStatusTextView));

        view.findViewById(R.id.readyButton).performClick();
        idle(0);
        assertEquals(2, shownStep(view));
        // State 4 before the countdown ends and 5 after it, as checked; the run itself starts only
        // when the countdown finishes.
        assertEquals(4, service.getRaceState());
        assertFalse(service.isRunning());
        idle(16000);
        assertTrue(service.isRunning());
        assertEquals(5, service.getRaceState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());
    }

    @Test
    public void progressCrossesServerShowsBehindSpeaksFinishOnceAndIsKeptWithSavedWorkout() throws Exception {
        String ben = startRace(3000f, 0);
        // Ben runs 15 m/s and reports every 10 s; Anna runs 5 m/s.
        JSONArray annas = null;
        // Ben reaches 3000 m at i = 20 (20 × 150 m) at 200 s, which is why his finish time is
        // checked to lie between 190 s and 210 s; the distance is capped at 3100 m after that.
        for (int i = 1; i <= 30; i++) {
            run(5, 10.0);
            annas = progress(ben, i * 10000L, Math.min(3100f, i * 150f));
            // At i = 8 Ben has reported 1200 m while Anna has run for about 80 s, so the app must
            // say it is behind.
            if (i == 8) {
                assertEquals(activity.getString(R.string.remote_race_behind),
                    text(activity.getWindow().getDecorView(), R.id.planStatusTextView));
                // An upload with no fix since keeps the comparison: no "opponent problems" warning.
                idle(13000);
                assertEquals(View.GONE, activity.findViewById(R.id.warningImageView).getVisibility());
            }
        }
        // The server has been receiving the app's points all along, so Anna's last point is past
        // 1000 m.
        assertTrue(lastDistance(annas) > 1000f);
        String finished = activity.getString(R.string.speech_assistant_remote_race_opponent_finished);
        // Ben keeps reporting after he finishes; only one spoken finish message is allowed.
        assertEquals(1, Collections.frequency(
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList(), finished));

        activity.findViewById(R.id.stopButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(service.isRunning());
        SQLiteDatabase database = new WorkoutDatabaseHelper(activity).getReadableDatabase();
        // One row per stored opponent, with its name, finish time and number of progress points
        // kept with the saved workout.
        Cursor cursor = database.rawQuery("SELECT Name, FinishTime, COUNT(*) FROM Opponent"
            + " JOIN ProgressPoint ON ProgressPoint.OpponentID = Opponent.OpponentID GROUP BY Opponent.OpponentID", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Ben", cursor.getString(0));
        assertTrue(cursor.getLong(1) > 190000L && cursor.getLong(1) < 210000L);
        assertTrue(cursor.getInt(2) > 15);
        cursor.close();
    }

    @Test
    public void finishShowsResultsInMilesAndLeavingTellsTheOpponent() throws Exception {
        // Units 1 makes the 3000 race 3 mi, about 4828 m, for both sides.
        String ben = startRace(3000f, 1);
        float bens = 0f;
        // Anna runs 3 mi (4828 m) at 5 m/s; Ben 4 m/s, still running at her finish.
        int i = 0;
        // Stops once the results dialog appears or after 120 reports; at 5 m/s Anna needs about
        // 966 s, so the dialog should appear well before the limit.
        while (dialogView() == null && i < 120) {
            run(5, 10.0);
            bens = ++i * 40f;
            progress(ben, i * 10000L, bens);
        }
        // Ben's report after Anna's finish time gives the places.
        progress(ben, i * 10000L + 20000L, bens += 80f);
        run(10, 10.0);
        View view = dialogView();
        assertEquals(3, shownStep(view));
        assertEquals(activity.getString(R.string.remote_race_place, 1), text(view, R.id.pos1PositionTextView));
        assertEquals(activity.getString(R.string.contestant_name_you, "Anna"), text(view, R.id.pos1NameTextView));
        assertEquals("Ben", text(view, R.id.pos2NameTextView));
        WorkoutFormatter formatter = new WorkoutFormatter(activity);
        // Ben did not finish, so his row shows his distance in miles, converted with 1.609344 m
        // per mile per 1000, rather than a time.
        assertEquals(activity.getString(R.string.distance_mi, formatter.formatDistance(bens / 1.609344f)),
            text(view, R.id.pos2TimeTextView));

        view.findViewById(R.id.closeButton).performClick();
        idle(0);
        activity.findViewById(R.id.pauseButton).performClick();
        activity.findViewById(R.id.stopButton).performClick();
        idle(0);
        assertEquals(0, service.getRaceState());
        // After the app leaves, the progress Ben gets back ends with a negative distance, which
        // the test takes as the sign the app has quit.
        JSONArray annas = progress(ben, 600000L, 2500f);
        assertTrue(lastDistance(annas) < 0f);
    }

    @Test
    public void stopWhileAnUploadFailsStillEndsTheRaceWithTheFinalUpload() throws Exception {
        startRace(3000f, 0);
        run(5, 10.0);
        List<Runnable> tasks = new ArrayList<>();
        // From here AsyncTasks queue into tasks instead of running, so the test controls when each
        // upload runs relative to the server stopping.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        idle(13000);
        // After 13 s the race has moved to state 6, with an upload cycle running.
        assertEquals(6, service.getRaceState());
        server.stop();
        activity.findViewById(R.id.stopButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Six rounds of running queued uploads and advancing 13 s each give the failing uploads
        // room to retry and the final upload to run before the race is expected back at state 0.
        for (int i = 0; i < 6; i++) {
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
            }
            idle(13000);
        }
        assertEquals(0, service.getRaceState());
    }

    @Test
    public void fullRaceMismatchedDistanceAndUnreachableServerShowTheirMessages() throws Exception {
        // Two entries fill the race, so a third is refused with a message naming the limit of 2.
        enter("full", "Ben", 10000, "km");
        enter("full", "Carl", 10000, "km");
        View view = join("full", "Anna");
        assertEquals(activity.getString(R.string.max_contestants_exceeded, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shownStep(view));

        // Ben enters with 5000 km, which differs from the app's distance, so the app's entry is
        // refused with his distance in the message.
        enter("long", "Ben", 5000, "km");
        join("long", "Anna");
        assertEquals(activity.getString(R.string.distance_does_not_match, new WorkoutFormatter(activity).formatDistance(5000f),
            "km"), ShadowToast.getTextOfLatestToast());

        // With the server down the entry fails with the network message and no race state is kept.
        server.stop();
        join("park", "Anna");
        assertEquals(activity.getString(R.string.remote_race_error_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getRaceState());
    }
}
