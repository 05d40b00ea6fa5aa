// Stand-in for MPAndroidChart's BarLineChartBase: a chart view (usable from XML layouts) that keeps its
// data and axes and draws them plainly: grid and limit lines, bars (stacked parts end to end), lines,
// bar value labels, and axis labels, all label text coming from the ValueFormatters the app sets. A
// vertical chart has x along the bottom; a horizontal one has x up the left side (growing upwards) and
// the values across, the left axis labelled on top and the right one below. No touch, zoom or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    private final boolean horizontal;
    /**
     * Legend and description are only held for the app to configure; nothing here draws them,
     * while MPAndroidChart draws both when they are enabled.
     */
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean scaleYEnabled = true;
    boolean drawValueAboveBar = true;
    T data;

    // Ranges worked out on each draw: x, then the left and right value axes.
    private final float[] xRange = new float[2];
    private final float[] leftRange = new float[2];
    private final float[] rightRange = new float[2];

    BarLineChartBase(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs);
        this.horizontal = horizontal;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The bars to draw, or null. */
    abstract BarData getBarData();

    /** The lines to draw, or null. */
    abstract LineData getLineData();

    public void setData(T data) {
        this.data = data;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /** Kept only: the stand-in does not zoom. */
    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing is drawn, whereas MPAndroidChart writes its no-data text in the
        // middle of the view.
        if (data == null) {
            return;
        }
        BarData bars = getBarData();
        LineData lines = getLineData();
        computeRanges(bars, lines);

        paint.setTextSize(10 * density);
        float gap = 4 * density;
        float textHeight = paint.getFontSpacing();
        float left = getPaddingLeft() + gap;
        float top = getPaddingTop() + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float bottom = getHeight() - getPaddingBottom() - gap;
        if (horizontal) {
            left += labelWidth(xAxis, xRange);
            top += shows(axisLeft) ? textHeight : 0;
            bottom -= shows(axisRight) ? textHeight : 0;
        } else {
            left += labelWidth(axisLeft, leftRange);
            right -= labelWidth(axisRight, rightRange);
            bottom -= shows(xAxis) ? textHeight : 0;
        }
        viewPortHandler.setContentRect(left, top, right, bottom);

        drawGridAndLimitLines(canvas, true);
        canvas.save();
        canvas.clipRect(viewPortHandler.getContentRect());
        if (bars != null) {
            for (BarDataSet set : bars.getDataSets()) {
                drawBars(canvas, set, bars.getBarWidth());
            }
        }
        if (lines != null) {
            for (LineDataSet set : lines.getDataSets()) {
                drawLine(canvas, set);
            }
        }
        canvas.restore();
        drawGridAndLimitLines(canvas, false);
        if (bars != null && bars.isDrawValuesEnabled()) {
            for (BarDataSet set : bars.getDataSets()) {
                drawBarValues(canvas, set, bars);
            }
        }
        drawAxisLabels(canvas, xAxis, xRange);
        drawAxisLabels(canvas, axisLeft, leftRange);
        drawAxisLabels(canvas, axisRight, rightRange);
    }

    private void computeRanges(BarData bars, LineData lines) {
        float[] x = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] yLeft = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] yRight = {Float.MAX_VALUE, -Float.MAX_VALUE};
        if (bars != null) {
            float half = bars.getBarWidth() / 2;
            for (BarDataSet set : bars.getDataSets()) {
                float[] y = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? yLeft : yRight;
                for (BarEntry e : set.getValues()) {
                    include(x, e.getX() - half);
                    include(x, e.getX() + half);
                    float[] stack = e.getYVals();
                    if (stack == null) {
                        include(y, e.getY());
                    } else {
                        float negative = 0;
                        float positive = 0;
                        for (float v : stack) {
                            if (v < 0) negative += v; else positive += v;
                        }
                        include(y, negative);
                        include(y, positive);
                    }
                }
            }
        }
        if (lines != null) {
            for (LineDataSet set : lines.getDataSets()) {
                float[] y = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? yLeft : yRight;
                for (Entry e : set.getValues()) {
                    include(x, e.getX());
                    include(y, e.getY());
                }
            }
        }
        setRange(xRange, xAxis, x, 0, 0);
        setRange(leftRange, axisLeft, yLeft, axisLeft.getSpaceBottom(), axisLeft.getSpaceTop());
        setRange(rightRange, axisRight, yRight, axisRight.getSpaceBottom(), axisRight.getSpaceTop());
    }

    private static void include(float[] minMax, float value) {
        if (!Float.isNaN(value) && !Float.isInfinite(value)) {
            minMax[0] = Math.min(minMax[0], value);
            minMax[1] = Math.max(minMax[1], value);
        }
    }

    /** The axis's own minimum/maximum where set, else the data's widened by the space percentages. */
    private static void setRange(float[] range, AxisBase axis, float[] minMax, float spaceBottom, float spaceTop) {
        float min = minMax[0] > minMax[1] ? 0 : minMax[0];
        float max = minMax[0] > minMax[1] ? 1 : minMax[1];
        if (max - min == 0) {
            min -= 1;
            max += 1;
        }
        float span = max - min;
        range[0] = axis.getAxisMinimum(min - span * spaceBottom / 100);
        range[1] = axis.getAxisMaximum(max + span * spaceTop / 100);
    }

    private boolean shows(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float labelWidth(AxisBase axis, float[] range) {
        float width = 0;
        if (shows(axis)) {
            for (float v : axis.labelValues(range[0], range[1])) {
                width = Math.max(width, paint.measureText(axis.getValueFormatter().getFormattedValue(v)));
            }
        }
        return width > 0 ? width + 4 * density : 0;
    }

    /** Screen position of an x value: across in a vertical chart, upwards in a horizontal one. */
    private float xPos(float x) {
        RectF c = viewPortHandler.getContentRect();
        float f = (x - xRange[0]) / (xRange[1] - xRange[0]);
        return horizontal ? c.bottom - f * c.height() : c.left + f * c.width();
    }

    /** Screen position of a value measured on the given axis: upwards, or across when horizontal. */
    private float yPos(float y, YAxis.AxisDependency dependency) {
        RectF c = viewPortHandler.getContentRect();
        float[] range = dependency == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
        float f = (y - range[0]) / (range[1] - range[0]);
        return horizontal ? c.left + f * c.width() : c.bottom - f * c.height();
    }

    /** A line across the content area at the given screen position along the x or the value direction. */
    private void lineAcross(Canvas canvas, boolean alongX, float position) {
        RectF c = viewPortHandler.getContentRect();
        if (alongX != horizontal) {
            canvas.drawLine(position, c.top, position, c.bottom, paint);
        } else {
            canvas.drawLine(c.left, position, c.right, position, paint);
        }
    }

    /**
     * No axis lines are drawn and limit lines get no label text, while MPAndroidChart draws axis
     * lines by default and writes each limit line's label.
     */
    private void drawGridAndLimitLines(Canvas canvas, boolean behindData) {
        paint.setStyle(Paint.Style.STROKE);
        for (AxisBase axis : new AxisBase[]{xAxis, axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean alongX = axis == xAxis;
            if (behindData && axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(density / 2);
                for (float v : axis.labelValues(rangeOf(axis)[0], rangeOf(axis)[1])) {
                    lineAcross(canvas, alongX, alongX ? xPos(v) : yPos(v, ((YAxis) axis).getAxisDependency()));
                }
            }
            if (axis.isDrawLimitLinesBehindDataEnabled() == behindData) {
                paint.setStrokeWidth(2 * density);
                for (LimitLine line : axis.getLimitLines()) {
                    paint.setColor(line.getLineColor());
                    float v = line.getLimit();
                    lineAcross(canvas, alongX, alongX ? xPos(v) : yPos(v, ((YAxis) axis).getAxisDependency()));
                }
            }
        }
    }

    private float[] rangeOf(AxisBase axis) {
        return axis == xAxis ? xRange : axis == axisLeft ? leftRange : rightRange;
    }

    /** The rectangle of a bar part between two values. */
    private RectF barRect(float x, float halfWidth, float from, float to, YAxis.AxisDependency dependency) {
        RectF r = horizontal
                ? new RectF(yPos(from, dependency), xPos(x + halfWidth), yPos(to, dependency), xPos(x - halfWidth))
                : new RectF(xPos(x - halfWidth), yPos(to, dependency), xPos(x + halfWidth), yPos(from, dependency));
        r.sort();
        return r;
    }

    private void drawBars(Canvas canvas, BarDataSet set, float barWidth) {
        for (BarEntry e : set.getValues()) {
            float[] stack = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
            float positive = 0;
            float negative = 0;
            for (int k = 0; k < stack.length; k++) {
                float from = stack[k] < 0 ? negative : positive;
                float to = from + stack[k];
                if (stack[k] < 0) negative = to; else positive = to;
                RectF r = barRect(e.getX(), barWidth / 2, from, to, set.getAxisDependency());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(k));
                canvas.drawRect(r, paint);
                if (set.getBarBorderWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(set.getBarBorderWidth());
                    paint.setColor(set.getBarBorderColor());
                    canvas.drawRect(r, paint);
                }
            }
        }
    }

    /** Stacked parts are labelled in their middle; single bars beyond their end, or just inside it. */
    private void drawBarValues(Canvas canvas, BarDataSet set, BarData bars) {
        ValueFormatter formatter = bars.getValueFormatter();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(bars.getValueTextSize() * density);
        paint.setTextAlign(Paint.Align.CENTER);
        float shift = paint.getTextSize() / 3;
        for (BarEntry e : set.getValues()) {
            float[] stack = e.getYVals();
            if (stack != null) {
                float positive = 0;
                float negative = 0;
                for (float v : stack) {
                    float from = v < 0 ? negative : positive;
                    if (v < 0) negative += v; else positive += v;
                    RectF r = barRect(e.getX(), bars.getBarWidth() / 2, from, from + v, set.getAxisDependency());
                    canvas.drawText(formatter.getBarStackedLabel(v, e), r.centerX(), r.centerY() + shift, paint);
                }
            } else {
                String label = formatter.getFormattedValue(e.getY());
                float end = yPos(e.getY(), set.getAxisDependency());
                float offset = (drawValueAboveBar ? 1 : -1) * (paint.measureText(label) / 2 + 2 * density);
                if (horizontal) {
                    canvas.drawText(label, end + offset, xPos(e.getX()) + shift, paint);
                } else {
                    canvas.drawText(label, xPos(e.getX()), end - (drawValueAboveBar ? 2 * density : -paint.getTextSize()), paint);
                }
            }
        }
        paint.setTextSize(10 * density);
    }

    /**
     * Circles use the set's first line color and point values are never written, unlike
     * MPAndroidChart, which colors circles with the set's circle colors and labels points when
     * value drawing is on.
     */
    private void drawLine(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getValues();
        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float sx = horizontal ? yPos(entries.get(i).getY(), set.getAxisDependency()) : xPos(entries.get(i).getX());
            float sy = horizontal ? xPos(entries.get(i).getX()) : yPos(entries.get(i).getY(), set.getAxisDependency());
            if (i == 0) path.moveTo(sx, sy); else path.lineTo(sx, sy);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(0));
                canvas.drawCircle(sx, sy, 3 * density, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor(0));
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, paint);
    }

    private void drawAxisLabels(Canvas canvas, AxisBase axis, float[] range) {
        if (!shows(axis)) {
            return;
        }
        RectF c = viewPortHandler.getContentRect();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        float ascent = -paint.ascent();
        for (float v : axis.labelValues(range[0], range[1])) {
            String label = axis.getValueFormatter().getFormattedValue(v);
            // x labels always go below a vertical chart whatever position the axis is given, while
            // MPAndroidChart places them by the axis position, which is on top by default.
            if (axis == xAxis) {
                if (horizontal) {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, c.left - 2 * density, xPos(v) + ascent / 2, paint);
                } else {
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, xPos(v), c.bottom + 2 * density + ascent, paint);
                }
            } else {
                float p = yPos(v, ((YAxis) axis).getAxisDependency());
                boolean isLeft = axis == axisLeft;
                if (horizontal) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, p, isLeft ? c.top - 2 * density : c.bottom + 2 * density + ascent, paint);
                } else {
                    paint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    canvas.drawText(label, isLeft ? c.left - 2 * density : c.right + 2 * density, p + ascent / 2, paint);
                }
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
