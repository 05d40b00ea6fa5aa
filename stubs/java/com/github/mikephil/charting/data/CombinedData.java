// Stand-in for MPAndroidChart's CombinedData: bar data and line data shown in one chart.
package com.github.mikephil.charting.data;

public class CombinedData extends ChartData<DataSet<?>> {
    private BarData barData;
    private LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }

    /** Applies to the bar and line data already set. */
    @Override
    public void setDrawValues(boolean enabled) {
        super.setDrawValues(enabled);
        if (barData != null) {
            barData.setDrawValues(enabled);
        }
        if (lineData != null) {
            lineData.setDrawValues(enabled);
        }
    }
}
