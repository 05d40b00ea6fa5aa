/*
 * Lets the user pick a split fraction on a seek bar inside a dialog and saves it as a persisted
 * float when the dialog is confirmed. Seek bar progress maps to the split as progress / 200, and
 * each change goes through syncFromSeekBar or syncToSeekBar, which both refresh the description
 * text. onBindDialogView must run before either sync method, because they use the seek bar, text
 * view and formatter it sets up. SavedState carries the value across recreation only when the
 * preference is not persistent.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference for setting the negative split fraction with a seek bar.
 */
public class NegativeSplitPreference extends DialogPreference
{
    /**
     * One listener instance is created in the constructor and attached again each time the dialog
     * view is bound.
     */
    private final ProgressListener listener;

    private WorkoutFormatter formatter;

    private SeekBar seekBar;
    private TextView descriptionView;

    /**
     * Working value, one seek bar step per 0.005; it can differ from the persisted value until the
     * dialog is confirmed.
     */
    private float split;

    public NegativeSplitPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        listener = new ProgressListener();
        setDialogLayoutResource(R.layout.pref_negative_split);
    }

    private void syncFromSeekBar()
    {
        // The float cast avoids integer division, which would give 0 for every progress below 200;
        // progress 30 gives 0.15.
        split = (float) seekBar.getProgress() / 200.0f;
        updateDescription();
    }

    private void syncToSeekBar()
    {
        // Rounds to the nearest step, e.g. 0.153 * 200 = 30.6 becomes 31. Because the listener is
        // attached first, setProgress can call back into syncFromSeekBar and snap split to 31 /
        // 200 = 0.155.
        seekBar.setProgress(Math.round(split * 200.0f));
        updateDescription();
    }

    private void updateDescription()
    {
        // Only an exact zero shows the constant pace text; even one step (0.005) shows a
        // percentage.
        if(split == 0.0f)
        {
            descriptionView.setText(formatter.getString(R.string.pref_negative_split_constant_pace));
        }
        else
        {
            descriptionView.setText(formatter
                    .getFormattedString(R.string.pref_negative_split_percent, formatter.formatPercent(split))
            );
        }
    }

    @Override
    protected void onBindDialogView(View view)
    {
        // Created before the sync below because updateDescription formats through it.
        formatter = new WorkoutFormatter(getContext());
        super.onBindDialogView(view);

        seekBar = (SeekBar) view.findViewById(R.id.negativeSplitSeekBar);
        descriptionView = (TextView) view.findViewById(R.id.negativeSplitDescriptionTextView);

        // Attached before syncToSeekBar so the initial setProgress also runs through
        // syncFromSeekBar.
        seekBar.setOnSeekBarChangeListener(listener);

        syncToSeekBar();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // On cancel nothing is persisted, though split keeps the edited value until it is next
        // restored or bound.
        if(positiveResult)
            persistFloat(this.split);

        super.onDialogClosed(positiveResult);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // Default from the XML attribute, 0 when it has no value; onSetInitialValue casts this
        // result to Float.
        return a.getFloat(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // An exact class match is required; any other state object is handed to the superclass
        // unchanged.
        if(state == null || !state.getClass().equals(SavedState.class))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            SavedState s = (SavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            this.split = s.split;

            syncToSeekBar();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its value from storage, so only the superclass state is
        // kept.
        if(isPersistent())
            return superState;

        final SavedState s = new SavedState(superState);
        s.split = this.split;
        return s;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Restoring reads the stored float with 0 as fallback; otherwise the default is adopted
        // and written at once.
        if(restoreValue)
            this.split = getPersistedFloat(0);
        else
            persistFloat(this.split = (Float)defaultValue);
    }

    /**
     * Parcels the split after the superclass data; the Parcel constructor reads it back in that
     * same order.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        float split;

        public SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(this.split);
        }

        public SavedState(Parcel in) {
            super(in);
            split = in.readFloat();
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private class ProgressListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // fromUser is ignored, so progress set from code also updates split and the text.
            syncFromSeekBar();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }
}
