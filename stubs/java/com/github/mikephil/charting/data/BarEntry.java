// Stand-in for MPAndroidChart's BarEntry: one bar, either a single value or a stack of values drawn
// end to end (its y is then their sum).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
    }

    public BarEntry(float x, float[] yVals) {
        // A null array throws here, while the library's BarEntry sums it to 0.
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    /** The stack's values, or null for a single-value bar. */
    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        return sum;
    }
}
