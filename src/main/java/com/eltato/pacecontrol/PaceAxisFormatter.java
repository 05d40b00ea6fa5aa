package com.eltato.pacecontrol;

import com.github.mikephil.charting.formatter.ValueFormatter;

class PaceAxisFormatter extends ValueFormatter {

    private final WorkoutFormatter formatter;

    /**
     * Formats axis values given as the inverse of a pace as a pace.
     * @param formatter WorkoutFormatter
     */
    PaceAxisFormatter(WorkoutFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public String getFormattedValue(float value) {
        // Axis values are one over the pace, so 1/300,000 becomes 300,000 ms, a 5:00 pace; zero
        // shows as missing.
        return formatter.formatPace((long)(1.0 / value));
    }
}
