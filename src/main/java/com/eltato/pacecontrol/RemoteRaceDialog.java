package com.eltato.pacecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * Dialog to manage remote races.
 */
public class RemoteRaceDialog extends DialogFragment {
    /**
     * When the host implements this interface, it provides access to PaceControlService when bound to it.
     */
    public interface ServiceProvider {
        /**
         * Returns a {@link PaceControlService} instance, if it is bound to the client.
         *
         * @return {@link PaceControlService} instance bound to the client, or {@code null}.
         */
        PaceControlService getService();
    }

    /**
     * Set in onAttach and cleared in onDetach. Handlers that call host.getService() dereference it
     * without a check, so they must only run while the dialog is attached.
     */
    private ServiceProvider host = null;
    private WorkoutFormatter resources;

    /**
     * The distance selected for a new or pending race. The actual race distance is taken from service when a race is active.
     */
    private float distance;

    /**
     * The distance unit selected for a new or pending race. The actual race distance is taken from service when a race is active.
     */
    private int distanceUnits;

    /**
     * Button where current distance is displayed.
     */
    private Button distanceButton;

    /**
     * Restore the selected distance, update the dialog step and fill the inputs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Load distance from saved bundle or settings.
        if (savedInstanceState != null) {
            // The bundle takes precedence over preferences, so a distance picked but not yet
            // submitted survives recreation. Preferences only hold what submitRace last stored.
            distance = savedInstanceState.getFloat("selectedDistance");
            distanceUnits = savedInstanceState.getInt("selectedDistanceUnits");
        } else {
            // These defaults apply until submitRace first stores a selection.
            distance = preferences.getFloat("pref_remote_race_distance", 10000.0f);
            distanceUnits = preferences.getInt("pref_remote_race_distance_units", 0);
        }

        // Update dialog step.
        refreshStep(getView());

        // If bundle is absent then load inputs from settings.
        if (savedInstanceState == null) {
            // Load inputs from settings.
            View view = getView();
            // Inputs are filled from preferences only on first creation. On recreation the
            // EditText views restore their own text, and overwriting it would discard unsaved
            // edits.
            EditText raceNameInput = (EditText)view.findViewById(R.id.raceNameEditText);
            EditText nameInput = (EditText)view.findViewById(R.id.contestantNameEditText);
            raceNameInput.setText(preferences.getString("pref_remote_race_name", ""));
            nameInput.setText(preferences.getString("pref_remote_race_contestant_name", ""));
        }
    }

    /**
     * Store the host activity and create the resource helper.
     *
     * @param activity
     *     The activity in which the dialog is displayed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the hosting activity implements
        // ServiceProvider.
        host = (RemoteRaceDialog.ServiceProvider)activity;
        // Every resource string in this dialog goes through this helper, and it is null again
        // after onDetach.
        resources = new WorkoutFormatter(activity);
    }

    /**
     * Cleanup when the dialog is detached.
     */
    @Override
    public void onDetach() {
        // Dropping both references keeps the fragment from holding the detached activity.
        resources = null;
        host = null;
        super.onDetach();
    }

    /**
     * Create dialog views and assign event listeners.
     *
     * @param inflater
     *     Dialog view inflater.
     * @param container
     *     The dialog view container.
     * @param savedInstanceState
     *     Saved dialog state, or {@code null}.
     * @return Created and configured dialog view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the fragment is shown as a dialog, because getDialog() is null otherwise.
        getDialog().setTitle(R.string.remote_race_dialog_title);

        // Not attached to the container, because DialogFragment adds the returned view itself.
        View view = inflater.inflate(R.layout.dialog_remote_race, container, false);

        view.findViewById(R.id.enterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRace(view);
            }
        });

        view.findViewById(R.id.readyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markReady(view);
            }
        });

        view.findViewById(R.id.leaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveRace(view);
            }
        });

        view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick(view);
            }
        });

        // Kept in a field because updateDistanceButton runs later, after the picker closes, when
        // only the field can reach the button.
        distanceButton = (Button)view.findViewById(R.id.raceDistanceButton);
        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDistanceDialog(view);
            }
        });

        return view;
    }

    /**
     * Save the selected distance.
     * @param savedInstanceState
     *     Bundle where dialog state is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in onActivityCreated.
        savedInstanceState.putFloat("selectedDistance", distance);
        savedInstanceState.putInt("selectedDistanceUnits", distanceUnits);
    }

    /**
     * Find index of race distance in {@link DistancePreference#PREDEFINED_DISTANCES}, {@link DistancePreference#PREDEFINED_UNITS} and
     * {@link R.array#remote_race_distance_entries}.
     *
     * @param distance
     *     The race distance in selected units.
     * @param units
     *     The distance units selected for the race.
     * @return Index of the pair in {@link DistancePreference#PREDEFINED_DISTANCES} and {@link DistancePreference#PREDEFINED_UNITS} matching
     * request parameters; -1 if not found.
     */
    private static int indexOfDistance(float distance, int units) {
        for (int i = 0; i < DistancePreference.PREDEFINED_DISTANCES.length - 1; ++i) {
            // Exact float comparison matches because the distance is only ever set from
            // PREDEFINED_DISTANCES or restored from a value saved after such a selection. An entry
            // whose unit is 4 matches whatever units were requested.
            if (distance == DistancePreference.PREDEFINED_DISTANCES[i])
                if (units == DistancePreference.PREDEFINED_UNITS[i] || DistancePreference.PREDEFINED_UNITS[i] == 4)
                    return i;
        }

        return -1;
    }

    /**
     * Return distance label for the button.
     *
     * @param distance
     *     The race distance in selected units.
     * @param units
     *     The distance units selected for the race.
     * @return The button label of the matching predefined distance, or {@code null} if not found.
     */
    private String distanceLabel(float distance, int units) {
        // Uses the resources field, so this is only valid while attached.
        return distanceButtonLabel(resources, distance, units);
    }

    /**
     * Return distance label for the button.
     *
     * @param distance
     *     The race distance in selected units.
     * @param units
     *     The distance units selected for the race.
     * @return The button label of the matching predefined distance, or {@code null} if not found.
     */
    private static String distanceButtonLabel(WorkoutFormatter resources, float distance, int units) {
        int index = indexOfDistance(distance, units);

        if (index >= 0) {
            // This array must be in the same order as PREDEFINED_DISTANCES, since one index
            // addresses both.
            String[] buttonLabels =
                resources.getStringArray(R.array.remote_race_distance_entries_button);

            return buttonLabels[index];
        } else
            return null;
    }

    /**
     * Close the dialog.
     *
     * @param view
     *     Ignored.
     */
    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Select a distance option for the new remote race.
     *
     * @param which
     *     Index of the option in {@link R.array#remote_race_distance_entries} array ({@link DistancePreference#PREDEFINED_DISTANCES} and
     *     {@link DistancePreference#PREDEFINED_UNITS} as well).
     */
    private void selectDistance(int which) {
        // "which" indexes remote_race_distance_entries, so that array has to stay aligned with
        // PREDEFINED_DISTANCES and PREDEFINED_UNITS.
        distance = DistancePreference.PREDEFINED_DISTANCES[which];
        distanceUnits = DistancePreference.PREDEFINED_UNITS[which];
        updateDistanceButton();
    }

    /**
     * Submit data entered for the remote race.
     *
     * @param view
     *     Ignored.
     */
    private void submitRace(View view) {
        PaceControlService service = host.getService();

        if (service == null)
            return;

        // Joining is only allowed in race state 0 and while no workout is running. Any other click
        // is ignored without feedback.
        if (service.isRunning() || service.getRaceState() != 0)
            return;

        View dialogView = getView();
        EditText raceNameInput = (EditText)dialogView.findViewById(R.id.raceNameEditText);
        EditText nameInput = (EditText)dialogView.findViewById(R.id.contestantNameEditText);
        String raceName = raceNameInput.getText().toString();

        // Race name is checked before contestant name. The first empty field shows its toast and
        // stops the submission.
        if (raceName.isEmpty()) {
            resources.showToast(R.string.race_name_empty, Toast.LENGTH_LONG);
            return;
        }

        String name = nameInput.getText().toString();

        if (name.isEmpty()) {
            resources.showToast(R.string.contestant_name_empty, Toast.LENGTH_LONG);
            return;
        }

        // Remember settings for the moment when dialog is shown next time.
        Activity activity = getActivity();

        // Settings are stored before joining, so they are kept even if the join itself does not
        // succeed.
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // apply() writes asynchronously; the in-memory preferences see the new values at once.
            preferences.edit()
                       .putString("pref_remote_race_name", raceName)
                       .putFloat("pref_remote_race_distance", distance)
                       .putInt("pref_remote_race_distance_units", distanceUnits)
                       .putString("pref_remote_race_contestant_name", name)
                       .apply();
        }

        // Join the race.
        service.joinRemoteRace(raceName, distance, distanceUnits, name);
    }

    /**
     * Leave the remote race.
     *
     * @param view
     *     Ignored.
     */
    private void leaveRace(View view) {
        PaceControlService service = host.getService();

        if (service == null)
            return;

        // Leaving and marking ready share the same guard: no running workout and race state 2 or
        // 3.
        if (service.isRunning())
            return;

        if (service.getRaceState() != 2 &&
            service.getRaceState() != 3)
            return;

        service.leaveRemoteRace();
    }

    /**
     * Show a dialog for selecting the race distance.
     *
     * @param view
     *     Ignored.
     */
    private void showDistanceDialog(View view) {
        Activity activity = getActivity();

        if (activity == null)
            return;

        // -1 when the current distance is not predefined, which leaves no item checked in the
        // list.
        final int index = indexOfDistance(distance, distanceUnits);

        new AlertDialog.Builder(activity)
            .setTitle(resources.getString(R.string.remote_race_distance_title))
            .setSingleChoiceItems(R.array.remote_race_distance_entries, index,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // A choice takes effect immediately and closes the
                                          // picker. There is no separate confirm step.
                                          selectDistance(which);
                                          dialog.dismiss();
                                      }
                                  })
            .setNegativeButton(resources.getString(R.string.dialog_cancel_button),
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // Cancelling leaves distance and distanceUnits unchanged.
                                       dialog.cancel();
                                   }
                               }).show();
    }

    /**
     * Mark the contestant as ready for race start.
     *
     * @param view
     *     Ignored.
     */
    private void markReady(View view) {
        PaceControlService service = host.getService();

        if (service == null)
            return;

        if (service.isRunning())
            return;

        if (service.getRaceState() != 2 &&
            service.getRaceState() != 3)
            return;

        service.setReady();
    }

    /**
     * Update distance button after the distance or units change.
     */
    private void updateDistanceButton() {
        // distanceLabel returns null for a distance that is not predefined, and TextView shows
        // null as empty text.
        distanceButton.setText(distanceLabel(distance, distanceUnits));
    }

    /**
     * Update dialog view for the race step.
     *
     * @param view
     *     Dialog view to be updated.
     */
    private void refreshStep(final View view) {
        PaceControlService service = host.getService();

        // Hidden rather than dismissed, so a later refresh after the service binds can show it
        // again.
        if (service == null) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        if (service.getWorkout().getMode() != 3) {
            dismiss();
            return;
        }

        ViewFlipper flipper = (ViewFlipper)view.findViewById(R.id.remoteRaceViewFlipper);
        TextView stepTextView = (TextView)view.findViewById(R.id.stepTextView);
        TextView stepDescriptionTextView = (TextView)view.findViewById(R.id.stepDescriptionTextView);
        ProgressBar bar = (ProgressBar)view.findViewById(R.id.remoteRaceProgressBar);
        // Read once so every branch below works from the same state value.
        int raceState = service.getRaceState();

        // The dialog can be dismissed only before joining a race.
        boolean cancelable = raceState == 0;

        // setCancelable covers the back key and setCanceledOnTouchOutside covers outside touches,
        // so both are needed to lock the dialog after joining.
        setCancelable(cancelable);
        getDialog().setCanceledOnTouchOutside(cancelable);

        switch (raceState) {
            case 0:
            case 1:
                flipper.setDisplayedChild(0);
                stepTextView.setText(resources.getString(R.string.remote_race_step_1));
                stepDescriptionTextView.setText(resources.getString(R.string.remote_race_step_1_description));
                bar.setProgress(10);

                ViewFlipper setupFlipper = (ViewFlipper)view.findViewById(R.id.enterViewFlipper);

                // State 1 shows the second child of the entry flipper; state 0 shows the input
                // form.
                setupFlipper.setDisplayedChild(raceState == 1 ? 1 : 0);
                updateDistanceButton();
                break;

            case 2:
            case 3:
                flipper.setDisplayedChild(1);

                TextView raceLabel = (TextView)view.findViewById(R.id.raceLabelTextView);
                // Uses the service's race distance and units, not the fields, because the race is
                // already set once the state reaches 2.
                raceLabel.setText(resources.getFormattedString(R.string.remote_race_name_and_distance, service.getRaceId(),
                                                   distanceLabel(service.getRaceDistance(), service.getRaceUnits())));

                // Only the first opponent is shown; the layout has a single opponent row.
                List<Opponent> opponents = service.getOpponents();
                TextView yourNameText = (TextView)view.findViewById(R.id.yourNameTextView);
                TextView yourStatusText = (TextView)view.findViewById(R.id.yourStatusTextView);
                yourNameText.setText(resources.getFormattedString(R.string.contestant_name_you, service.getRaceNickname()));
                yourStatusText.setText(resources.getString(service.isReady()
                                                               ? R.string.contestant_status_ready
                                                               : R.string.contestant_status_connected));

                TextView opponentNameText = (TextView)view.findViewById(R.id.opponentNameTextView);
                TextView opponentStatusText = (TextView)view.findViewById(R.id.opponentStatusTextView);
                Button readyButton = (Button)view.findViewById(R.id.readyButton);

                // The ready button is hidden until an opponent has joined, so no start request can
                // be sent without one.
                if (opponents.size() == 0) {
                    opponentNameText.setText("");
                    opponentStatusText.setText("");
                    stepTextView.setText(resources.getString(R.string.remote_race_step_2));
                    stepDescriptionTextView.setText(resources.getString(R.string.remote_race_step_2_description));
                    bar.setProgress(30);
                    readyButton.setVisibility(View.GONE);
                } else {
                    opponentNameText.setText(opponents.get(0).getName());
                    opponentStatusText.setText(resources.getString(opponents.get(0).isReady()
                                                                       ? R.string.contestant_status_ready
                                                                       : R.string.contestant_status_connected));
                    stepTextView.setText(resources.getString(R.string.remote_race_step_3));
                    stepDescriptionTextView.setText(resources.getString(R.string.remote_race_step_3_description));
                    bar.setProgress(50);
                    readyButton.setVisibility(View.VISIBLE);
                }

                break;

            case 4:
                flipper.setDisplayedChild(2);
                stepTextView.setText(resources.getString(R.string.remote_race_step_4));
                stepDescriptionTextView.setText(resources.getString(R.string.remote_race_step_4_description));

                // Converted to milliseconds on the elapsedRealtime clock; getCountdownEndMs() has
                // to use the same clock for the difference to hold.
                long now = SystemClock.elapsedRealtimeNanos() / 1000000;
                // Rounded to the nearest second. For example, 2600 ms left gives (2600 + 500) /
                // 1000 = 3, and 2400 ms gives 2.
                int countdownRemaining = (int)(service.getCountdownEndMs() - now + 500) / 1000;

                // With 5 seconds remaining the bar shows 95.
                bar.setProgress(100 - countdownRemaining);

                TextView countdownText = (TextView)view.findViewById(R.id.countdownTextView);
                countdownText.setText(String.valueOf(countdownRemaining));
                break;

            default:
                // If the race is not finished.
                if (!service.getWorkout().isFinished()) {
                    dismiss();
                    return;
                }

                flipper.setDisplayedChild(3);
                stepTextView.setText(resources.getString(R.string.remote_race_finish));
                stepDescriptionTextView.setText("");
                bar.setProgress(100);

                // Dismissed when there are no opponent results to compare.
                if (!RemoteRaceDialog.bindFinishResults(resources, service.getWorkout(),
                                                        (TextView)view.findViewById(R.id.raceLabelAtFinishTextView),
                                                        (TextView)view.findViewById(R.id.pos1PositionTextView),
                                                        (TextView)view.findViewById(R.id.pos2PositionTextView),
                                                        (TextView)view.findViewById(R.id.pos1NameTextView),
                                                        (TextView)view.findViewById(R.id.pos2NameTextView),
                                                        (TextView)view.findViewById(R.id.pos1TimeTextView),
                                                        (TextView)view.findViewById(R.id.pos2TimeTextView))) {
                    dismiss();
                    return;
                }

                break;
        }

        // Only reached by paths that did not dismiss the dialog.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the view does not exist yet or anymore.
     */
    public void refresh() {
        View v = getView();

        if (v != null)
            refreshStep(v);
    }

    /**
     * Dereferences host directly, so it may only be called while the dialog is attached. It
     * updates the view only after the tracker reports the race finished.
     */
    public void refreshIfFinished() {
        PaceControlService service = host.getService();

        if (service == null)
            return;

        if (service.getWorkout().isFinished()) {
            View v = getView();

            if (v != null)
                refreshStep(v);
        }
    }

    /**
     * Refresh the dialog view.
     */
    public void refreshNow() {
        // Same as refresh().
        refresh();
    }

    /**
     * Update given text views with results from the remote race with two participants.
     *
     * @param resources
     *     The object used to load resource strings.
     * @param workout
     *     Workout object which contains description of the remote race finish.
     * @param raceLabel
     *     The text view where contains label of the race.
     * @param position1
     *     For the race position of the first participant.
     * @param position2
     *     For the race position of the second participant.
     * @param name1
     *     The text view where full name of the first participant should be set.
     * @param name2
     *     The text view where full name of the second participant should be set.
     * @param time1
     *     The text view where time of the first participant should be set.
     * @param time2
     *     The text view where time of the second participant should be set.
     * @return {@code true} if the views were successfully filled with data, {@code false} if the workout object has no opponents.
     */
    public static boolean bindFinishResults(WorkoutFormatter resources, Workout workout, TextView raceLabel, TextView position1,
                                             TextView position2, TextView name1, TextView name2, TextView time1,
                                             TextView time2) {
        // The race label is set even when the method then returns false.
        raceLabel.setText(resources.getFormattedString(R.string.remote_race_name_and_distance, workout.getRaceName(),
                                           distanceButtonLabel(resources, workout.getRaceDistance(), workout.getDistanceUnits())));

        List<Opponent> opponents = workout.getOpponents();

        // If results are not found.
        if (opponents.size() < 1)
            return false;

        // Finish time rounded to whole seconds.
        long yourFinishTime;

        // Rounded to whole seconds: 61499 ms becomes 61000 and 61500 becomes 62000. An unfinished
        // run gets Long.MAX_VALUE, so any finished time compares lower.
        if (workout.isFinished())
            yourFinishTime = (workout.getFinishTime() + 500) / 1000 * 1000;
        else
            yourFinishTime = Long.MAX_VALUE;

        // An opponent still running and connected has no finish time, so the opponent row shows
        // distance covered instead of a time.
        if (!opponents.get(0).isFinished() && !opponents.get(0).hasLeft()) {
            List<Opponent.Progress> progress = opponents.get(0).getProgress();
            long opponentLastTime =
                progress.size() < 1 ? -1 : (progress.get(progress.size() - 1).getTime() + 500) / 1000 * 1000;
            float opponentDistance = progress.size() < 1 ? 0 : progress.get(progress.size() - 1).getDistance();

            // Places are shown only when your finish came before the opponent's last reported
            // time. An unfinished run never qualifies.
            if (yourFinishTime < opponentLastTime) {
                position1.setText(resources.getFormattedString(R.string.remote_race_place, 1));
                position2.setText(resources.getFormattedString(R.string.remote_race_place, 2));
            } else {
                position1.setText("");
                position2.setText("");
            }

            name1.setText(resources.getFormattedString(R.string.contestant_name_you, workout.getContestantName()));

            if (workout.isFinished())
                time1.setText(resources.formatTime(yourFinishTime));
            else
                time1.setText(resources.getText(R.string.remote_race_did_not_finish));

            name2.setText(opponents.get(0).getName());
            // Units 1 are labelled in miles; any other value is labelled in kilometres.
            time2.setText(resources.getFormattedString(workout.getDistanceUnits() == 1
                                               ? R.string.distance_mi
                                               : R.string.distance_km, resources.formatDistance(workout.getDistanceUnits() == 1
                                               ? opponentDistance / 1.609344f : opponentDistance)));
        } else {
            long opponentFinishTime;

            // Reached when the opponent finished or disconnected; a disconnected opponent without
            // a finish counts as Long.MAX_VALUE.
            if (opponents.get(0).isFinished())
                opponentFinishTime = (opponents.get(0).getFinishTime() + 500) / 1000 * 1000;
            else
                opponentFinishTime = Long.MAX_VALUE;

            position1.setText(resources.getFormattedString(R.string.remote_race_place, 1));
            // Equal rounded times show place 1 twice, including when neither contestant finished.
            position2.setText(resources.getFormattedString(R.string.remote_race_place,
                                               yourFinishTime == opponentFinishTime ? 1 : 2));

            // The lower time fills row 1 (name1/time1), and a tie keeps you in row 1.
            TextView yourTime = yourFinishTime <= opponentFinishTime ? time1 : time2;
            TextView opponentName = yourFinishTime <= opponentFinishTime ? name2 : name1;
            TextView opponentTime = yourFinishTime > opponentFinishTime ? time1 : time2;
            TextView yourName = yourFinishTime <= opponentFinishTime ? name1 : name2;

            yourName.setText(resources.getFormattedString(R.string.contestant_name_you, workout.getContestantName()));

            if (workout.isFinished())
                yourTime.setText(resources.formatTime(yourFinishTime));
            else
                yourTime.setText(resources.getText(R.string.remote_race_did_not_finish));

            opponentName.setText(opponents.get(0).getName());
            opponentTime.setText(opponents.get(0).isFinished()
                                   ? resources.formatTime(opponentFinishTime)
                                   : resources.getString(R.string.remote_race_did_not_finish));
        }

        return true;
    }
}
