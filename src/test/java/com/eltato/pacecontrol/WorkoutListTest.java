/*
 * Holds the fixtures that both screen tests share: builders for a plain and a remote-race workout,
 * a writer that stores them through WorkoutDatabaseHelper, and small accessors for the
 * application, the main looper, menus and texts. Its own tests cover the workout list: the
 * ordering and the empty state, deletion from the details screen with a reload on its result,
 * export of the database as a .pac file, and import of one from a send intent or from the file
 * picker.
 */
package com.eltato.pacecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WorkoutListTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the paused main looper, so posted UI work completes before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A run of 81 points 10 s apart up to the given distance, paused once halfway (two segments). */
    static Workout workout(long id, double metres, int mode) {
        Workout w = new Workout();
        w.setId(id);
        // The id doubles as the start time, so a larger id is the newer workout.
        w.setStartTime(id);
        w.setElapsedTime(800000L);
        w.setDistance((float) metres);
        w.setMode(mode);
        RoutePointList segment = null;
        // Points 0 to 80 are 10 s apart, so the last one is at 800000 ms, matching the elapsed
        // time; point i lies at i × metres / 80, and the last lies at the full distance.
        for (int i = 0; i <= 80; i++) {
            // A new segment opens at points 0 and 40, never at 80, so the segments hold 40 and 41
            // points; the first pass always sets segment before it is used.
            if (i % 40 == 0 && i < 80) {
                w.getSegments().add(segment = new RoutePointList());
            }
            long t = i * 10000L;
            segment.add(new RaceProgress(id + t, id + t, t, 8.5 + i * 1e-4, 47.3, 4f, 3f, 400.0,
                (float) (i * metres / 80), 0f));
        }
        return w;
    }

    /** A remote race over 2 mi with one opponent, who reports twice. */
    static Workout race(long id, double metres) {
        // Mode 3 gives the details screen its fourth, remote-race tab.
        Workout race = workout(id, metres, 3);
        race.setRace(1, 2000f, 1, 3);
        race.setRaceName("Lake run");
        race.setContestantName("Me");
        Opponent opponent = new Opponent("k1", "Rival", true);
        opponent.getProgress().add(new Opponent.Progress(0L, 0f));
        opponent.getProgress().add(new Opponent.Progress(900000L, 3600f));
        race.getOpponents().add(opponent);
        return race;
    }

    /**
     * Opens a helper of its own and closes it after writing, so activities built later read the
     * rows through their own connections.
     */
    static void save(Workout... workouts) {
        WorkoutDatabaseHelper helper = new WorkoutDatabaseHelper(app());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Workout w : workouts) {
            WorkoutDatabaseHelper.saveWorkout(db, w);
        }
        helper.close();
    }

    /** The options menu as the activity builds it. */
    static Menu menu(Activity a) {
        // PopupMenu only supplies a real Menu; only onCreateOptionsMenu fills it, so item
        // visibility shows what that method sets and not what later prepare calls set.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A null intent is allowed; setup runs to resume, and idle lets the list load.
     */
    private static ActivityController<WorkoutListActivity> list(Intent intent) {
        ActivityController<WorkoutListActivity> c =
            Robolectric.buildActivity(WorkoutListActivity.class, intent).setup();
        idle();
        return c;
    }

    private static ViewGroup rows(WorkoutListActivity a) {
        return (ViewGroup) a.findViewById(R.id.activity_workout_list);
    }

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void listShowsNewestFirstOrNoWorkoutsAndOpensDetails() {
        WorkoutListActivity a = list(null).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.noWorkoutsTextView).getVisibility());
        assertFalse(menu(a).findItem(R.id.action_export).isVisible());

        // The first activity loaded before these rows existed, so a fresh one is built. Start
        // times 2000000 and 1000000 put the 5555 m run first, shown as "5.55".
        save(workout(1000000L, 3300, 0), workout(2000000L, 5555, 0));
        a = list(null).get();
        assertEquals(View.GONE, a.findViewById(R.id.noWorkoutsTextView).getVisibility());
        assertEquals(2, rows(a).getChildCount());
        assertEquals("5.55", text(rows(a).getChildAt(0), R.id.distanceView));
        assertEquals("3.30", text(rows(a).getChildAt(1), R.id.distanceView));
        rows(a).getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(WorkoutDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2000000L, open.getLongExtra("workoutId", 0));
    }

    @Test
    public void deleteAfterConfirmationRemovesWorkoutAndListReloads() {
        save(race(1000000L, 3300));
        WorkoutListActivity a = list(null).get();
        rows(a).getChildAt(0).performClick();
        // peek leaves the intent queued and returns the same object that receiveResult needs below
        // to match this request.
        Intent open = shadowOf(a).peekNextStartedActivity();
        WorkoutDetailsActivity details =
            Robolectric.buildActivity(WorkoutDetailsActivity.class, open).setup().get();
        idle();

        shadowOf(details).clickMenuItem(R.id.action_delete);
        // The negative button cancels, and the activity stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(details.isFinishing());
        shadowOf(details).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(details.isFinishing());
        // Result code 2 is what the list receives below to reload after a deletion.
        assertEquals(2, shadowOf(details).getResultCode());
        SQLiteDatabase db = new WorkoutDatabaseHelper(app()).getReadableDatabase();
        // The sum is zero only if both the opponent rows and the progress-point rows of the race
        // were removed with it.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Opponent") + DatabaseUtils.queryNumEntries(db, "ProgressPoint"));

        shadowOf(a).receiveResult(open, 2, null);
        idle();
        assertEquals(0, rows(a).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.noWorkoutsTextView).getVisibility());
    }

    @Test
    public void exportSendsPacFileThroughContentProvider() throws Exception {
        save(workout(1000000L, 3300, 0));
        WorkoutListActivity a = list(null).get();
        assertTrue(menu(a).findItem(R.id.action_export).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_export);
        idle();

        // The export is wrapped in a chooser; the send intent is its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getLastPathSegment().endsWith(".pac"));
        // A SQLite database file begins with the text "SQLite format 3", so the .pac is a SQLite
        // database file.
        byte[] head = new byte[15];
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertEquals(15, in.read(head));
        }
        assertEquals("SQLite format 3", new String(head, "US-ASCII"));
    }

    @Test
    public void importFromSendIntentAndFilePickerShowsResult() throws Exception {
        save(workout(1000000L, 3300, 0));
        // The export is taken while the workout is stored, and then the database is removed, so
        // the import below has one workout to add to an empty list.
        Uri pac = PaceControlContentProvider.createExportUri(app());
        app().deleteDatabase("PaceControl.db");

        ActivityController<WorkoutListActivity> c =
            list(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, pac));
        // The import's progress is a dialog fragment found by this tag; its status text shows the
        // outcome.
        ProgressDialog dialog = (ProgressDialog) c.get().getFragmentManager()
            .findFragmentByTag("ProgressDialog - import");
        String success = app().getString(R.string.import_from_file_success);
        assertEquals(success, text(dialog.getDialog().getWindow().getDecorView(), R.id.statusTextView));
        assertEquals(1, rows(c.get()).getChildCount());
        // A later resume must not start a second, empty import that replaces the result.
        c.pause().resume();
        idle();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(success, text(dialog.getDialog().getWindow().getDecorView(), R.id.statusTextView));
        dialog.dismiss();

        app().deleteDatabase("PaceControl.db");
        WorkoutListActivity a = list(null).get();
        shadowOf(a).clickMenuItem(R.id.action_import);
        // Import first asks for confirmation; the picker starts only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // peek keeps the chooser intent, so the result can be delivered against it.
        Intent picker = shadowOf(a).peekNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT,
            ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pac));
        idle();
        assertEquals(1, rows(a).getChildCount());
    }
}
