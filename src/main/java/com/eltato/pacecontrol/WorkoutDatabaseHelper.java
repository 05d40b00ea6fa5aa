/*
 * Stores recorded workouts in a local SQLite database and moves them between that database and
 * standalone database files. saveWorkout writes a workout inside one transaction: a Workout row,
 * PathPoint rows for each segment, Opponent and ProgressPoint rows in mode 3, and a
 * WorkoutExportStatus row. loadWorkout rebuilds the same object graph from those tables. Export
 * and import open a second file through this helper, which gives it the current schema, and then
 * copy workouts one at a time with loadWorkout and saveWorkout. The data methods take an already
 * open SQLiteDatabase rather than opening one themselves.
 */
package com.eltato.pacecontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema version 2 is fixed in the constructor, and onCreate and onUpgrade both build that same
 * layout. The SQL strings below must stay in step with the column names read and written by
 * loadWorkout and saveWorkout.
 */
final class WorkoutDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Full version-2 schema, run in order by onCreate. Opponent and ProgressPoint come after the
     * tables they reference.
     */
    private static final String[] createStatements = {
            "CREATE TABLE Workout(WorkoutID INTEGER PRIMARY KEY, StartTime INTEGER NOT NULL, Time INTEGER NOT NULL, "
                    + "Distance REAL NOT NULL, Mode INTEGER NOT NULL, RaceName TEXT, RaceDistance REAL, "
                    + "RaceDistanceUnits INTEGER, PlannedFinishTime INTEGER, FinishTime INTEGER, NegativeSplitRatio REAL, ContestantName TEXT)",
            "CREATE TABLE PathPoint(WorkoutID INTEGER NOT NULL REFERENCES Workout (WorkoutID) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + "SegmentNum INTEGER NOT NULL, PathPointNum INTEGER NOT NULL, Timestamp INTEGER NOT NULL, Time INTEGER NOT NULL, Longitude REAL NOT NULL, Latitude REAL NOT NULL, "
                    + "Speed REAL NOT NULL, Accuracy REAL NOT NULL, Altitude REAL NOT NULL, Distance REAL NOT NULL, DistanceFromSpeed REAL NOT NULL, "
                    + "PRIMARY KEY (WorkoutID, SegmentNum, PathPointNum))",
            "CREATE TABLE WorkoutExportStatus(WorkoutID INTEGER NOT NULL REFERENCES Workout (WorkoutID) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + "ServiceID INTEGER NOT NULL, Status INTEGER NOT NULL, ExternalID TEXT, "
                    + "PRIMARY KEY (WorkoutID, ServiceID))",
            "CREATE TABLE Opponent(OpponentID INTEGER PRIMARY KEY AUTOINCREMENT, WorkoutID INTEGER NOT NULL REFERENCES Workout (WorkoutID) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + "Name TEXT NOT NULL, FinishTime INTEGER, Out INTEGER NOT NULL)",
            "CREATE TABLE ProgressPoint(OpponentID INTEGER NOT NULL REFERENCES Opponent (OpponentID) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + "ProgressPointNum INTEGER NOT NULL, Time INTEGER NOT NULL, Distance REAL NOT NULL, "
                    + "PRIMARY KEY (OpponentID, ProgressPointNum))"};
    /**
     * Brings a version-1 file to version 2. It assumes Workout, PathPoint and WorkoutExportStatus
     * already exist, adds the race columns to Workout and creates the two opponent tables. Mode
     * gets DEFAULT 0 because NOT NULL columns added to a table that has rows need a default.
     */
    private static final String[] upgradeStatements = new String[]{
            "ALTER TABLE Workout ADD COLUMN Mode INTEGER NOT NULL DEFAULT " + String.valueOf(0),
            "ALTER TABLE Workout ADD COLUMN RaceName TEXT",
            "ALTER TABLE Workout ADD COLUMN RaceDistance REAL",
            "ALTER TABLE Workout ADD COLUMN RaceDistanceUnits INTEGER",
            "ALTER TABLE Workout ADD COLUMN PlannedFinishTime INTEGER",
            "ALTER TABLE Workout ADD COLUMN FinishTime INTEGER",
            "ALTER TABLE Workout ADD COLUMN NegativeSplitRatio REAL",
            "ALTER TABLE Workout ADD COLUMN ContestantName TEXT",
            "CREATE TABLE Opponent(OpponentID INTEGER PRIMARY KEY AUTOINCREMENT, WorkoutID INTEGER NOT NULL REFERENCES Workout (WorkoutID) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + "Name TEXT NOT NULL, FinishTime INTEGER, Out INTEGER NOT NULL)",
            "CREATE TABLE ProgressPoint(OpponentID INTEGER NOT NULL REFERENCES Opponent (OpponentID) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + "ProgressPointNum INTEGER NOT NULL, Time INTEGER NOT NULL, Distance REAL NOT NULL, "
                    + "PRIMARY KEY (OpponentID, ProgressPointNum))",
    };
    /**
     * WorkoutID is left out because loadWorkout already knows it from its argument.
     */
    private static final String[] workoutColumns = new String[]{"StartTime", "Time", "Distance", "Mode", "RaceName",
            "RaceDistance", "RaceDistanceUnits", "FinishTime", "PlannedFinishTime", "NegativeSplitRatio", "ContestantName"};
    /**
     * PathPointNum is not selected. It is only used in the ORDER BY clause, and list position
     * replaces it once loaded.
     */
    private static final String[] pathPointColumns = new String[]{"SegmentNum", "Timestamp", "Time", "Longitude", "Latitude",
            "Speed", "Accuracy", "Altitude", "Distance", "DistanceFromSpeed"};
    private static final String[] opponentColumns = new String[]{"OpponentID", "Name", "FinishTime", "Out"};
    private static final String[] progressPointColumns = new String[]{"OpponentID", "ProgressPointNum", "Time", "Distance"};
    private static final String[] exportStatusColumns = new String[]{"ServiceID", "Status", "ExternalID"};
    /**
     * Columns for the workout list cursor, and the source of the IDs that loadWorkoutIds collects.
     */
    private static final String[] workoutListColumns = new String[]{"WorkoutID", "StartTime", "Time", "Distance"};

    /**
     * The file name is a parameter so export and import can open a separate file with the same
     * schema handling as the main database.
     */
    private WorkoutDatabaseHelper(Context context, String filename) {
        super(context, filename, null, 2);
    }

    public WorkoutDatabaseHelper(Context context) {
        this(context, "PaceControl.db");
    }

    /**
     * The source stream is closed even when copyStream throws. Closing the destination is left to
     * copyStream.
     */
    private static void copyFile(File sourceFile, File destinationFile) throws IOException {
        FileInputStream input = new FileInputStream(sourceFile);

        try {
            copyStream(input, destinationFile);
        } finally {
            input.close();
        }

    }

    /**
     * FileOutputStream creates or truncates destinationFile. The return on end of stream still
     * passes through the finally block, so the output is closed on success too.
     */
    private static void copyStream(InputStream input, File destinationFile) throws IOException {
        FileOutputStream output = new FileOutputStream(destinationFile);

        try {
            // The file is copied in 1024-byte chunks. Only bytesRead bytes of each chunk are
            // written, so a short final read does not add stale buffer bytes.
            byte[] buffer = new byte[1024];

            while (true) {
                int bytesRead = input.read(buffer);
                if (bytesRead == -1) {
                    return;
                }

                output.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                output.close();
            } catch (IOException error) {
                // If close fails, the destination may hold unflushed or partial data. It is
                // removed before the close error is rethrown.
                destinationFile.delete();
                throw error;
            }
        }

    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the file has no schema yet. This holds for a new main database and for
        // the fresh export file.
        for (String statement : createStatements) {
            database.execSQL(statement);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only version 2 is a valid target. Any other newVersion means the helper's version number
        // and this method no longer agree.
        if (newVersion != 2) {
            throw new IllegalArgumentException("newVersion = " + String.valueOf(newVersion));
        } else {
            switch (oldVersion) {
                case 1:
                    // A version-1 file gets every upgrade statement in sequence. Running them on a
                    // file that already has these columns would fail on the duplicate ALTER.
                    for (String statement : upgradeStatements) {
                        database.execSQL(statement);
                    }
                    break;
                // Version 2 has nothing to change.
                case 2:
                    return;
                default:
                    throw new IllegalArgumentException("oldVersion = " + String.valueOf(oldVersion));
            }
        }
    }

    /**
     * The export status, path points, opponents and their progress points are removed before their
     * Workout row, all in one transaction, so either all deletions happen or none do. Foreign keys
     * are not enabled, so the schema's cascades do not do this.
     */
    public static void deleteWorkout(SQLiteDatabase database, long workoutId) {
        database.beginTransactionNonExclusive();

        try {
            String[] whereArgs = new String[]{String.valueOf(workoutId)};
            database.delete("WorkoutExportStatus", "WorkoutID=?", whereArgs);
            database.delete("PathPoint", "WorkoutID=?", whereArgs);
            // Progress points are found through their Opponent rows, so they must be deleted while
            // those rows still exist. Deleting Opponent first would leave orphaned ProgressPoint
            // rows.
            database.delete("ProgressPoint", "OpponentID IN (SELECT OpponentID FROM Opponent WHERE WorkoutID=?)", whereArgs);
            database.delete("Opponent", "WorkoutID=?", whereArgs);
            database.delete("Workout", "WorkoutID=?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Builds a fresh database file holding a copy of every workout, then copies that file to
     * destinationFile. The temporary database is removed whether or not this succeeds.
     */
    public static void exportDatabase(SQLiteDatabase database, Context context, File destinationFile) throws IOException {
        String exportDatabaseName = "PaceControlExport.db";
        // A leftover file from an earlier run is dropped, so the helper runs onCreate and
        // saveWorkout's explicit WorkoutIDs do not collide with old rows.
        context.deleteDatabase(exportDatabaseName);
        // IDs are collected first and each workout is loaded separately. This avoids keeping a
        // cursor on the source open while writing.
        Collection<Long> workoutIDs = loadWorkoutIds(database);
        WorkoutDatabaseHelper helper = new WorkoutDatabaseHelper(context, exportDatabaseName);
        boolean successfulCopy = false;

        try {
            SQLiteDatabase exportDatabase = helper.getWritableDatabase();

            try {
                for (Long id : workoutIDs) {
                    final Workout workout = loadWorkout(database, id);
                    // WorkoutIDs carry over unchanged. OpponentIDs are assigned anew by
                    // AUTOINCREMENT in the export file, and only the links from opponents to
                    // progress points are kept.
                    saveWorkout(exportDatabase, workout);
                }

                // Set only after every workout has been written. Any exception leaves it false,
                // and then no file is copied out.
                successfulCopy = true;
            } finally {
                exportDatabase.close();
            }
        } finally {
            // The helper is closed before copying so the file on disk is complete when it is read.
            helper.close();
            try {
                if (successfulCopy) {
                    copyFile(context.getDatabasePath(exportDatabaseName), destinationFile);
                }
            } finally {
                // Runs even if copyFile throws, so the temporary export database never outlives
                // this call.
                context.deleteDatabase(exportDatabaseName);
            }
        }
    }

    /**
     * Returns IDs in the cursor's order, which is newest StartTime first. The ArrayList allows
     * contains checks, though each one is a linear scan.
     */
    private static Collection<Long> loadWorkoutIds(SQLiteDatabase database) {
        Collection<Long> workoutIDs = new ArrayList<>();
        Cursor workoutRows = queryWorkoutRows(database);

        try {
            int colWorkoutID = workoutRows.getColumnIndexOrThrow("WorkoutID");

            while (workoutRows.moveToNext()) {
                workoutIDs.add(workoutRows.getLong(colWorkoutID));
            }
        } finally {
            workoutRows.close();
        }

        return workoutIDs;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryWorkoutRows(SQLiteDatabase database) {
        return database.query("Workout", workoutListColumns, null, null, null, null, "StartTime DESC");
    }

    /**
     * Merges workouts from a database file chosen through a content URI into database. Workouts
     * whose WorkoutID already exists are skipped. importCounts may be null; when given, its
     * counters are incremented, not reset.
     */
    public static void importDatabase(SQLiteDatabase database, Context context, Uri source, ImportCounts importCounts) throws IOException {
        // Uses the same temporary name as exportDatabase, so the two must not run at the same
        // time.
        String importDatabaseName = "PaceControlExport.db";
        context.deleteDatabase(importDatabaseName);
        Collection<Long> workoutIDs = loadWorkoutIds(database);

        try {
            // The incoming bytes are placed directly at the path the helper will open, so the file
            // becomes the helper's database.
            InputStream input = context.getContentResolver().openInputStream(source);

            try {
                copyStream(input, context.getDatabasePath(importDatabaseName));
            } finally {
                input.close();
            }

            // Opening through the helper upgrades a version-1 file with onUpgrade before any
            // query. A file with no schema version gets onCreate's empty tables instead.
            WorkoutDatabaseHelper importDatabaseHelper = new WorkoutDatabaseHelper(context, importDatabaseName);

            try {
                SQLiteDatabase importDatabase = importDatabaseHelper.getReadableDatabase();

                try {
                    Collection<Long> importWorkoutIDs = loadWorkoutIds(importDatabase);
                    // An import that yields no workouts is treated as a failure. A freshly created
                    // or emptied file reaches this check with zero rows.
                    if (importWorkoutIDs.size() < 1) {
                        throw new SQLiteException("Empty (possibly corrupt) database");
                    }

                    for (Long newWorkoutID : importWorkoutIDs) {
                        // Existing IDs are never overwritten. saveWorkout's insertOrThrow would
                        // reject them anyway, and this check counts them as skipped instead of
                        // failing.
                        if (workoutIDs.contains(newWorkoutID)) {
                            if (null != importCounts) {
                                ++importCounts.skipped;
                            }
                        } else {
                            final Workout newWorkout = loadWorkout(importDatabase, newWorkoutID);
                            // Each workout is saved in its own transaction. If a later one throws,
                            // the workouts already added stay in the database.
                            saveWorkout(database, newWorkout);
                            if (null != importCounts) {
                                ++importCounts.added;
                            }
                        }
                    }
                } finally {
                    importDatabase.close();
                }
            } finally {
                importDatabaseHelper.close();
            }
        } finally {
            // Deletes the copied file on every path, including failures while copying the stream
            // or opening it.
            context.deleteDatabase(importDatabaseName);
        }
    }

    /**
     * Returns null when no Workout row has the ID. Otherwise it fills the workout from four
     * tables, and which fields are read depends on Mode.
     */
    public static Workout loadWorkout(SQLiteDatabase database, long workoutID) {
        Cursor workoutCursor = database.query("Workout", workoutColumns, "WorkoutID=?", new String[]{String.valueOf(workoutID)},
                null, null, null);
        if (!workoutCursor.moveToNext()) {
            workoutCursor.close();
            return null;
        }
        int colStartTime = workoutCursor.getColumnIndexOrThrow("StartTime");
        int colElapsedTime = workoutCursor.getColumnIndexOrThrow("Time");
        int colDistance = workoutCursor.getColumnIndexOrThrow("Distance");
        int colWorkoutMode = workoutCursor.getColumnIndexOrThrow("Mode");
        int colRaceName = workoutCursor.getColumnIndexOrThrow("RaceName");
        int colContestantName = workoutCursor.getColumnIndexOrThrow("ContestantName");
        int colRaceDistance = workoutCursor.getColumnIndexOrThrow("RaceDistance");
        int colDistanceUnits = workoutCursor.getColumnIndexOrThrow("RaceDistanceUnits");
        int colWorkoutFinishTime = workoutCursor.getColumnIndexOrThrow("FinishTime");
        int colPlannedFinishTime = workoutCursor.getColumnIndexOrThrow("PlannedFinishTime");
        int colNegativeSplitRatio = workoutCursor.getColumnIndexOrThrow("NegativeSplitRatio");
        Workout workout = new Workout();
        workout.setId(workoutID);
        workout.setStartTime(workoutCursor.getLong(colStartTime));
        workout.setElapsedTime(workoutCursor.getLong(colElapsedTime));
        workout.setDistance(workoutCursor.getFloat(colDistance));
        int workoutMode = workoutCursor.getInt(colWorkoutMode);
        workout.setMode(workoutMode);
        // Modes 1, 2 and 3 store race data. Mode 3 also has race and contestant names and
        // opponents, and mode 2 has a planned time and a negative split ratio. Other modes keep
        // only the base columns.
        if (workoutMode == 2 || workoutMode == 1 || workoutMode == 3) {
            if (workoutMode == 3) {
                workout.setRaceName(workoutCursor.getString(colRaceName));
                workout.setContestantName(workoutCursor.getString(colContestantName));
            }

            float raceDistance = workoutCursor.getFloat(colRaceDistance);
            int distanceUnits = workoutCursor.getInt(colDistanceUnits);
            // The display units are not stored: a race in miles shows miles, any other kilometres.
            workout.setRace(distanceUnits == 1 ? 1 : 0, raceDistance, distanceUnits, workoutMode);
            if (workoutMode == 2) {
                workout.setPlannedTime(workoutCursor.getLong(colPlannedFinishTime));
                workout.setNegativeSplit(workoutCursor.getDouble(colNegativeSplitRatio));
            }

            // A NULL FinishTime means the race was not finished. saveWorkout writes the column
            // only for finished workouts.
            boolean finished = !workoutCursor.isNull(colWorkoutFinishTime);
            workout.setFinished(finished);
            if (finished) {
                workout.setFinishTime(workoutCursor.getLong(colWorkoutFinishTime));
            }
        }

        workoutCursor.close();
        Cursor pathPointCursor = database.query("PathPoint", pathPointColumns, "WorkoutID=?", new String[]{String.valueOf(workoutID)},
                null, null, "SegmentNum, PathPointNum");
        int colSegmentNum = pathPointCursor.getColumnIndexOrThrow("SegmentNum");
        int colTimestamp = pathPointCursor.getColumnIndexOrThrow("Timestamp");
        int colTime = pathPointCursor.getColumnIndexOrThrow("Time");
        int colLongitude = pathPointCursor.getColumnIndexOrThrow("Longitude");
        int colLatitude = pathPointCursor.getColumnIndexOrThrow("Latitude");
        int colSpeed = pathPointCursor.getColumnIndexOrThrow("Speed");
        int colAccuracy = pathPointCursor.getColumnIndexOrThrow("Accuracy");
        int colAltitude = pathPointCursor.getColumnIndexOrThrow("Altitude");
        int colPointDistance = pathPointCursor.getColumnIndexOrThrow("Distance");
        int colDistanceFromSpeed = pathPointCursor.getColumnIndexOrThrow("DistanceFromSpeed");

        // Segments are rebuilt so that list index equals SegmentNum. Rows arrive sorted by
        // SegmentNum, then PathPointNum.
        ArrayList<RoutePointList> segments = workout.getSegments();
        RoutePointList lastSegment = null;
        // Starts below any stored segment number, so the first row always opens a new segment.
        int currentSegmentNum = -1;
        // Running moving time. It sums timestamp gaps only between consecutive points of the same
        // segment, so time between segments is excluded.
        long movingTimeOffset = 0L;
        long lastTimestamp = 0L;

        while (pathPointCursor.moveToNext()) {
            int segmentNum = pathPointCursor.getInt(colSegmentNum);
            long timestamp = pathPointCursor.getLong(colTimestamp);
            long time = pathPointCursor.getLong(colTime);
            double longitude = pathPointCursor.getDouble(colLongitude);
            double latitude = pathPointCursor.getDouble(colLatitude);
            float speed = pathPointCursor.getFloat(colSpeed);
            float accuracy = pathPointCursor.getFloat(colAccuracy);
            double altitude = pathPointCursor.getDouble(colAltitude);
            float distance = pathPointCursor.getFloat(colPointDistance);
            float distanceFromSpeed = pathPointCursor.getFloat(colDistanceFromSpeed);
            if (currentSegmentNum < segmentNum) {
                // Creates a list for each missing segment number too, so empty segments keep their
                // position. For example, a first row with SegmentNum 2 creates lists 0, 1 and 2
                // and adds the point to list 2.
                while (currentSegmentNum < segmentNum) {
                    ++currentSegmentNum;
                    lastSegment = new RoutePointList();
                    segments.add(lastSegment);
                }
            } else {
                // For example, segment 0 with timestamps 1000 and 4000 and segment 1 with 10000
                // and 12000 give 3000 + 2000 = 5000. The 6000 gap between segments is not counted.
                movingTimeOffset = movingTimeOffset + (timestamp - lastTimestamp);
            }

            lastTimestamp = timestamp;
            // Each point records the moving time reached at that point, so the first point of
            // every segment carries the total from earlier segments.
            lastSegment.add(new RaceProgress(timestamp, time, movingTimeOffset, longitude, latitude, speed, accuracy, altitude, distance, distanceFromSpeed));
        }

        workout.setMovingTime(movingTimeOffset);
        // With no path points, the workout still gets one empty segment, so it always has at least
        // one.
        if (null == lastSegment) {
            segments.add(new RoutePointList());
        }

        pathPointCursor.close();
        // Opponents are stored only for mode 3, matching saveWorkout.
        if (workoutMode == 3) {
            final Cursor opponentCursor = database.query("Opponent", opponentColumns, "WorkoutID=?",
                    new String[]{String.valueOf(workoutID)}, null, null, "OpponentID");
            final List<Opponent> opponentsList = workout.getOpponents();
            // The IDs become the bind arguments of the IN query below. The map sends each progress
            // row back to its Opponent object.
            List<String> opponentIdArgs = new ArrayList<>(5);
            Map<Long, Opponent> opponentMap = new HashMap<>(5);

            while (opponentCursor.moveToNext()) {
                int colOpponentID = opponentCursor.getColumnIndexOrThrow("OpponentID");
                int colName = opponentCursor.getColumnIndexOrThrow("Name");
                int colFinishTime = opponentCursor.getColumnIndexOrThrow("FinishTime");
                int colOut = opponentCursor.getColumnIndexOrThrow("Out");
                long opponentID = opponentCursor.getLong(colOpponentID);
                String name = opponentCursor.getString(colName);
                long finishTime = opponentCursor.getLong(colFinishTime);
                boolean out = 0 != opponentCursor.getInt(colOut);
                // The stored opponent ID is not given to the Opponent object. It is used only to
                // match progress rows within this call.
                final Opponent opponent = new Opponent("", name, true);
                opponent.setFinishTime(finishTime);
                opponent.setLeft(out);
                opponentsList.add(opponent);
                opponentIdArgs.add(String.valueOf(opponentID));
                opponentMap.put(opponentID, opponent);
            }

            opponentCursor.close();
            int placeholderCount = opponentsList.size();
            if (placeholderCount > 0) {
                // Builds one placeholder per opponent. For three opponents sb is ",?,?,?", and
                // substring(1) drops the leading comma to give "?,?,?".
                StringBuilder sb = new StringBuilder(2 * placeholderCount);

                while (placeholderCount-- > 0) {
                    sb.append(",?");
                }

                final Cursor progressPointCursor = database.query("ProgressPoint", progressPointColumns, "OpponentID IN ("
                                + sb.substring(1) + ")", opponentIdArgs.toArray(new String[0]), null, null,
                        "OpponentID, ProgressPointNum");
                List<Opponent.Progress> progressList = null;

                while (progressPointCursor.moveToNext()) {
                    int colOpponentID = progressPointCursor.getColumnIndexOrThrow("OpponentID");
                    int colProgressTime = progressPointCursor.getColumnIndexOrThrow("Time");
                    int colProgressDistance = progressPointCursor.getColumnIndexOrThrow("Distance");
                    long opponentID = progressPointCursor.getLong(colOpponentID);
                    long time = progressPointCursor.getLong(colProgressTime);
                    float distance = progressPointCursor.getFloat(colProgressDistance);
                    // With opponent IDs from AUTOINCREMENT, which are nonzero, the list is looked
                    // up for every row. Rows are ordered by ProgressPointNum, so each opponent's
                    // list is filled in order.
                    if (progressList == null || opponentID != 0L) {
                        progressList = opponentMap.get(opponentID).getProgress();
                    }

                    progressList.add(new Opponent.Progress(time, distance));
                }

                progressPointCursor.close();
            }
        }

        final Cursor statusCursor = database.query("WorkoutExportStatus", exportStatusColumns,
                "WorkoutID=?", new String[]{String.valueOf(workoutID)},
                null, null, null);
        final int colServiceID = statusCursor.getColumnIndexOrThrow("ServiceID");
        final int colStatus = statusCursor.getColumnIndexOrThrow("Status");
        final int colExternalID = statusCursor.getColumnIndexOrThrow("ExternalID");

        while (statusCursor.moveToNext()) {
            final WorkoutExportStatus status;
            // Only rows for service 1 are applied, to the workout's single export status object.
            // Rows for other services are read and ignored.
            if (statusCursor.getInt(colServiceID) == 1) {
                status = workout.getExportStatus();
            } else {
                status = null;
            }

            if (null != status) {
                int statusCode = statusCursor.getInt(colStatus);
                String externalID = statusCursor.getString(colExternalID);
                status.setStatus(statusCode);
                status.setExternalId(externalID);
            }
        }

        statusCursor.close();
        return workout;
    }

    /**
     * A status of 0 is never stored, and the method returns before starting a transaction. Other
     * values insert or replace the row keyed by WorkoutID and ServiceID, so one row per service is
     * kept.
     */
    public static void saveExportStatus(SQLiteDatabase database, long workoutId, int serviceId, WorkoutExportStatus status) {
        if (status.getStatus() == 0) {
            return;
        }

        database.beginTransactionNonExclusive();

        try {
            ContentValues values = new ContentValues(16);
            values.put("WorkoutID", workoutId);
            values.put("ServiceID", serviceId);
            values.put("Status", status.getStatus());
            values.put("ExternalID", status.getExternalId());
            // CONFLICT_REPLACE overwrites an earlier status for the same workout and service. The
            // -1 result is turned into an exception, so the transaction ends without being marked
            // successful.
            if (database.insertWithOnConflict("WorkoutExportStatus", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw new SQLiteException();
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Inserts a new workout with every child row in one transaction. An existing WorkoutID makes
     * insertOrThrow fail, and nothing from this call is kept.
     */
    public static void saveWorkout(SQLiteDatabase database, Workout workout) {
        database.beginTransactionNonExclusive();

        try {
            long workoutID = workout.getId();
            // The initial capacity of 16 covers the most columns any row here uses. The same
            // object is cleared and reused for each child row.
            ContentValues values = new ContentValues(16);
            values.put("WorkoutID", workoutID);
            values.put("StartTime", workout.getStartTime());
            values.put("Distance", workout.getDistance());
            values.put("Time", workout.getElapsedTime());
            int workoutMode = workout.getMode();
            values.put("Mode", workoutMode);
            // Mode-specific columns are written only for the modes loadWorkout reads them for. The
            // rest stay NULL.
            if (workoutMode == 2 || workoutMode == 1 || workoutMode == 3) {
                if (workoutMode == 3) {
                    values.put("RaceName", workout.getRaceName());
                    values.put("ContestantName", workout.getContestantName());
                }

                values.put("RaceDistance", workout.getRaceDistance());
                values.put("RaceDistanceUnits", workout.getDistanceUnits());
                if (workoutMode == 2) {
                    values.put("PlannedFinishTime", workout.getPlannedTime());
                    values.put("NegativeSplitRatio", workout.getNegativeSplit());
                }

                // FinishTime stays NULL for unfinished races, and loadWorkout reads that as not
                // finished.
                if (workout.isFinished()) {
                    values.put("FinishTime", workout.getFinishTime());
                }
            }

            database.insertOrThrow("Workout", null, values);
            // Segment numbers count empty segments too. Segments [empty, A] store A's points under
            // SegmentNum 1, and loadWorkout recreates the empty segment 0 ahead of them.
            int segmentNum = -1;

            for (final RoutePointList segment : workout.getSegments()) {
                ++segmentNum;
                // PathPointNum restarts at 0 in each segment. Together with SegmentNum and
                // WorkoutID it forms the primary key.
                int pathPointNum = -1;

                for (final RaceProgress pathPoint : segment) {
                    ++pathPointNum;
                    values.clear();
                    values.put("WorkoutID", workoutID);
                    values.put("SegmentNum", segmentNum);
                    values.put("PathPointNum", pathPointNum);
                    values.put("Timestamp", pathPoint.getTimestamp());
                    values.put("Time", pathPoint.getFixTime());
                    values.put("Longitude", pathPoint.getLongitude());
                    values.put("Latitude", pathPoint.getLatitude());
                    values.put("Speed", pathPoint.getSpeed());
                    values.put("Accuracy", pathPoint.getAccuracy());
                    values.put("Altitude", pathPoint.getAltitude());
                    values.put("Distance", pathPoint.getDistance());
                    values.put("DistanceFromSpeed", pathPoint.getDistanceFromSpeed());
                    database.insertOrThrow("PathPoint", null, values);
                }
            }

            if (workoutMode == 3) {
                for (final Opponent opponent : workout.getOpponents()) {
                    values.clear();
                    values.put("WorkoutID", workoutID);
                    values.put("Name", opponent.getName());
                    values.put("FinishTime", opponent.getFinishTime());
                    values.put("Out", opponent.hasLeft() ? 1 : 0);
                    // The new OpponentID comes from AUTOINCREMENT. It is returned here and used as
                    // the key for this opponent's progress rows.
                    long opponentID = database.insertOrThrow("Opponent", null, values);
                    int progressPointNum = -1;

                    for (final Opponent.Progress progress : opponent.getProgress()) {
                        ++progressPointNum;
                        values.clear();
                        values.put("OpponentID", opponentID);
                        values.put("ProgressPointNum", progressPointNum);
                        values.put("Time", progress.getTime());
                        values.put("Distance", progress.getDistance());
                        database.insertOrThrow("ProgressPoint", null, values);
                    }
                }
            }

            // Runs inside this transaction. If it throws, the whole workout insert is rolled back,
            // and a status of 0 writes nothing.
            saveExportStatus(database, workoutID, 1, workout.getExportStatus());
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Tallies for one importDatabase call: workouts copied in, and workouts skipped because their
     * ID already existed.
     */
    public static class ImportCounts {
        public int added = 0;
        public int skipped = 0;
    }
}
