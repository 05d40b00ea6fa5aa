/*
 * A dialog preference for choosing a race distance, stored as a float under its key with a unit
 * code under unitKey. The dialog offers a predefined picker whose last entry (distance 0) reveals
 * custom whole and fractional pickers with a km/mi choice. updateViews pushes distance and unit
 * into the controls, and every control change calls updateDistanceFromPickers to read them back;
 * onDialogClosed saves only a positive, non-zero choice. displayedUnit records which unit the
 * labels show, with -1 meaning not yet set for this dialog.
 */
package com.eltato.pacecontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class DistancePreference extends DialogPreference {

	/**
	 * Parallel to PREDEFINED_UNITS by index; the final 0 is the custom entry and has no unit, so
	 * loops over units stop one short.
	 */
	public static final float[] PREDEFINED_DISTANCES = { 3000f, 3000f, 5000f, 5000f, 10000f, 10000f, 21097.5f, 42195f, 0f };
	// Units: 0 = km, 1 = mi, 4 = taken from the default unit preference
	public static final int[] PREDEFINED_UNITS = { 0, 1, 0, 1,
			0, 1, 4, 4 };

	private Button positiveButton = null;
	private WorkoutFormatter helper;

	// Defaults
	private String unitKey;
	private int defaultUnit;
	private String defaultUnitKey;

	// Actual values
	private float distance;
	private int unit;

	// Controls
	private NumberPicker predefinedPicker;
	private NumberPicker majorPicker;
	private TextView majorUnitView;
	private NumberPicker minorPicker;
	private TextView minorUnitView;
	private RadioButton kmRadioButton;
	private RadioButton miRadioButton;
	private LinearLayout customLayout;

	// What is currently displayed
	private int displayedUnit;

	private final PredefinedPickerListener predefinedListener = new PredefinedPickerListener();
	private final CustomPickerListener customListener = new CustomPickerListener();
	private final UnitRadioListener radioListener = new UnitRadioListener();

	/**
	 * defaultUnit is read as a string and parsed, so the attribute must hold an integer such as
	 * "0" or Integer.parseInt throws.
	 */
	private void readAttributes(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DistancePreference, defStyle, 0);
		try {
			unitKey = a.getString(R.styleable.DistancePreference_unitKey);
			defaultUnit = Integer.parseInt(a.getString(R.styleable.DistancePreference_defaultUnit));
			defaultUnitKey = a.getString(R.styleable.DistancePreference_defaultUnitKey);
		} finally {
			a.recycle();
		}

		setDialogLayoutResource(R.layout.pref_distance);
	}

	public DistancePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}

	public DistancePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}

	/**
	 * Relabels the 20 minor picker slots: for miles index i shows i*5 padded to two digits (00,
	 * 05, 10 … 95), otherwise i*50 (0 … 950); the major label becomes km or a separator to match.
	 */
	private void updateUnits(int targetUnit) {
		String[] entries = new String[20];

		if (targetUnit == 1) {
			entries[0] = "00";
			entries[1] = "05";
			for (int i = 2; i < entries.length; i++) {
				entries[i] = String.valueOf(i * 5);
			}
		} else {
			for (int i = 0; i < entries.length; i++) {
				entries[i] = String.valueOf(i * 50);
			}
		}

		minorPicker.setDisplayedValues(entries);

		if (targetUnit == 0) {
			majorUnitView.setText(R.string.pref_distance_km);
			minorUnitView.setText(R.string.pref_distance_m);
		} else {
			majorUnitView.setText(R.string.pref_distance_separator);
			minorUnitView.setText(R.string.pref_distance_mi);
		}

		displayedUnit = targetUnit;
	}

	/**
	 * A predefined index gives its fixed distance and unit; the custom entry gives major*1000 +
	 * minor*50 with the radio unit, e.g. 12 and 7 give 12350. A zero result disables the OK
	 * button.
	 */
	private void updateDistanceFromPickers() {
		int predefinedIndex = predefinedPicker.getValue();
		distance = PREDEFINED_DISTANCES[predefinedIndex];
		if (distance == 0) {
			distance = majorPicker.getValue() * 1000f + minorPicker.getValue() * 50f;
			unit = kmRadioButton.isChecked() ? 0 : 1;
		} else {
			unit = PREDEFINED_UNITS[predefinedIndex];
		}
		if (positiveButton != null) {
			positiveButton.setEnabled(distance != 0);
		}
	}

	private void updateViews() {
		// Units
		if (unit == 4) {
			if (displayedUnit == -1) {
				int defUnit = Integer.parseInt(getSharedPreferences().getString(defaultUnitKey, ""));
				updateUnits(defUnit);
			}
		} else {
			if (unit != displayedUnit) {
				updateUnits(unit);
			}
		}
		kmRadioButton.setChecked(displayedUnit == 0);
		miRadioButton.setChecked(displayedUnit == 1);

		// Distance
		int i = 0;
		// Stops before the custom entry. An entry matches when the distance is equal and its unit
		// is the same or 4, so 21097.5 matches index 6 in either unit.
		for (i = 0; i < PREDEFINED_DISTANCES.length - 1; i++) {
			if (distance == PREDEFINED_DISTANCES[i]
					&& (unit == PREDEFINED_UNITS[i] || PREDEFINED_UNITS[i] == 4)) {
				predefinedPicker.setValue(i);
				customLayout.setVisibility(View.GONE);
				return;
			}
		}

		predefinedPicker.setValue(PREDEFINED_DISTANCES.length - 1);
		customLayout.setVisibility(View.VISIBLE);

		// Splits a custom distance back into the pickers, e.g. 12350 gives major 12 and minor
		// 350/50 = 7.
		int major = (int) distance / 1000;
		int minor = ((int) distance % 1000) / 50;
		majorPicker.setValue(major);
		minorPicker.setValue(minor);
	}

	@Override
	protected void onBindDialogView(View view) {

		// Initialise helper
		helper = new WorkoutFormatter(getContext());

		super.onBindDialogView(view);

		// Forces updateViews to relabel units for this new dialog view.
		displayedUnit = -1;

		predefinedPicker = (NumberPicker) view.findViewById(R.id.predefinedDistancePicker);
		majorPicker = (NumberPicker) view.findViewById(R.id.majorDistancePicker);
		minorPicker = (NumberPicker) view.findViewById(R.id.minorDistancePicker);
		majorUnitView = (TextView) view.findViewById(R.id.majorUnitView);
		minorUnitView = (TextView) view.findViewById(R.id.minorUnitView);
		kmRadioButton = (RadioButton) view.findViewById(R.id.kmRadioButton);
		miRadioButton = (RadioButton) view.findViewById(R.id.miRadioButton);
		customLayout = (LinearLayout) view.findViewById(R.id.customDistanceLayout);

		predefinedPicker.setMinValue(0);
		predefinedPicker.setMaxValue(PREDEFINED_DISTANCES.length - 1);
		predefinedPicker.setDisplayedValues(helper.getStringArray(R.array.pref_entries_distance_predefined));

		majorPicker.setMinValue(0);
		majorPicker.setMaxValue(99);

		minorPicker.setMinValue(0);
		minorPicker.setMaxValue(19);

		updateViews();

		// Listeners are attached after updateViews so its setChecked calls do not run the radio
		// listener.
		predefinedPicker.setOnValueChangedListener(predefinedListener);
		predefinedPicker.setOnScrollListener(predefinedListener);
		majorPicker.setOnValueChangedListener(customListener);
		minorPicker.setOnValueChangedListener(customListener);
		kmRadioButton.setOnCheckedChangeListener(radioListener);
		miRadioButton.setOnCheckedChangeListener(radioListener);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			updateDistanceFromPickers();

			// A zero custom distance is reported and not saved, so the stored preference values
			// stay unchanged.
			if (distance == 0) {
				helper.showToast(R.string.pref_distance_invalid, Toast.LENGTH_SHORT);
			} else {
				SharedPreferences.Editor editor = getEditor();
				editor.putFloat(getKey(), distance);
				editor.putInt(unitKey, unit);
				if (shouldCommit()) {
					editor.commit();
				}
			}
		}

		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default value attribute without a float falls back to 10000.
		return a.getFloat(index, 10000.0f);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state != null && state.getClass().equals(SavedState.class)) {
			SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
			distance = savedState.distance;
			unit = savedState.unit;
			// The views exist only while the dialog is shown.
			if (getDialog() != null) {
				updateViews();
			}
		} else {
			super.onRestoreInstanceState(state);
		}

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// A persistent preference keeps its values in SharedPreferences, so only an unpersisted
		// one carries distance and unit in the saved state.
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.distance = distance;
		myState.unit = unit;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// Missing stored values fall back to 10000 and unit 0.
			distance = getSharedPreferences().getFloat(getKey(), 10000.0f);
			unit = getSharedPreferences().getInt(unitKey, 0);
		} else {
			// Without a stored value, the XML default and defaultUnit are written out at once so
			// later reads find both keys.
			distance = (Float) defaultValue;
			unit = defaultUnit;

			SharedPreferences.Editor editor = getEditor();
			editor.putFloat(getKey(), distance);
			editor.putInt(unitKey, unit);
			if (shouldCommit()) {
				editor.commit();
			}
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		// The button exists only after the dialog is shown; if the cast fails, positiveButton
		// stays null, which updateDistanceFromPickers tolerates.
		super.showDialog(state);
		try {
			positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		} catch (Exception e) {
			positiveButton = null;
		}
	}

	/**
	 * Carries distance and unit across recreation for a non-persistent preference; fields are
	 * written and read in the same order.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		float distance;
		int unit;

		public SavedState(Parcelable source) {
			super(source);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeFloat(distance);
			dest.writeInt(unit);
		}

		public SavedState(Parcel in) {
			super(in);
			distance = in.readFloat();
			unit = in.readInt();
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	private class CustomPickerListener implements NumberPicker.OnValueChangeListener {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			updateDistanceFromPickers();
		}
	}

	private class UnitRadioListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Unchecking fires this too; only the newly checked button is handled.
			if (!isChecked) {
				return;
			}

			updateDistanceFromPickers();
			// The group unchecks the other button only after this listener, so the unit follows this one.
			unit = button == miRadioButton ? 1 : 0;

			if (displayedUnit != unit) {
				// Show the unit that was selected
				updateUnits(unit);
			}
		}
	}

	/**
	 * While the picker is flinging or dragged, value changes update the distance but not the
	 * custom row, which follows the value the picker settles on once idle.
	 */
	private class PredefinedPickerListener implements NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {
		int scrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;

		private void updateCustomVisibility(int value) {
			customLayout.setVisibility(PREDEFINED_DISTANCES[value] == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onScrollStateChange(NumberPicker view, int scrollState) {
			this.scrollState = scrollState;
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				updateCustomVisibility(predefinedPicker.getValue());
			}
		}

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				updateCustomVisibility(newVal);
			}
			updateDistanceFromPickers();
		}
	}
}
