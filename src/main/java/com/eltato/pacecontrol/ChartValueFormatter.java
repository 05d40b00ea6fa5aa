/*
 * Labels chart values by passing each float to WorkoutFormatter.formatKilometersRounded; the lap
 * chart uses it for its distance axis.
 */
package com.eltato.pacecontrol;

import com.github.mikephil.charting.formatter.ValueFormatter;

class ChartValueFormatter extends ValueFormatter {
    private final WorkoutFormatter formatter;

    ChartValueFormatter(WorkoutFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public String getFormattedValue(float distance) {
        return formatter.formatKilometersRounded(distance);
    }
}
