/*
 * Text preference for a duration. Colon-separated input is parsed into seconds, shown as h:mm:ss
 * and persisted as a long of milliseconds. Reading back yields the stored value as a plain seconds
 * string, which setText then reformats.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * The planned time of the race plan. It is edited as text such as 1:05:30 (h:mm:ss, or mm:ss) and
 * stored as a long in milliseconds, the form PaceControlService reads.
 */
public class PlannedTimePreference extends EditTextPreference {

	public PlannedTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Returns the time in seconds, or 0 for text that is no time. */
	private static long parseSeconds(String text) {
		long seconds = 0;
		try {
			for (String part : text.split(":")) {
				// Each part shifts the total one base-60 place, so 1:05:30 gives (1*60+5)*60+30 =
				// 3930 seconds and a lone 90 gives 90. Parts are not range-checked, so 1:75 gives
				// 135.
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return seconds;
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		// Zero or unparseable input is refused before any listener runs, so nothing is stored.
		return parseSeconds((String) newValue) > 0 && super.callChangeListener(newValue);
	}

	/** Shows the time as h:mm:ss, so that 65:00 reads 1:05:00. */
	@Override
	public void setText(String text) {
		long seconds = parseSeconds(text);
		super.setText(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
	}

	@Override
	protected boolean persistString(String value) {
		return persistLong(parseSeconds(value) * 1000L);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// With nothing stored, the default of 3600000 ms becomes the string 3600, which
		// parseSeconds reads as one part and setText shows as 1:00:00.
		return String.valueOf(getPersistedLong(3600000L) / 1000L);
	}

	@Override
	public CharSequence getSummary() {
		return getText();
	}
}
