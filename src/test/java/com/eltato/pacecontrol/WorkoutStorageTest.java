/*
 * Builds one fully populated remote-race workout, writes it with WorkoutDatabaseHelper.saveWorkout
 * into the Robolectric database and reads it back with loadWorkout. It then checks the fields, the
 * GPX written from the loaded copy, the provider's stream and metadata cursor, and a round trip of
 * the whole database through a .pac file. It also checks that the application's crash handler
 * writes a log to external storage before handing the throwable to the previous handler.
 */
package com.eltato.pacecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The data layer: saving and loading workouts, GPX, the content provider, .pac export and import, the crash log. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutStorageTest {
    private static final long ID = 1760000000000L; // 2025-10-09T08:53:20Z

    private final Context context = RuntimeEnvironment.getApplication();

    /** A remote race shown in miles over a marathon given in metres, in two segments, with one opponent. */
    private static Workout raceWorkout(long id) {
        Workout workout = new Workout();
        workout.setId(id);
        workout.setStartTime(id);
        workout.setElapsedTime(125000L);
        workout.setDistance(250.0F);
        workout.setMode(3);
        workout.setRace(1, 42195.0F, 4, 3);
        workout.setRaceName("city-run");
        workout.setContestantName("Ann");
        workout.setFinished(true);
        workout.setFinishTime(3600000L);
        for (int s = 0; s < 2; s++) {
            RoutePointList segment = new RoutePointList();
            // Segment s holds points n = 3s to 3s + 2, so the second segment is n = 3, 4, 5.
            for (int n = s * 3; n < s * 3 + 3; n++) {
                // The fourth argument is read back as longitude and the fifth as latitude, as the
                // assertions on point n = 5 show; the coordinates step by 0.001 per point, the
                // altitude by 1 and the distance by 50.
                segment.add(new RaceProgress(5000L + n * 1000L, id + n * 1000L, n * 1000L, 13.4 + n / 1000.0,
                        52.5 + n / 1000.0, 3.0F, 4.0F, 35.0 + n, n * 50.0F, n * 49.0F));
            }
            workout.getSegments().add(segment);
        }
        Opponent opponent = new Opponent("key-1", "Bob", true);
        opponent.getProgress().add(new Opponent.Progress(60000L, 200.0F));
        opponent.getProgress().add(new Opponent.Progress(120000L, 400.0F));
        opponent.setFinishTime(3500000L);
        opponent.setLeft(true);
        workout.getOpponents().add(opponent);
        return workout;
    }

    /**
     * Each call saves the fixture under ID and loads it straight back through the same writable
     * database, which is left open.
     */
    private Workout saveAndLoad() {
        SQLiteDatabase db = new WorkoutDatabaseHelper(context).getWritableDatabase();
        WorkoutDatabaseHelper.saveWorkout(db, raceWorkout(ID));
        return WorkoutDatabaseHelper.loadWorkout(db, ID);
    }

    /** Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17. */
    private static String read(InputStream input) throws Exception {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void raceWorkoutIsSavedAndLoadedBackWhole() {
        Workout loaded = saveAndLoad();

        assertEquals(ID, loaded.getId());
        assertEquals(125000L, loaded.getElapsedTime());
        assertEquals(250.0F, loaded.getDistance(), 0.0F);
        assertEquals(3, loaded.getMode());
        assertEquals("city-run", loaded.getRaceName());
        assertEquals("Ann", loaded.getContestantName());
        assertEquals(4, loaded.getDistanceUnits());
        assertEquals(42195.0F, loaded.getRaceMetres(), 0.01F);
        assertTrue(loaded.isFinished());
        assertEquals(3600000L, loaded.getFinishTime());
        // Moving time counts only the gaps inside each segment.
        assertEquals(4000L, loaded.getMovingTime());
        // Behind the 4000 ms above: points sit 1000 ms apart, so each three-point segment spans
        // 2000 ms, and the 1000 ms from n = 2 to n = 3 crosses the pause and is left out.
        assertEquals(2, loaded.getSegments().size());
        // The second segment's third point is n = 5: fix time ID + 5000, latitude 52.5 + 0.005,
        // altitude 35 + 5 = 40 and distance 5 × 50 = 250.
        RaceProgress point = loaded.getSegments().get(1).get(2);
        assertEquals(ID + 5000L, point.getFixTime());
        assertEquals(52.505, point.getLatitude(), 1e-9);
        assertEquals(13.405, point.getLongitude(), 1e-9);
        assertEquals(40.0, point.getAltitude(), 1e-9);
        assertEquals(250.0F, point.getDistance(), 0.0F);

        Opponent opponent = loaded.getOpponents().get(0);
        assertEquals("Bob", opponent.getName());
        assertTrue(opponent.isFinished());
        assertEquals(3500000L, opponent.getFinishTime());
        assertTrue(opponent.hasLeft());
        assertEquals(2, opponent.getProgress().size());
        assertEquals(120000L, opponent.getProgress().get(1).getTime());
        assertEquals(400.0F, opponent.getProgress().get(1).getDistance(), 0.0F);
    }

    @Test
    public void gpxOfLoadedWorkoutHasFixTimesCoordinatesAndSegments() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GpxExporter.writeToStream(saveAndLoad(), out);
        String gpx = out.toString("UTF-8");

        // Occurrences are the split pieces minus one; the 2 segments hold 3 + 3 points.
        assertEquals(2, gpx.split("<trkseg>", -1).length - 1);
        assertEquals(6, gpx.split("<trkpt ", -1).length - 1);
        // The first point, n = 0, carries the unshifted coordinates and a fix time equal to ID in
        // UTC; the later time belongs to n = 5, five seconds on.
        assertTrue(gpx.contains("<trkpt lat=\"52.5\" lon=\"13.4\">\n\t\t\t\t<ele>35.0</ele>\n"
                + "\t\t\t\t<time>2025-10-09T08:53:20Z</time>"));
        assertTrue(gpx.contains("<time>2025-10-09T08:53:25Z</time>"));
        // A time taken from a small value such as the 5000 ms first argument would show as a 1970
        // date, so this confirms that only fix times reach the file.
        assertFalse(gpx.contains("1970"));
    }

    @Test
    public void providerServesGpxAndExportFiles() throws Exception {
        Workout loaded = saveAndLoad();
        ContentResolver resolver = context.getContentResolver();

        Uri gpx = PaceControlContentProvider.createGpxUri(context, loaded);
        // The 52 characters cover the scheme, the authority and "/gpx"; the rest of the Uri is
        // left unchecked.
        assertEquals("content://com.eltato.pacecontrol.contentprovider/gpx", gpx.toString().substring(0, 52));
        assertEquals("application/gpx+xml", resolver.getType(gpx));
        String gpxText = read(resolver.openInputStream(gpx));
        assertTrue(gpxText.contains("<time>2025-10-09T08:53:25Z</time>"));
        // The provider's query row holds the display name in column 0 and the size in bytes in
        // column 1, here the UTF-8 length of the served text.
        try (Cursor cursor = resolver.query(gpx, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(loaded.getGpxFileName(), cursor.getString(0));
            assertEquals(gpxText.getBytes(StandardCharsets.UTF_8).length, cursor.getLong(1));
        }

        Uri export = PaceControlContentProvider.createExportUri(context);
        String exported = read(resolver.openInputStream(export));
        assertTrue(exported.startsWith("SQLite format 3"));
        try (Cursor cursor = resolver.query(export, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).matches("export_\\d{14}\\.pac"));
            assertTrue(cursor.getLong(1) > 0);
        }
    }

    @Test
    public void allWorkoutsExportedToPacFileAreImportedIntoEmptyDatabase() throws Exception {
        WorkoutDatabaseHelper helper = new WorkoutDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        WorkoutDatabaseHelper.saveWorkout(db, raceWorkout(ID));
        // The second copy starts 86400000 ms = 24 h later, so the two workouts have different ids.
        WorkoutDatabaseHelper.saveWorkout(db, raceWorkout(ID + 86400000L));
        File pac = new File(context.getCacheDir(), "all.pac");
        // The helper is closed before deleteDatabase, so the file being removed is not in use and
        // the next helper starts from an empty database.
        WorkoutDatabaseHelper.exportDatabase(db, context, pac);
        helper.close();
        context.deleteDatabase("PaceControl.db");

        helper = new WorkoutDatabaseHelper(context);
        db = helper.getWritableDatabase();
        WorkoutDatabaseHelper.ImportCounts first = new WorkoutDatabaseHelper.ImportCounts();
        WorkoutDatabaseHelper.importDatabase(db, context, Uri.fromFile(pac), first);
        WorkoutDatabaseHelper.ImportCounts again = new WorkoutDatabaseHelper.ImportCounts();
        // Importing the same file again adds nothing: both workouts already exist and are counted
        // as skipped.
        WorkoutDatabaseHelper.importDatabase(db, context, Uri.fromFile(pac), again);

        assertEquals(2, first.added);
        assertEquals(0, first.skipped);
        assertEquals(0, again.added);
        assertEquals(2, again.skipped);
        Workout imported = WorkoutDatabaseHelper.loadWorkout(db, ID + 86400000L);
        // 3 + 3 points, and the opponent came back with the imported workout.
        assertEquals(6, imported.getSegments().get(0).size() + imported.getSegments().get(1).size());
        assertEquals("Bob", imported.getOpponents().get(0).getName());
    }

    @Test
    public void uncaughtExceptionWritesCrashLogAndIsPassedOn() throws Exception {
        // Mounted external storage lets the handler write its log.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // A recording handler stands in as the previous default handler, so the test sees what the
        // app's handler passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        try {
            PaceControlApplication application = new PaceControlApplication();
            // attachBaseContext is protected on ContextWrapper, so it is called by reflection; the
            // assertions show that the app's handler is installed during this call and keeps the
            // recorder as the next handler.
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(application, context);
            Throwable crash = new IllegalStateException("test crash");

            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, passedOn[0]);
            // crash.log lies in the app's external files directory and starts with the throwable's
            // class and message.
            String log = new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "crash.log").toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(log.startsWith("java.lang.IllegalStateException: test crash"));

            // Without mounted storage no log is written, but the crash is still passed on.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            Throwable second = new IllegalStateException("second crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), second);
            assertSame(second, passedOn[0]);
        } finally {
            // Restores the original default handler, which would otherwise stay replaced for the
            // rest of the test run.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
