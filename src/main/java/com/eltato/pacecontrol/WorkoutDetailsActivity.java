package com.eltato.pacecontrol;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Activity that displays workout results after training is done.
 */
public class WorkoutDetailsActivity extends BaseActivity {

    /**
     * Retained across configuration changes, so the loaded workout survives a rotation and is not
     * read from the database again.
     */
    public static class DataFragment extends Fragment {
        private Workout workout;

        public DataFragment() {
            setRetainInstance(true);
        }

        public Workout getWorkout() {
            return workout;
        }

        public void setWorkout(Workout workout) {
            this.workout = workout;
        }
    }

    /**
     * Deletes one workout row off the main thread. A SQLiteException becomes false, which keeps
     * the activity open and shows a toast.
     */
    private class DeleteWorkoutTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            try {
                WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(WorkoutDetailsActivity.this);
                try {
                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Close the database before the helper. The finally blocks run even when the
                    // delete throws.
                    try {
                        WorkoutDatabaseHelper.deleteWorkout(db, params[0]);
                    } finally {
                        db.close();
                    }
                } finally {
                    dbHelper.close();
                }
                return true;
            } catch (SQLiteException ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Notify the workout list before we close
                WorkoutDetailsActivity.this.setResult(2);
                WorkoutDetailsActivity.this.finish();
            } else {
                Toast.makeText(WorkoutDetailsActivity.this,
                        messageHelper.getText(R.string.database_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the workout off the main thread. A SQLiteException yields null.
     */
    private class LoadWorkoutTask extends AsyncTask<Long, Void, Workout> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Workout doInBackground(Long... params) {
            try {
                WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(WorkoutDetailsActivity.this);
                try {
                    final SQLiteDatabase db = dbHelper.getReadableDatabase();
                    try {
                        return WorkoutDatabaseHelper.loadWorkout(db, params[0]);
                    } finally {
                        db.close();
                    }
                } finally {
                    dbHelper.close();
                }
            } catch (SQLiteException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Workout workout) {
            if (workout != null) {
                // Save the loaded workout in data fragment
                dataFragment.setWorkout(workout);
                // Show the workout
                showWorkout(workout);
                // Since this is the first activation, the workout may be automatically exported
                maybeAutoExport(workout);
            } else {
                // On failure, showWorkout is never reached, so the content hidden in onCreate
                // stays hidden.
                messageHelper.showToast(R.string.database_error, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * A pager adapter that shows the workout details tabs.
     */
    public class WorkoutPagerAdapter extends FragmentPagerAdapter {
        /**
         * Order must match the positions in getItem(). The remote race title is last, so dropping the
         * final entry in getCount() removes only that tab.
         */
        private final int[] tabTitles = new int[]{
                R.string.workout_summary_tab_title,
                R.string.workout_laps_tab_title,
                R.string.workout_distances_tab_title,
                R.string.workout_remote_race_tab_title,
        };

        public WorkoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The remote race tab is shown only for workouts in mode 3
            boolean done = workout.getMode() == 3;
            // Mode 3 gives 4 tabs, any other mode gives 3, so only positions 0 to 2 are in
            // range.
            return done ? tabTitles.length : tabTitles.length - 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return messageHelper.getString(tabTitles[position]);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return WorkoutSummaryFragment.newInstance();
                case 1:
                    return WorkoutLapsFragment.newInstance();
                case 2:
                    return WorkoutDistancesFragment.newInstance();
                case 3:
                    return RemoteRaceFragment.newInstance();
            }
            // Positions outside 0 to 3 have no fragment.
            throw new IllegalArgumentException("position: " + String.valueOf(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page fragment must be a BaseLayoutFragment, or this cast throws.
            final Fragment f = (Fragment) super.instantiateItem(container, position);
            ((BaseLayoutFragment) f).setData(workout);
            return f;
        }
    }

    private DataFragment dataFragment;
    private AdBannerFragment adBanner;
    private Workout workout;
    private WorkoutFormatter messageHelper;
    private boolean runFromWorkoutList;
    private boolean autoExportAllowed;

    /**
     * Runs both for a fresh load and for a workout restored from the retained fragment.
     */
    private void showWorkout(Workout workout) {
        this.workout = workout;

        // The menu should change as soon as workout is known
        invalidateOptionsMenu();

        WorkoutPagerAdapter adapter = new WorkoutPagerAdapter(getFragmentManager());
        ViewPager viewPager = (ViewPager)findViewById(R.id.tabViewPager);
        // A limit equal to the tab count keeps every tab's fragment alive while swiping.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);

        // Show content after everything is loaded
        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
    }

    private void showShareDialog(boolean startAutomatically, Workout workout) {
        if (workout == null) { return; }
        // The workout argument is only checked for null here; it is not passed to the dialog.
        DialogFragment dialog = new ShareDialog();

        Bundle args = new Bundle();
        args.putBoolean("startAutomaticExport", startAutomatically);
        dialog.setArguments(args);

        try {
            // When the exception below is caught, the dialog is silently not shown.
            dialog.show(getFragmentManager(), "ShareDialog");
        } catch (IllegalStateException ex) {
            // It is possible that the activity has been stopped and cannot accept new fragments.
        }
    }

    private void maybeAutoExport(Workout workout) {
        // Only export at most once per activity instance.
        if (!autoExportAllowed) { return; }
        // It is better to re-read this each time as user may disable auto export in preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Export needs stored credentials, the preference switched on and a workout that reached
        // its distance. A null workout never exports.
        boolean autoExport =
                EndomondoExporter.hasCredentials(prefs) &&
                EndomondoExporter.isAutomaticExportEnabled(prefs) &&
                workout != null && workout.isDistanceReached();

        if (autoExport) {
            showShareDialog(true, workout);
        }
    }

    @Override
    public Intent getParentActivityIntent() {
        // Return to the existing list instead of stacking a new one. With CLEAR_TOP | SINGLE_TOP,
        // activities above the list are removed and the list instance is reused.
        if (runFromWorkoutList) {
            Intent intent = new Intent(this, WorkoutListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }
        return super.getParentActivityIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getFragmentManager();
        // The same tag is used to add and to find the fragment. If the two strings differ, every
        // rotation reloads from the database.
        dataFragment = (DataFragment) fm.findFragmentByTag("WorkoutDetailsActivity.DataFragment");
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            // The fragment is only a data holder, so losing this commit to a saved state only
            // costs a reload.
            fm.beginTransaction().add(dataFragment, "WorkoutDetailsActivity.DataFragment").commitAllowingStateLoss();
            workout = null;
        } else {
            workout = dataFragment.getWorkout();
        }

        messageHelper = new WorkoutFormatter(this);

        setContentView(R.layout.activity_workout_details);

        // Hide all content until loading is done
        findViewById(android.R.id.content).setVisibility(View.GONE);

        adBanner = (AdBannerFragment) getFragmentManager().findFragmentById(R.id.adBanner);
        adBanner.setInternalAdClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.remoteRaceUrl))) );
            }
        });

        // This activity can be called with null bundle from workout list and from pop-up notification.
        // Use real intent to distinguish between the two cases because savedInstanceState != null if we last
        // cancelled the workout results and rotated the screen.
        runFromWorkoutList = getIntent().getBooleanExtra("runFromWorkoutList", false);
        // Only export on a fresh start that did not come from the workout list.
        autoExportAllowed = savedInstanceState == null && !runFromWorkoutList;
        // A workout exists here only when the retained fragment supplied one, that is, after a
        // recreation.
        if (workout != null) {
            // Show workout without delay
            showWorkout(workout);
            // Automatic export is to be done once only, so don't check
        } else {
            // Load workout from database in background
            final long workoutId = getIntent().getLongExtra("workoutId", 0);
            new LoadWorkoutTask().execute(workoutId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_workout_details, menu);
        setUpMenu(menu);

        final MenuItem shareButton = menu.findItem(R.id.action_share);
        // This also runs again after invalidateOptionsMenu in showWorkout. Before loading
        // finishes, share and delete are both hidden.
        shareButton.setVisible(workout != null && workout.isDistanceReached());
        final MenuItem deleteButton = menu.findItem(R.id.action_delete);
        deleteButton.setVisible(workout != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_share) {
            if (workout != null) { showShareDialog(false, workout); }
            // The item is consumed even when no workout is loaded.
            return true;
        }

        if (id == R.id.action_delete) {
            if (workout != null) {
                new AlertDialog.Builder(this)
                        .setMessage(messageHelper.getString(R.string.delete_workout_dialog_message))
                        .setPositiveButton(messageHelper.getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A failed delete leaves the activity open. Success closes it with
                                // result code 2.
                                new DeleteWorkoutTask().execute(workout.getId());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(messageHelper.getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public Workout getWorkout() {
        return workout;
    }

}
