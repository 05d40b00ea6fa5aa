package com.eltato.pacecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;

/**
 * Dialog to share data for a completed workout.
 */
public class ShareDialog extends DialogFragment {
    /**
     * Bound in onCreateDialog, which runs before onActivityCreated uses them.
     */
    private LinearLayout endomondoListItem;
    private TextView endomondoServiceText;
    private TextView endomondoStatusText;
    private ViewFlipper endomondoStatusFlipper;
    private ViewFlipper gpxStatusFlipper;
    private WorkoutFormatter resources;
    private Workout workout;

    /**
     * If {@code true} then the dialog will start export to Endomondo automatically when it is shown.
     */
    private boolean startAutomaticExport;

    /**
     * The class provides the background task for exporting workout to Endomondo.
     */
    private class EndomondoExportTask extends AsyncTask<Void, Void, ExportResult> {
        private final Context context;
        private final WorkoutExporter exporter;
        private final Workout workout;
        private final WorkoutExportStatus status;
        private final LinearLayout row;
        private final TextView serviceText;
        private final TextView statusText;
        private final ViewFlipper statusFlipper;


        /**
         * Initialize a new EndomondoExportTask instance.
         *
         * @param exporter
         *     Object that sends workout data to Endomondo site.
         * @param workout
         *     Workout to be exported.
         * @param status
         *     Object used to store status of export to Endomondo for the workout.
         * @param row
         *     List item that represents Endomondo service in share list.
         * @param serviceText
         *     Text view that contains Endomondo service name in the share list.
         * @param statusText
         *     Text view that contains current export status in the share list.
         * @param statusFlipper
         *     View flipper that contains status animation and export status image in the share list.
         */
        EndomondoExportTask(WorkoutExporter exporter, Workout workout, WorkoutExportStatus status, LinearLayout row,
                            TextView serviceText, TextView statusText, ViewFlipper statusFlipper) {
            // The context is captured at construction, so the background work and onPostExecute do
            // not depend on getActivity(), which becomes null after detach.
            this.context = getActivity();
            this.exporter = exporter;
            this.workout = workout;
            this.status = status;
            this.row = row;
            this.serviceText = serviceText;
            this.statusText = statusText;
            this.statusFlipper = statusFlipper;
        }

        @Override
        protected ExportResult doInBackground(Void... voids) {
            boolean exportSuccessful = exporter.exportWorkout(workout, status.getExternalId());
            status.setExternalId(exporter.getExternalId());

            // State 2 marks success. Failures record state 3 with the exporter's error message and
            // argument.
            if (exportSuccessful)
                status.setStatus(2);
            else
                status.setStatusDetails(3, exporter.getErrorResId(), exporter.getFormatArgs());

            // Save the update status in the database.
            boolean updateSuccessful = true;

            // The nested finally blocks close the database and then the helper even when the
            // update throws. An SQLiteException from any step only clears updateSuccessful.
            try {
                SQLiteOpenHelper helper = new WorkoutDatabaseHelper(context);

                try {
                    SQLiteDatabase database = helper.getWritableDatabase();

                    try {
                        WorkoutDatabaseHelper.saveExportStatus(database, workout.getId(),
                                                                 exporter.getServiceId(), status);
                    } finally {
                        database.close();
                    }
                } finally {
                    helper.close();
                }
            } catch (SQLiteException exception) {
                updateSuccessful = false;
            }

            return new ExportResult(exportSuccessful, updateSuccessful);
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            // The row is refreshed from the in-memory status even when saving it failed. A toast
            // then reports the database error.
            updateExportRow(status, exporter.isConfigured(), row, serviceText, statusText, statusFlipper);

            if (!result.isDatabaseUpdated())
                Toast.makeText(context, context.getText(R.string.database_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before background work starts, so a second click sees state 1
            // and startEndomondoExport starts no duplicate task.
            status.setStatus(1);
            updateExportRow(status, exporter.isConfigured(), row, serviceText, statusText, statusFlipper);
        }
    }

    /**
     * Store exported workout status.
     */
    private static class ExportResult {
        /**
         * Store the value until calling code query it.
         */
        private final boolean databaseUpdated;

        /**
         * Initialize new instance of ExportResult class.
         *
         * @param exportSuccessful
         *     Set to {@code true} if the workout was successfully exported to the target site.
         * @param databaseSuccessful
         *     Set to {@code true} if the new status of exported workout was saved to the database.
         */
        public ExportResult(boolean exportSuccessful, boolean databaseSuccessful) {
            this.databaseUpdated = databaseSuccessful;
        }

        /**
         * Return the status of database update.
         *
         * @return {@code true} if the new status of exported workout was saved to the database.
         */
        public final boolean isDatabaseUpdated() {
            return databaseUpdated;
        }
    }

    /**
     * The class provides the background task for exporting workout to GPX file.
     */
    private class GpxExportTask extends AsyncTask<Void, Void, Uri> {
        private final Context context;
        private final Workout workout;

        /**
         * Initialize a new GpxExportTask instance.
         *
         * @param workout
         *     Workout to be exported.
         */
        GpxExportTask(Workout workout) {
            this.context = getActivity();
            this.workout = workout;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            Uri uri;

            try {
                // An IOException becomes null, which onPostExecute shows as the failure child of
                // the flipper.
                uri = PaceControlContentProvider.createGpxUri(context, workout);
            } catch (IOException exception) {
                uri = null;
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            if (result != null)
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(PaceControlContentProvider.getGpxMimeType());
                intent.putExtra(Intent.EXTRA_STREAM, result);
                // Lets the receiving app read the content URI without holding its own permission
                // on the provider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, resources.getString(R.string.share_dialog_share_gpx_prompt)));
                // Back to the idle child once the chooser is launched.
                gpxStatusFlipper.setDisplayedChild(0);
            } else
                gpxStatusFlipper.setDisplayedChild(2);
        }

        @Override
        protected void onPreExecute() {
            gpxStatusFlipper.setDisplayedChild(1);
        }
    }

    /**
     * Export workout to Endomondo.
     */
    private void exportToEndomondo() {
        startEndomondoExport(new EndomondoExporter(getActivity()), workout, workout.getExportStatus(), endomondoListItem,
                             endomondoServiceText, endomondoStatusText, endomondoStatusFlipper);
    }

    /**
     * Start the export if the site is configured and the workout is neither being exported nor already exported.
     */
    private void startEndomondoExport(WorkoutExporter exporter, Workout workout, WorkoutExportStatus status, final LinearLayout row,
                                      final TextView serviceText,
                                      final TextView statusText, final ViewFlipper statusFlipper) {
        // Only starts when configured and the state is neither 1 nor 2. State 0 and error states
        // allow a retry.
        if (exporter.isConfigured() &&
            (status.getStatus() != 2 &&
             status.getStatus() != 1)) {
            EndomondoExportTask task = new EndomondoExportTask(exporter, workout, status, row, serviceText, statusText,
                                                               statusFlipper);

            task.execute();
        }
    }

    /**
     * Export workout to GPX.
     */
    private void exportGpx() {
        new ShareDialog.GpxExportTask(workout).execute();
    }

    /**
     * Share workout summary as text.
     */
    private void shareText() {
        String distanceText;
        String unitsText;
        String timeText;

        distanceText = resources.formatDistance(workout.getDisplayDistance());
        // Units 0 are labelled in kilometres; any other value is labelled in miles.
        unitsText = resources.getString(workout.getUnits() == 0
                                            ? R.string.unit_km
                                            : R.string.unit_mi);
        timeText = resources.formatTime(workout.getElapsedTime());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_gpx_text, distanceText, unitsText, timeText));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_gpx_subject));
        startActivity(Intent.createChooser(intent, resources.getString(R.string.share_dialog_share_text_prompt)));
    }

    /**
     * Update export status list item.
     *
     * @param status
     *     An object that contains non-volatile workout status.
     * @param isConfigured
     *     If {@code true} then the site where the workout data is sent is configured and should be displayed on the button.
     * @param row
     *     The list item that contains buttons for export info.
     * @param serviceText
     *     Text view that contains Endomondo service name in the share list.
     * @param statusText
     *     Text view that contains current export status in the share list.
     * @param statusFlipper
     *     View flipper that contains status animation and export status image in the share list.
     */
    private void updateExportRow(WorkoutExportStatus status, boolean isConfigured, LinearLayout row, TextView serviceText, TextView
        statusText,
                                 ViewFlipper statusFlipper) {
        // Flipper children 0, 1, 3 and 2 are idle, progress, success and error, so the layout must
        // keep that child order. Every state not listed falls to the error view.
        switch (status.getStatus()) {
            case 0:
                statusFlipper.setDisplayedChild(0);
                statusText.setText(isConfigured
                                       ? resources.getString(R.string.share_dialog_export_not_exported)
                                       : resources.getString(R.string.share_dialog_export_not_configured));
                break;

            case 1:
                statusFlipper.setDisplayedChild(1);
                statusText.setText(resources.getString(R.string.share_dialog_export_in_progress));
                break;

            case 2:
                statusFlipper.setDisplayedChild(3);
                statusText.setText(resources.getString(R.string.share_dialog_export_success));
                break;

            default:
                statusFlipper.setDisplayedChild(2);
                statusText.setText(resources.getFormattedString(status.getErrorResId(), status.getFormatArgs()));
                break;
        }

        // When the exporter is not configured the row cannot be clicked. The flipper is made
        // invisible rather than gone, so the row keeps its layout.
        row.setEnabled(isConfigured);
        serviceText.setEnabled(isConfigured);
        statusText.setEnabled(isConfigured);
        statusFlipper.setVisibility(isConfigured ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Update dialog items that need information about exported workout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires a WorkoutDetailsActivity host; any other activity fails the cast.
        WorkoutDetailsActivity activity = (WorkoutDetailsActivity)getActivity();

        workout = activity.getWorkout();

        if (workout == null) {
            // Allows state loss because this may run after the activity state was saved. Failures
            // are ignored, and the export row is then left as inflated.
            try {
                dismissAllowingStateLoss();
            } catch (Exception ignored) {}
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        updateExportRow(workout.getExportStatus(), EndomondoExporter.hasCredentials(prefs),
                        endomondoListItem, endomondoServiceText, endomondoStatusText, endomondoStatusFlipper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Automatic export is read from the arguments only on first creation. A recreated dialog
        // starts with false and does not export again. The creator must supply arguments, since
        // getArguments() is dereferenced.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();

            startAutomaticExport = arguments.getBoolean("startAutomaticExport");
        } else
            startAutomaticExport = false;
    }

    /**
     * Initialize dialog parts before display.
     *
     * @param savedInstanceState
     *     Dialog state after its creation.
     * @return Created dialog to be displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // Created here because onCreateDialog runs before onActivityCreated, whose updateExportRow
        // call needs it.
        resources = new WorkoutFormatter(activity);

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();

        // No parent root, since AlertDialog supplies the container for the custom view.
        View layoutView = inflater.inflate(R.layout.dialog_share, null);

        endomondoListItem = (LinearLayout)layoutView.findViewById(R.id.endomondoListItem);
        endomondoServiceText = (TextView)layoutView.findViewById(R.id.endomondoServiceTextView);
        endomondoStatusFlipper = (ViewFlipper)layoutView.findViewById(R.id.endomondoStatusViewFlipper);
        endomondoStatusText = (TextView)layoutView.findViewById(R.id.endomondoStatusTextView);
        gpxStatusFlipper = (ViewFlipper)layoutView.findViewById(R.id.gpxStatusViewFlipper);

        endomondoListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportToEndomondo();
            }
        });
        ((LinearLayout)layoutView.findViewById(R.id.textListItem))
                  .setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          shareText();
                      }
                  });
        ((LinearLayout)layoutView.findViewById(R.id.gpxListItem))
                  .setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          exportGpx();
                      }
                  });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(layoutView)
               .setTitle(R.string.share_dialog_title)
               .setPositiveButton(R.string.dialog_close_button, null)
               .setNeutralButton(R.string.share_dialog_settings_button, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       Intent intent = new Intent(activity, SettingsActivity.class);
                       startActivity(intent);
                   }
               });
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();

        if (activity == null)
            return;

        if (startAutomaticExport) {
            // Cleared first so later resumes never repeat the export. The export itself also needs
            // stored credentials and automatic export enabled.
            startAutomaticExport = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            if (EndomondoExporter.hasCredentials(prefs) && EndomondoExporter.isAutomaticExportEnabled(prefs))
                exportToEndomondo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("startAutomaticExport", this.startAutomaticExport);
    }
}
