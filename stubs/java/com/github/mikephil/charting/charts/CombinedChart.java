// Stand-in for MPAndroidChart's CombinedChart: a vertical chart of bars with lines drawn over them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;

public class CombinedChart extends BarLineChartBase<CombinedData> {
    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }

    @Override
    BarData getBarData() {
        return data.getBarData();
    }

    @Override
    LineData getLineData() {
        return data.getLineData();
    }
}
