/*
 * Shows saved workouts as a list of inflated rows, and drives the export and import of workout
 * files. reloadWorkouts rebuilds the layout and starts WorkoutLoadTask, which reads rows on a
 * background thread and posts each one to the UI thread through addWorkoutView. The empty flag
 * records whether any row has arrived; it controls the export menu item and the empty-list text.
 * Export and import open a ProgressDialog, and its request code comes back through startTask to
 * pick ExportTask or ImportTask. Import state lives in fields, so a permission request can pause
 * an import and onRequestPermissionsResult can resume it with the counts kept.
 */
package com.eltato.pacecontrol;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of saved workouts.
 */
public class WorkoutListActivity
    extends
        BaseActivity
    implements
        ProgressDialog.TaskStarter,
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * True until the first row is added, and set back to true by reloadWorkouts before each load.
     */
    private boolean empty;
    private ViewGroup listLayout;
    /**
     * Units preference read in reloadWorkouts; addWorkoutView uses it to choose kilometres or
     * miles.
     */
    private int units;
    private SharedPreferences preferences;
    private WorkoutFormatter formatter;
    /**
     * URIs still waiting to be imported. ImportTask removes each one once it has been counted, so
     * what remains after a permission pause is exactly what the resumed run processes.
     */
    private ArrayList<Uri> pendingImportUris;
    /**
     * An ImportResult kept across a permission pause, so counts from before and after the pause
     * add up; null starts a fresh count.
     */
    private Object importResult;
    /**
     * Whether ImportTask may ask for the storage permission; it is false on the resumed run, so
     * that run does not ask again.
     */
    private boolean requestPermission;

    /**
     * Reads all workout rows off the UI thread and returns false on an SQLiteException; rows read
     * before the failure have already been posted to the list.
     */
    private class WorkoutLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(
                    WorkoutListActivity.this);
                try {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    try {
                        Cursor cursor = WorkoutDatabaseHelper.queryWorkoutRows(db);
                        try {
                            // Column indexes are looked up once, before the loop;
                            // getColumnIndexOrThrow throws if a column is absent.
                            int workoutIdCol = cursor.getColumnIndexOrThrow("WorkoutID");
                            int startTimeCol = cursor.getColumnIndexOrThrow("StartTime");
                            int timeCol = cursor.getColumnIndexOrThrow("Time");
                            int distanceCol = cursor.getColumnIndexOrThrow("Distance");
                            while (cursor.moveToNext()) {
                                // Values are copied into final locals so the Runnable below can
                                // capture them; each row gets its own Runnable.
                                final long workoutId = cursor.getLong(workoutIdCol);
                                final long startTime = cursor.getLong(startTimeCol);
                                final long time = cursor.getLong(timeCol);
                                final float distance = cursor.getFloat(distanceCol);
                                // Add item from a UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addWorkoutView(workoutId, startTime, time, distance);
                                    }
                                });
                            }
                            return true;
                        } finally {
                            // Cursor, database and helper are closed in reverse order of opening,
                            // each in its own finally, so a failure in an inner step still closes
                            // the outer ones.
                            cursor.close();
                        }
                    } finally {
                        db.close();
                    }
                } finally {
                    dbHelper.close();
                }
            } catch (SQLiteException err) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The row Runnables were queued on the main thread before this callback, so empty is
            // already false here if any row was added.
            if (!result) {
                formatter.showToast(R.string.database_error, Toast.LENGTH_SHORT);
            }
            if (empty) {
                findViewById(R.id.noWorkoutsTextView).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds an export URI in the background and hands it to a share chooser; either caught
     * exception yields null, which is treated as failure.
     */
    private class ExportTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;

        public ExportTask(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return PaceControlContentProvider.createExportUri(WorkoutListActivity.this);
            } catch (SQLiteException err) {
                return null;
            } catch (IOException err) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object exportUri) {
            if (exportUri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(PaceControlContentProvider.getOctetStreamType());
                intent.putExtra(Intent.EXTRA_STREAM, (Uri) exportUri);
                // Lets the app that receives the share read the content URI without holding its
                // own permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent,
                    formatter.getString(R.string.export_to_file_prompt)));
                // The progress dialog closes only after the chooser has started; on failure it
                // stays open and shows the error message.
                progressDialog.dismiss();
            } else {
                progressDialog.setStatus(2,
                    R.string.export_to_file_error);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress message is shown before
            // any work starts.
            progressDialog.setStatus(0,
                R.string.export_to_file_in_progress);
        }
    }

    /**
     * Counts the files of one import, including a resumed run; it is also passed to importDatabase
     * as its ImportCounts.
     */
    private class ImportResult extends WorkoutDatabaseHelper.ImportCounts {
        public int importedCount = 0;
        public int failedCount = 0;
    }

    private class ImportTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;

        public ImportTask(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Returning null, as the permission pause also does, makes onPostExecute dismiss the
            // dialog without a result message.
            if (pendingImportUris == null || pendingImportUris.size() < 1) {
                return null;
            }
            // Counts from a run paused for permission are reused, so the final message covers
            // every file of the import.
            if (importResult == null) {
                importResult = new ImportResult();
            }
            ImportResult result = (ImportResult) importResult;
            try {
                WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(WorkoutListActivity.this);
                try {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    try {
                        // An explicit Iterator lets handled URIs be removed from the shared list
                        // during the loop; after a pause, the list holds the URI that hit the
                        // error and all those after it.
                        for (Iterator<Uri> iterator = pendingImportUris.iterator(); iterator.hasNext(); ) {
                            Uri uri = iterator.next();
                            try {
                                WorkoutDatabaseHelper.importDatabase(db, WorkoutListActivity.this, uri,
                                    result);
                                // On success the URI is counted and dropped, and continue skips
                                // the permission check below.
                                result.importedCount++;
                                iterator.remove();
                                continue;
                            } catch (SQLiteException err) {
                                // A database error on one file counts as a failure, and the loop
                                // moves on to the next file.
                                result.failedCount ++;
                                iterator.remove();
                                continue;
                            } catch (IOException err) {
                                // Possibly a missing storage permission, checked below.
                            } catch (SecurityException err) {
                                // Possibly a missing storage permission, checked below.
                            }
                            // Reached only after an IOException or SecurityException. If asking is
                            // allowed and the permission is missing, the task stops with this URI
                            // still in the list, so the resumed run retries it; request code 1 is
                            // matched in onRequestPermissionsResult.
                            if (requestPermission &&
                                ContextCompat.checkSelfPermission(WorkoutListActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Permission has not been granted; the import of the
                                // remaining URIs resumes once the user has answered.
                                ActivityCompat.requestPermissions(WorkoutListActivity.this,
                                    new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
                                return null;
                            }
                            // Otherwise the file counts as failed. On a resumed run after a
                            // refused permission, for example, each remaining unreadable file
                            // fails once and is removed.
                            result.failedCount ++;
                            iterator.remove();
                        }
                        return result;
                    } finally {
                        db.close();
                    }
                } finally {
                    dbHelper.close();
                }
            } catch (SQLiteException err) {
                // Opening the database failed: one failure is added, and any URIs not yet handled
                // stay in the list.
                result.failedCount ++;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setStatus(0,
                R.string.import_from_file_in_progress);
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            ImportResult result = (ImportResult) taskResult;
            if (result == null) {
                // Nothing to import, or waiting for the permission request.
                progressDialog.dismiss();
            } else {
                // A single failure switches the whole import to the error message: 3 files with 2
                // imported and 1 failed show the error status and still reload the list.
                if (result.failedCount == 0) {
                    progressDialog.setStatus(1,
                        R.string.import_from_file_success);
                } else {
                    progressDialog.setStatus(2,
                        R.string.import_from_file_error);
                }
                if (result.importedCount > 0) {
                    // Refresh the activity to display the imported workouts.
                    reloadWorkouts();
                }
            }
        }
    }

    /**
     * Adds a workout entry to the list.
     */
    private void addWorkoutView(long workoutId, long startTime, long time, float distance) {
        // Called on the UI thread for each loaded row. The first row clears empty and invalidates
        // the options menu, so onCreateOptionsMenu shows the export item.
        if (empty) {
            empty = false;
            invalidateOptionsMenu();
        }
        // Inflated with attachToRoot false and then appended, so rows appear in cursor order.
        View item = getLayoutInflater().inflate(
            R.layout.ui_workout_list_item, listLayout, false);
        ((TextView) item.findViewById(R.id.startTimeView)).setText(
            formatter.formatStartTime(startTime));
        // Distances are stored in metres. Units 0 and 2 show kilometres and any other value
        // shows miles. For example, 10 km / 1.609344 = 6.21 mi.
        if (units == 0 || units == 2) {
            ((TextView) item.findViewById(R.id.distanceView)).setText(
                formatter.formatDistance(distance));
            ((TextView) item.findViewById(R.id.distanceUnitView)).setText(
                R.string.unit_km);
        } else {
            ((TextView) item.findViewById(R.id.distanceView)).setText(
                formatter.formatDistance((float) (distance / 1.609344)));
            ((TextView) item.findViewById(R.id.distanceUnitView)).setText(
                R.string.unit_mi);
        }
        ((TextView) item.findViewById(R.id.timeView)).setText(
            formatter.formatTime(time));
        // Opens the details screen with request code 1; onActivityResult reloads the list when
        // that screen returns result code 2.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WorkoutListActivity.this,
                    WorkoutDetailsActivity.class);
                intent.putExtra("workoutId", workoutId);
                intent.putExtra("runFromWorkoutList", true);
                startActivityForResult(intent, 1);
            }
        });
        listLayout.addView(item);
    }

    private void startExport() {
        // Only shows the dialog; request code 1 matches the ExportTask case in startTask.
        DialogFragment dialog = new ProgressDialog();
        Bundle dialogArguments = new Bundle();
        dialogArguments.putInt("titleMessageId",
            R.string.export_to_file_title);
        dialogArguments.putInt("requestCode", 1);
        dialog.setArguments(dialogArguments);
        dialog.show(getFragmentManager(), "ProgressDialog - export");
    }

    private void startFilePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Accepts any application type of openable content; request code 2 routes the chosen file
        // to the import branch of onActivityResult.
        intent.setType("application/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent,
            formatter.getString(R.string.import_from_file_prompt)), 2);
    }

    private static ArrayList<Uri> getImportUris(Intent intent) {
        // Handles three intent shapes: SEND_MULTIPLE gives its stream list, which may be null; a
        // single stream extra is wrapped in a one-element list; otherwise the intent's data URI,
        // as returned by the file picker, is used. Returns null when none is present.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            uri = intent.getData();
        }
        if (uri == null) {
            return null;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>(1);
        uris.add(uri);
        return uris;
    }

    private void startImport(ArrayList<Uri> uris, boolean requestPermission,
            Object result) {
        // State is stored in fields before the dialog starts ImportTask, because the task reads
        // these fields rather than taking arguments; result carries counts from a paused run, or
        // null for a new import.
        this.pendingImportUris = uris;
        this.requestPermission = requestPermission;
        this.importResult = result;
        DialogFragment dialog = new ProgressDialog();
        Bundle dialogArguments = new Bundle();
        dialogArguments.putInt("titleMessageId",
            R.string.import_from_file_title);
        dialogArguments.putInt("requestCode", 2);
        dialog.setArguments(dialogArguments);
        dialog.show(getFragmentManager(), "ProgressDialog - import");
    }

    private void reloadWorkouts() {
        // Replacing the content view drops every existing row, so a reload never duplicates
        // entries.
        setContentView(R.layout.activity_workout_list);
        // Hidden until the list turns out to be empty.
        findViewById(R.id.noWorkoutsTextView).setVisibility(View.GONE);
        ActionBar actionBar = getActionBar();
        // Show back navigation button.
        actionBar.setDisplayHomeAsUpEnabled(true);
        listLayout = (ViewGroup) findViewById(R.id.activity_workout_list);
        // The preference is stored as a string and parsed here; a missing key gives 0, which shows
        // kilometres.
        units = Integer.parseInt(PreferenceManager.
            getDefaultSharedPreferences(this)
            .getString("pref_key_units", String.valueOf(0)));
        // Set before the load task starts, so rows added by that task can set it back to false.
        empty = true;
        new WorkoutLoadTask().execute();
    }

    @Override
    public AsyncTask<Void, Void, Object> startTask(int requestCode, ProgressDialog dialog) {
        // Codes match those put into the dialog arguments by startExport and startImport; any
        // other value throws.
        switch (requestCode) {
        case 1: // Action "Export to file"
            return new ExportTask(dialog);
        case 2: // Action "Import from file"
            return new ImportTask(dialog);
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes back from the workout details screen; code 2 comes from the file picker,
        // whose chosen URIs start a new import that may ask for permission.
        switch (requestCode) {
        case 1:
            if (resultCode == 2) {
                reloadWorkouts();
            }
            break;
        case 2: // Action "Import from file"
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<Uri> uris = getImportUris(data);
                if (uris != null) {
                    startImport(uris, true, null);
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        formatter = new WorkoutFormatter(this);
        reloadWorkouts();
        if (savedInstanceState == null) {
            // If we're starting from scratch,
            // and we were started by another application
            // which requested that workout files be imported,
            // automatically launch an import dialog for it.
            Intent intent = getIntent();
            if (intent != null) {
                ArrayList<Uri> uris = getImportUris(intent);
                if (uris != null) {
                    startImport(uris, true, null);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_workout_list, menu);
        setUpMenu(menu);
        // Export stays hidden while no workouts are loaded; addWorkoutView invalidates the menu
        // when the first row arrives.
        menu.findItem(R.id.action_export).setVisible(!empty);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_import) {
            // Action "Import from file"
            if (!preferences.getBoolean("dontDisplayImportWorkouts", false)) {
                new AlertDialog.Builder(this)
                    .setMessage(formatter.getText(R.string.import_from_file_dialog_message))
                    .setTitle(formatter.getString(R.string.import_from_file_dialog_title))
                    .setPositiveButton(formatter.getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startFilePicker();
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(formatter.getString(R.string.dialog_dont_ask_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            preferences.edit().putBoolean(
                                "dontDisplayImportWorkouts", true).apply();
                            dialog.cancel();
                        }
                    })
                    .show();
            } else {
                startFilePicker();
            }
            return true;
        }
        if (id == R.id.action_export) {
            // Action "Export to file"
            startExport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request code 1 matches the request made in ImportTask; the pending URIs and counts kept
        // in fields let the import continue where it stopped.
        if (requestCode == 1) {
            // The user decided on whether to give us permission or not.
            // Resume the import in either case, without asking again.
            startImport(pendingImportUris, false, importResult);
        }
    }
}
