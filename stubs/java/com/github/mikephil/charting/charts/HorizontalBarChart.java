// Stand-in for MPAndroidChart's HorizontalBarChart: bars lying across, one per x value up the left side.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;

public class HorizontalBarChart extends BarLineChartBase<BarData> {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }

    /** Whether a single bar's value label goes beyond its end (true) or just inside it. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    @Override
    BarData getBarData() {
        return data;
    }

    @Override
    LineData getLineData() {
        return null;
    }
}
