// Stand-in for MPAndroidChart's AxisBase: an axis's range, label spacing, label formatter, grid lines
// and limit lines, as the stand-in charts draw them.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    private Float axisMinimum;
    private Float axisMaximum;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private boolean forceLabels;
    private ValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean drawLimitLinesBehindData;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** The set minimum, or the given one worked out from the data. */
    public float getAxisMinimum(float fromData) {
        return axisMinimum != null ? axisMinimum : fromData;
    }

    public float getAxisMaximum(float fromData) {
        return axisMaximum != null ? axisMaximum : fromData;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        // The default here prints String.valueOf, so 10 shows as 10.0; the library's default axis
        // formatter rounds to the step's decimals and shows 10.
        return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return drawLimitLinesBehindData;
    }

    /**
     * The values that get a label between min and max: labelCount evenly spread when forced, else
     * multiples of a round step (1, 2 or 5 times a power of ten, at least the granularity if enabled).
     */
    public List<Float> labelValues(float min, float max) {
        List<Float> values = new ArrayList<>();
        double range = max - min;
        if (labelCount < 1 || !(range > 0) || Double.isInfinite(range)) {
            return values;
        }
        if (forceLabels) {
            for (int i = 0; i < labelCount; i++) {
                values.add((float) (min + (labelCount == 1 ? 0 : range * i / (labelCount - 1))));
            }
            return values;
        }
        double raw = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double leading = raw / magnitude;
        // Steps round to 1, 2, 5 or 10 times the magnitude here, but the library's axis renderer
        // keeps the leading digit and goes to 10 only above 5. For example, a range of 18 over 6
        // labels gives a step of 5 here and 3 in the library.
        double step = (leading > 5 ? 10 : leading > 2 ? 5 : leading > 1 ? 2 : 1) * magnitude;
        if (granularityEnabled) {
            step = Math.max(step, granularity);
        }
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-6 && values.size() < 100; v += step) {
            values.add((float) v);
        }
        return values;
    }
}
