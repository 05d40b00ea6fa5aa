/*
 * Robolectric tests of the export path from the workout details share dialog, and of the settings
 * connection test, against an in-process EndomondoServer. Each test points pref_key_endomondo_url
 * at the server, writes the account preferences and saves workouts through WorkoutListTest
 * helpers. It then reads the dialog's status row and checks what reached the server. AsyncTasks
 * run inline, so a click followed by idle() completes the whole upload.
 */
package com.eltato.pacecontrol;

import static com.eltato.pacecontrol.WorkoutListTest.app;
import static com.eltato.pacecontrol.WorkoutListTest.idle;
import static com.eltato.pacecontrol.WorkoutListTest.save;
import static com.eltato.pacecontrol.WorkoutListTest.text;
import static com.eltato.pacecontrol.WorkoutListTest.workout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eltato.pacecontrol.stubs.EndomondoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

/** Export to the stand-in Endomondo server, started in-process on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public class EndomondoExportTest {
    /**
     * Workout start time in epoch milliseconds. The uploaded point times and the workout id are
     * derived from it.
     */
    private static final long ID = 1700000000000L;
    private EndomondoServer server;

    @Before
    public void startServer() throws IOException {
        // Runs every AsyncTask on the calling thread, so network work has finished once the main
        // looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the server bind any free port; getBaseUrl reports the one it got.
        server = new EndomondoServer(0, "runner@example.com", "secret");
        prefs().edit().putString("pref_key_endomondo_url", server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Writes login, password and the automatic-export flag together. The login always matches the
     * server's account, so the password alone decides whether login succeeds.
     */
    private static void account(String password, boolean automatic) {
        prefs().edit().putString("pref_key_export_endomondo_login", "runner@example.com")
            .putString("pref_key_export_endomondo_password", password)
            .putBoolean("pref_key_export_endomondo_automatic", automatic).commit();
    }

    /**
     * fromList goes in as runFromWorkoutList. Opened with false, as right after a run, the screen
     * may export by itself.
     */
    private static WorkoutDetailsActivity details(long id, boolean fromList) {
        WorkoutDetailsActivity a = Robolectric.buildActivity(WorkoutDetailsActivity.class,
            new Intent(app(), WorkoutDetailsActivity.class).putExtra("workoutId", id)
                .putExtra("runFromWorkoutList", fromList)).setup().get();
        idle();
        return a;
    }

    private static Dialog share(WorkoutDetailsActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_share);
        idle();
        // The share menu item opens the dialog, so the latest dialog is the share dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String row(Dialog d) {
        return text(d.getWindow().getDecorView(), R.id.endomondoStatusTextView);
    }

    private static String export(Dialog d) {
        d.findViewById(R.id.endomondoListItem).performClick();
        idle();
        return row(d);
    }

    @Test
    public void shareRowWithoutCredentialsSaysSoAndOffersSettings() {
        save(workout(ID, 1500, 0));
        WorkoutDetailsActivity a = details(ID, true);
        Dialog d = share(a);
        // Without a login the row is disabled and reads not configured, and nothing reaches the
        // server.
        assertFalse(d.findViewById(R.id.endomondoListItem).isEnabled());
        assertEquals(app().getString(R.string.share_dialog_export_not_configured), export(d));
        assertTrue(server.getTracks().isEmpty());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button must have started SettingsActivity, where the account is entered.
        assertEquals(SettingsActivity.class.getName(),
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareRowUploadsTrackAndShowsStoredSuccessOnReopen() {
        save(workout(ID, 1500, 0));
        account("secret", false);
        Dialog d = share(details(ID, true));
        assertEquals(app().getString(R.string.share_dialog_export_not_exported), row(d));
        assertEquals(app().getString(R.string.share_dialog_export_success), export(d));

        // Exactly one track was uploaded, so the first value is that track.
        EndomondoServer.Track track = server.getTracks().values().iterator().next();
        // The uploaded workout id is the stored device id, a dash, then the workout's own id.
        assertEquals(prefs().getString("pref_key_endomondo_device_id", null) + "-" + ID, track.workoutId);
        // workout(ID, 1500, 0) must arrive as an 800 s, 1.5 km track.
        assertEquals(800, track.durationSeconds);
        assertEquals(1.5, track.distanceKm, 1e-9);
        List<EndomondoServer.Point> points = track.points;
        assertEquals(81, points.size());
        // Start, end of the first segment, start of the second, end; the rest carry no event.
        assertEquals(2, points.get(0).event);
        assertEquals(-1, points.get(1).event);
        assertEquals(0, points.get(39).event);
        assertEquals(1, points.get(40).event);
        assertEquals(3, points.get(80).event);
        // Point times run from the start time to 800000 ms later, matching the 800 s duration.
        assertEquals(ID, points.get(0).time);
        assertEquals(ID + 800000L, points.get(80).time);
        assertEquals(47.3, points.get(0).latitude, 1e-9);
        // Points carry the cumulative distance, so the last equals the track's 1.5 km.
        assertEquals(1.5, points.get(80).distanceKm, 1e-6);

        // A new details screen loads the stored state with the workout and shows it again.
        assertEquals(app().getString(R.string.share_dialog_export_success), row(share(details(ID, true))));
    }

    @Test
    public void shareRowShowsWrongPasswordAndUnreachableServer() throws IOException {
        save(workout(ID, 1500, 0));
        account("wrong", false);
        Dialog d = share(details(ID, true));
        // A rejected login shows error_login filled with the server's reason code.
        assertEquals(app().getString(R.string.error_login, "AUTH_FAILED"), export(d));

        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The same dialog is reused after the URL changes. The export reads the URL when it runs,
        // so this click gets the network error.
        prefs().edit().putString("pref_key_endomondo_url", "http://127.0.0.1:" + closedPort + "/mobile").commit();
        account("secret", false);
        assertEquals(app().getString(R.string.error_network), export(d));
        assertTrue(server.getTracks().isEmpty());
    }

    @Test
    public void detailsAfterRunOf100MetresExportsByItself() {
        // Automatic export is on. The two saved workouts are 99 m and 100 m long.
        account("secret", true);
        save(workout(ID, 99, 0), workout(ID + 1000000L, 100, 0));
        details(ID, false);
        // The 99 m workout stays below the threshold, so nothing is uploaded.
        assertTrue(server.getTracks().isEmpty());

        details(ID + 1000000L, false);
        // At 100 m the details screen exports by itself, and the latest dialog shows the success
        // row.
        assertEquals(app().getString(R.string.share_dialog_export_success), row(ShadowDialog.getLatestDialog()));
        assertEquals(1, server.getTracks().size());
        assertEquals(0.1, server.getTracks().values().iterator().next().distanceKm, 1e-9);
    }

    /**
     * Clicks the connection-test entry through the fragment's ListView, finding its position by
     * key. This drives the click listener set in SettingsFragment.onCreate.
     */
    private static Dialog testConnection(Activity a) {
        idle();
        // The list belongs to the fragment that SettingsActivity put at android.R.id.content.
        ListView list = a.getFragmentManager().findFragmentById(android.R.id.content).getView()
            .findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference
                && "pref_key_export_endomondo_test".equals(((Preference) adapter.getItem(i)).getKey())) {
                // An item click at position i makes the preference screen dispatch the click to
                // that preference.
                list.performItemClick(null, i, i);
                idle();
                return ShadowDialog.getLatestDialog();
            }
        }
        // Reached only if no list item has the test key.
        throw new AssertionError("no test connection entry");
    }

    @Test
    public void settingsTestConnectionShowsSuccessOrTheError() {
        account("secret", false);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Dialog dialog = testConnection(settings.get());
        String success = app().getString(R.string.test_connection_dialog_success);
        assertEquals(success, text(dialog.getWindow().getDecorView(), R.id.statusTextView));
        // The password becomes wrong, but resuming the same screen must still show the earlier
        // success.
        account("wrong", false);
        // A resume shows the result again instead of testing again.
        settings.pause().resume();
        idle();
        assertEquals(success, text(dialog.getWindow().getDecorView(), R.id.statusTextView));
        // A fresh settings screen tests again and now reports the auth failure.
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app().getString(R.string.error_login, "AUTH_FAILED"),
            text(testConnection(again).getWindow().getDecorView(), R.id.statusTextView));
    }
}
