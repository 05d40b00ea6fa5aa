/*
 * Shows a lap-split table for a remote race, comparing the user with the first opponent. bindView
 * reads the unit preference, sets the distance label, binds the finish results and starts
 * LapTimesTask. The task interpolates the time at each split for both runners in the background,
 * and onPostExecute adds one row per split through addLapRow. The units field is shared by all
 * three: bindView sets it to 0 for km or 1 for miles, the task uses it to choose the split length,
 * and addLapRow uses it to rescale distances.
 */
package com.eltato.pacecontrol;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class RemoteRaceFragment extends BaseLayoutFragment
{
	private WorkoutFormatter formatter;
	/**
	 * 0 means kilometres and 1 means miles once bindView has run.
	 */
	private int units;

	private ViewGroup lapListView;

	public RemoteRaceFragment()
	{
		super(R.layout.fragment_workout_remote_race);
	}

	/**
	 * A time of 0 means that split was not reached; that cell stays unset and no gap is shown.
	 */
	private void addLapRow(float distance, long yourTime, long opponentTime)
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		if (units == 1)
		{
			// Split distances count 1609.344 per mile, so this rescales them to 1000 per unit; a
			// one-mile split of 1609.344 becomes 1000, the same scale used for a kilometre.
			distance = (float)(distance / 1.609344);
		}

		View view = activity.getLayoutInflater().inflate(R.layout.ui_workout_remote_race_item,
				lapListView, false);

		TextView distanceView = (TextView)view.findViewById(R.id.lapEndDistanceView);
		distanceView.setText(formatter.formatDistance(distance));

		if (yourTime != 0)
		{
			TextView yourTimeView = (TextView)view.findViewById(R.id.lapYourTimeView);
			yourTimeView.setText(formatter.formatTime(yourTime));
		}
		if (opponentTime != 0)
		{
			TextView opponentTimeView = (TextView)view.findViewById(R.id.lapOpponentTimeView);
			opponentTimeView.setText(formatter.formatTime(opponentTime));
		}
		if (yourTime != 0 && opponentTime != 0)
		{
			// A positive gap means the user's time was larger. With gap 1200 the positive string
			// shows 1200, with -800 the negative string shows 800, and any gap strictly between
			// -500 and 500, such as 300, shows as a zero time.
			long gap = yourTime - opponentTime;
			String timeString;
			if (gap >= 500)
			{
				timeString = formatter.getFormattedString(
						R.string.workout_remote_race_gap_positive, formatter.formatTime(gap));
			}
			else if (gap <= -500)
			{
				timeString = formatter.getFormattedString(
						R.string.workout_remote_race_gap_negative, formatter.formatTime(-gap));
			}
			else
			{
				timeString = formatter.formatTime(0);
			}

			TextView gapTimeView = (TextView)view.findViewById(R.id.lapGapTimeView);
			gapTimeView.setText(timeString);
		}

		lapListView.addView(view);
	}

	public static RemoteRaceFragment newInstance() {
		return new RemoteRaceFragment();
	}

	@Override
	protected void bindView(View contentView, Workout workout)
	{
		SharedPreferences preferences = PreferenceManager.
				getDefaultSharedPreferences(getActivity());
		// The preference is stored as a string and parsed here.
		units = Integer.parseInt(preferences.getString("pref_key_units",
				String.valueOf(0)));

		lapListView = (ViewGroup)contentView.findViewById(R.id.lapListView);

		int distanceUnitStringId;
		// The values 0 and 2 both map to kilometres; any other value maps to miles.
		if (units == 0 || units == 2)
		{
			distanceUnitStringId = R.string.unit_km;
			units = 0;
		}
		else
		{
			distanceUnitStringId = R.string.unit_mi;
			units = 1;
		}

		TextView distanceView = (TextView)contentView.findViewById(R.id.distanceView);
		distanceView.setText(formatter.getFormattedString(R.string.workout_laps_distance_label,
				formatter.getString(distanceUnitStringId)));

		RemoteRaceDialog.bindFinishResults(formatter, workout,
				(TextView)contentView.findViewById(R.id.raceLabelTextView),
				(TextView)contentView.findViewById(R.id.pos1PositionTextView),
				(TextView)contentView.findViewById(R.id.pos2PositionTextView),
				(TextView)contentView.findViewById(R.id.pos1NameTextView),
				(TextView)contentView.findViewById(R.id.pos2NameTextView),
				(TextView)contentView.findViewById(R.id.pos1TimeTextView),
				(TextView)contentView.findViewById(R.id.pos2TimeTextView));

		// The task runs after the views are bound because onPostExecute adds rows to lapListView.
		new LapTimesTask(this, workout).execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		// bindView and addLapRow use this formatter, so the view must be bound after onCreate.
		formatter = new WorkoutFormatter(activity);
	}

	private static class LapTimesTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Held weakly so the task does not keep the fragment alive; both phases check it for null.
		 */
		private WeakReference<RemoteRaceFragment> fragmentRef;
		private Workout workout;
		private float[] splitDistances;
		private long[] yourTimes;
		private long[] opponentTimes;

		LapTimesTask(RemoteRaceFragment fragment, Workout workout)
		{
			fragmentRef = new WeakReference<>(fragment);
			this.workout = workout;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			RemoteRaceFragment fragment = fragmentRef.get();
			if (fragment == null)
			{
				return null;
			}

			final float unitSize = fragment.units == 0 ? 1000.0f : 1609.344f;
			final float workoutDistance = workout.getRaceMetres();
			// The 10-unit margin folds a short tail into the final row. For 5000 m in km,
			// floor(4990/1000) = 4 gives splits 1000 to 4000 plus 5000. For 5005 the result is
			// also 4, so the last row is 5005 rather than a 5 m lap after 5000.
			final int splitCount = (int)Math.floor((workoutDistance - 10.0f) / unitSize);
			splitDistances = new float[splitCount + 1];
			yourTimes = new long[splitCount + 1];
			opponentTimes = new long[splitCount + 1];
			for (int i = 0; i < splitCount; i++)
			{
				splitDistances[i] = (i + 1) * unitSize;
			}
			// The last entry is always the full race distance.
			splitDistances[splitCount] = workoutDistance;

			float lastDistance = 0.0f;
			long lastTime = 0;
			int splitIndex = 0;
			for (TimedDistance point : workout)
			{
				long time = point.getTime();
				float distance = point.getDistance();
				// The strict comparison means a point exactly on a split does not fill it; that
				// split is interpolated when the next point passes it. One pair of points can fill
				// several splits when a single step crosses them.
				while (splitDistances[splitIndex] < distance)
				{
					float deltaDistance = distance - lastDistance;
					// Linear interpolation between the previous and current point. From (290000,
					// 950) to (310000, 1050), split 1000 gives 20000 × 0.5 + 290000 = 300000; the
					// cast truncates any fraction.
					yourTimes[splitIndex] = (long)((double)(time - lastTime)
							* ((splitDistances[splitIndex] - lastDistance) / deltaDistance)) + lastTime;
					splitIndex ++;
					if (splitIndex > splitCount)
					{
						break;
					}
				}
				if (splitIndex > splitCount)
				{
					break;
				}
				lastTime = time;
				lastDistance = distance;
			}
			// Splits the user never passed stay 0, which addLapRow shows as blank.
			while (splitIndex <= splitCount)
			{
				yourTimes[splitIndex] = 0;
				splitIndex++;
			}

			splitIndex = 0;
			// Only the first opponent is compared. With no opponents, every opponent time stays 0.
			if (workout.getOpponents().size() > 0)
			{
				lastDistance = 0.0f;
				lastTime = 0;
				for (TimedDistance point : workout.getOpponents().get(0).getProgress())
				{
					long time = point.getTime();
					float distance = point.getDistance();
					while (splitDistances[splitIndex] < distance)
					{
						float deltaDistance = distance - lastDistance;
						opponentTimes[splitIndex] = (long) ((double)(time - lastTime)
								* ((splitDistances[splitIndex] - lastDistance) / deltaDistance)) + lastTime;
						splitIndex++;
						if (splitIndex > splitCount)
						{
							break;
						}
					}
					if (splitIndex > splitCount)
					{
						break;
					}
					lastTime = time;
					lastDistance = distance;
				}
			}
			while (splitIndex <= splitCount)
			{
				opponentTimes[splitIndex] = 0;
				splitIndex++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			RemoteRaceFragment fragment = fragmentRef.get();
			if (fragment == null)
			{
				return;
			}

			Activity activity = fragment.getActivity();
			// The fragment can outlive its activity, for example once it is detached, and
			// addLapRow needs the activity's layout inflater.
			if (activity == null)
			{
				return;
			}

			final int count = splitDistances.length;
			// Adds one row per split, in order, including the final row at the full race distance.
			for (int i = 0; i < count; i++)
			{
				fragment.addLapRow(splitDistances[i], yourTimes[i], opponentTimes[i]);
			}
		}
	}
}
