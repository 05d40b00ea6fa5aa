/*
 * Shows a dialog that tests an exporter's connection and displays progress, success or an error. A
 * freshly created dialog marks the test pending in onCreate and starts it in onResume, after the
 * dialog views exist. A recreated dialog restores the saved status instead of testing again. The
 * background task sets status 1 before it runs, then 2 on success, or 3 with the exporter's error
 * resource and arguments on failure. updateStatusView turns the status into a flipper page and
 * text.
 */
package com.eltato.pacecontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class TestConnectionDialog extends DialogFragment {

    private TextView serviceLabel;
    private ViewFlipper statusFlipper;
    private TextView statusText;

    private WorkoutFormatter formatter;
    private WorkoutExportStatus exportStatus;
    /**
     * True only on first creation; cleared once the test is started so later resumes don't repeat
     * it.
     */
    private boolean testPending;

    public TestConnectionDialog() {
        super();
    }

    /**
     * With an unconfigured exporter no task runs, and the status keeps whatever onCreate set.
     */
    private void startTest(WorkoutExporter connection) {
        if (connection.isConfigured()) {
            new TestConnectionTask(connection).execute();
        }
    }

    // Status 1 is in progress, 2 is success, anything else is an error
    private void updateStatusView() {
        // Example: status 3 shows page 2 with the error text formatted from the exporter's
        // resource id and arguments.
        int status = exportStatus.getStatus();
        if (status == 1) {
            statusFlipper.setDisplayedChild(0);
            statusText.setText(formatter.getString(R.string.test_connection_dialog_in_progress));
        } else if (status == 2) {
            statusFlipper.setDisplayedChild(1);
            statusText.setText(formatter.getString(R.string.test_connection_dialog_success));
        } else {
            statusFlipper.setDisplayedChild(2);
            statusText.setText(formatter.getFormattedString(exportStatus.getErrorResId(), exportStatus.getFormatArgs()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation, so the dialog starts as in progress and queues a
        // test.
        if (null == savedInstanceState) {
            testPending = true;
            exportStatus = new WorkoutExportStatus();
            exportStatus.setStatus(1);
        } else {
            testPending = false;
            // Restores the status saved under "status" by onSaveInstanceState and does not test
            // again.
            exportStatus = savedInstanceState.getParcelable("status");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Formatter and views are set up here because they need the activity. onCreate has already
        // set exportStatus, so updateStatusView can read it.
        formatter = new WorkoutFormatter(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_test_connection, null);
        serviceLabel = (TextView) view.findViewById(R.id.serviceTextView);
        statusFlipper = (ViewFlipper) view.findViewById(R.id.statusViewFlipper);
        statusText = (TextView) view.findViewById(R.id.statusTextView);

        serviceLabel.setText(R.string.pref_title_export_endomondo);
        updateStatusView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(R.string.test_connection_dialog_title)
                .setPositiveButton(R.string.dialog_close_button, null);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started here so onPreExecute's updateStatusView finds the views already created in
        // onCreateDialog.
        if (testPending) {
            startTest(new EndomondoExporter(getActivity()));
            testPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated dialog shows the last result instead of retesting.
        outState.putParcelable("status", exportStatus);
        super.onSaveInstanceState(outState);
    }

    //region Test Task
    private class TestConnectionTask extends AsyncTask<Void, Void, Boolean> {

        private final WorkoutExporter connection;

        public TestConnectionTask(WorkoutExporter connection) {
            super();
            this.connection = connection;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread. onPreExecute and onPostExecute run on the main thread,
            // which is where the view updates happen.
            return connection.testConnection();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the exporter supplies the message resource and its format arguments,
            // stored with status 3.
            if (result) {
                exportStatus.setStatus(2);
                updateStatusView();
            } else {
                exportStatus.setStatusDetails(
                        3,
                        connection.getErrorResId(),
                        connection.getFormatArgs());
                updateStatusView();
            }
        }

        @Override
        protected void onPreExecute() {
            exportStatus.setStatus(1);
            updateStatusView();
        }
    }
    //endregion

}
