// Stand-in for MPAndroidChart's ValueFormatter: turns axis values and bar values into label text. The
// stand-in charts ask it for every label they draw.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.BarEntry;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    /** Asked once for each part of a stacked bar, with that part's value. */
    public String getBarStackedLabel(float value, BarEntry stackedEntry) {
        return getFormattedValue(value);
    }
}
