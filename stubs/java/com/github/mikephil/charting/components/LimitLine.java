// Stand-in for MPAndroidChart's LimitLine: a line across the chart at one value of an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {
    private final float limit;
    /**
     * This stub defaults to pure red, while the library's LimitLine defaults to rgb(237, 91, 91).
     */
    private int lineColor = Color.RED;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }
}
