// Stand-in for MPAndroidChart's LineDataSet: a line through its entries, with or without a dot on each.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private boolean drawCircles = true;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        // This stub stores the width unclamped, with a default of 1. The library's LineDataSet
        // defaults to 2.5 and caps the width at 10.
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
