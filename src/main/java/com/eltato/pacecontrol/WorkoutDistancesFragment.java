/*
 * Shows a workout's fastest stretches over fixed race distances as a list of rows and as a
 * horizontal stacked bar chart. bindView picks metric or imperial units, sets the header labels
 * and starts DistanceBestTask. In the background, the task finds for each distance the fastest
 * window over the whole workout with pauses included, and within each segment with pauses
 * excluded. It hands the results to populateChart on the main thread through a weak reference.
 * populateChart converts units, adds a row per result, sizes the chart to the number of results
 * and draws a line at each resume point. unitFormatter and labels come from onCreate and are used
 * throughout.
 */
package com.eltato.pacecontrol;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkoutDistancesFragment extends BaseLayoutFragment {
    private View pauseNoteView;
    private View shortNoteView;
    /**
     * The latest results, which DistanceAxisFormatter looks up by bar position.
     */
    private List<DistanceBestTask.BestDistance> items;

    /**
     * Labels the coloured part of each stacked bar with its time, and leaves the label off the
     * transparent offset and off bars too narrow to hold it.
     */
    private class PaceBarLabelFormatter extends ValueFormatter {
        private float maxValue;
        private ViewPortHandler viewPortHandler;
        private int minBarSize;

        private PaceBarLabelFormatter(float maxValue, ViewPortHandler viewPortHandler) {
            this.maxValue = maxValue;
            this.viewPortHandler = viewPortHandler;
            minBarSize = getResources().getDimensionPixelSize(R.dimen.chart_min_bar_size_for_label);
        }

        @Override
        public String getBarStackedLabel(float value, BarEntry e) {
            DistanceBestTask.BestDistance data = (DistanceBestTask.BestDistance) e.getData();
            float[] vals = e.getYVals();
            // A value equal to the first stack element is treated as the transparent offset part
            // and gets no label.
            if (vals[0] == value) {
                return "";
            }
            // Pixel width of the coloured part: its share of the axis maximum, times the current
            // zoom, times the content width. Example: 5 on an axis of 10, at scale 1 with 600 px
            // of content, gives 300 px.
            int width = (int) (vals[1] / maxValue * viewPortHandler.getScaleX() * viewPortHandler.contentWidth());
            if (width < minBarSize) {
                return "";
            }
            return unitFormatter.formatTime(data.getTime());
        }
    }

    private class DistanceAxisFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            // Bars sit at x = 0, -1, -2 and so on, so negating x gives the row index; positions
            // outside the list get an empty label.
            int index = -(int) value;
            return index < 0 || index >= items.size() ? "" :
                    distanceLabel(items.get(index).getIndex(), items.get(index).isWithPause());
        }
    }

    private HorizontalBarChart barChart;
    private ViewGroup lapListView;
    /**
     * 0 for metric and 1 for imperial, chosen in bindView.
     */
    private int unitMode;
    private WorkoutFormatter unitFormatter;
    /**
     * Indexed like DISTANCES_METERS, so the resource array must list labels in the same order.
     */
    private String[] labels;

    public WorkoutDistancesFragment() {
        super(R.layout.fragment_workout_distances);
    }

    private String distanceLabel(int index, boolean withPause) {
        // For a result that includes pauses, the plain label is wrapped in the with-pause format
        // string.
        String label = labels[index];
        return withPause ? unitFormatter.getFormattedString(R.string.workout_distances_distance_with_pause,
                label) : label;
    }

    public static WorkoutDistancesFragment newInstance() {
        return new WorkoutDistancesFragment();
    }

    private void populateChart(Workout workout, List<DistanceBestTask.BestDistance> results) {
        // Stored before the activity check, so the axis formatter always sees the latest results.
        items = results;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ArrayList<BarEntry> entries = new ArrayList<>();
        int i = 0;
        boolean anyWithPause = false;
        for (DistanceBestTask.BestDistance res : results) {
            float start = res.getStartDistance();
            float end = res.getEndDistance();
            long time = res.getTime();
            long pace = res.getPace();

            // Divides distances and multiplies pace by 1.609344, turning a pace per kilometre into
            // a pace per mile. For example, 1609.344 becomes 1000.
            if (unitMode == 1) {
                start = (float)(start / 1.609344);
                end = (float)(end / 1.609344);
                pace = (long)(pace * 1.609344);
            }

            boolean withPause = res.isWithPause();
            if (withPause) {
                anyWithPause = true;
            }
            String label = distanceLabel(res.getIndex(), withPause);

            View item = activity.getLayoutInflater().inflate(R.layout.ui_workout_distances_item,
                    lapListView, false);
            ((TextView) item.findViewById(R.id.distanceView)).setText(label);
            ((TextView) item.findViewById(R.id.distanceFromToView)).setText(
                unitFormatter.getFormattedString(R.string.workout_distances_distance_from_to,
                        unitFormatter.formatDistance(start),
                        unitFormatter.formatDistance(end)
            ));
            ((TextView) item.findViewById(R.id.distanceTimeView)).setText(
                unitFormatter.formatTime(time));
            ((TextView) item.findViewById(R.id.distancePaceView)).setText(
                    unitFormatter.formatPace(pace));
            // Rows are added in result order, the same order the bars use.
            lapListView.addView(item);

            // Stacked bar: a transparent part up to the start, then the covered stretch
            BarEntry entry = new BarEntry(i--, new float[] { start, end - start });
            // The result is attached so that PaceBarLabelFormatter can read its time.
            entry.setData(res);
            entries.add(entry);
        }

        // The axis spans the whole workout distance, converted the same way as the bars.
        float max = workout.getDistance();
        if (unitMode == 1) {
            max = (float)(max / 1.609344);
        }

        int colorBar = ContextCompat.getColor(activity, R.color.color_chart_bar);
        int colorXTicks = ContextCompat.getColor(activity, R.color.color_chart_time_label);
        int colorPauseLines = ContextCompat.getColor(activity, R.color.color_chart_pause_line);

        // The chart grows by one item height per result plus a fixed extra, so bars keep a
        // constant thickness.
        int itemHeightInPx = getResources().getDimensionPixelSize(R.dimen.chart_item_height);
        int chartHeightInPx = results.size() * itemHeightInPx +
            getResources().getDimensionPixelSize(R.dimen.chart_additional_fixed_height);
        ViewGroup.LayoutParams lp = barChart.getLayoutParams();
        lp.height = chartHeightInPx;
        barChart.setLayoutParams(lp);

        barChart.getLegend().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getDescription().setEnabled(false);

        barChart.setScaleYEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1);
        xAxis.setGranularityEnabled(true);
        xAxis.setValueFormatter(new DistanceAxisFormatter());
        xAxis.setTextColor(Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Asks for one label per bar without forcing them, so labels fall on whole indices because
        // of the granularity of 1.
        xAxis.setLabelCount(results.size(), false);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setEnabled(false);

        // Distances are plotted against the right axis, from 0 to the workout distance.
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(true);
        rightAxis.setDrawLabels(true);
        rightAxis.setValueFormatter(new ChartValueFormatter(unitFormatter));
        rightAxis.setTextColor(Color.WHITE);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(max);
        // Each segment whose first point has a nonzero time marks a resume after a pause, and a
        // line is drawn there. Empty segments, and a first segment starting at time 0, get no
        // line.
        for (RoutePointList segment : workout.getSegments()) {
            if (segment.size() < 1) {
                continue;
            }
            RaceProgress p = segment.get(0);
            if (p.getTime() == 0) {
                continue;
            }
            LimitLine pauseLine = new LimitLine(unitMode == 1 ? (float)(p.getDistance() / 1.609344) : p.getDistance());
            pauseLine.setLineColor(colorPauseLines);
            rightAxis.addLimitLine(pauseLine);
        }
        rightAxis.setDrawLimitLinesBehindData(true);

        BarDataSet barDataSet = new BarDataSet(entries, "");
        // One colour per stack part: the offset is transparent and the covered stretch is in the
        // bar colour.
        barDataSet.setColors(new int[] { Color.TRANSPARENT, colorBar });
        barDataSet.setValueTextColor(colorXTicks);
        barDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

        BarData barData = new BarData(barDataSet);
        barData.setValueFormatter(new PaceBarLabelFormatter(max, barChart.getViewPortHandler()));
        barData.setValueTextSize(10.0f);
        barData.setHighlightEnabled(false);

        barChart.setData(barData);
        barChart.setDrawValueAboveBar(false);
        barChart.invalidate();

        // With no results, the workout was shorter than every target distance, so the chart is
        // hidden and the too-short note is shown.
        boolean empty = results.size() < 1;
        barChart.setVisibility(empty ? View.GONE : View.VISIBLE);
        shortNoteView.setVisibility(empty ? View.VISIBLE : View.GONE);
        pauseNoteView.setVisibility(anyWithPause ? View.VISIBLE : View.GONE);
        lapListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindView(View view, Workout workout) {
        String unitMetricPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("pref_key_units", String.valueOf(0));
        // The units preference is stored as a string; 0 or 2 selects metric and anything else
        // imperial, while a non-numeric value makes parseInt throw.
        int units = Integer.parseInt(unitMetricPref);
        int distUnit;
        int paceUnit;

        lapListView = view.findViewById(R.id.lapListView);
        lapListView.setVisibility(View.GONE);
        barChart = view.findViewById(R.id.bestDistancesChart);

        pauseNoteView = view.findViewById(R.id.pauseNoteTextView);
        shortNoteView = view.findViewById(R.id.distanceTooShortTextView);
        pauseNoteView.setVisibility(View.GONE);
        shortNoteView.setVisibility(View.GONE);

        if (units == 0 || units == 2) {
            unitMode = 0;
            distUnit = R.string.unit_km;
            paceUnit = R.string.unit_minkm;
        } else { // imperial
            unitMode = 1;
            distUnit = R.string.unit_mi;
            paceUnit = R.string.unit_minmi;
        }

        ((TextView)view.findViewById(R.id.distanceFromToView)).setText(
            unitFormatter.getFormattedString(R.string.workout_distances_from_to_label,
                    unitFormatter.getString(distUnit)));
        ((TextView)view.findViewById(R.id.distancePaceView)).setText(
            unitFormatter.getFormattedString(R.string.workout_distances_pace_label,
                unitFormatter.getString(paceUnit)));

        // populateChart fills the list later, when the task finishes; until then the list stays
        // hidden.
        new DistanceBestTask(this, workout).execute();
    }

    private static class DistanceBestTask extends AsyncTask<Void, Void, Void> {
        /**
         * Target distances in metres: 1 km, 1 mile, 3 km, 3 miles, 5 km, 5 miles, 10 km, 10 miles,
         * half marathon and marathon. Their order must match the label array.
         */
        private static final float[] DISTANCES_METERS = {
                1000f,
                1609.344f,
                3000f,
                4828.032f,
                5 * 1000f,
                5 * 1609.344f,
                10 * 1000f,
                10 * 1609.344f,
                21097.5f,
                42195f
        };

        private static class BestDistance {
            private final boolean withPause;
            private final int index;
            private final float startDistance;
            private final float endDistance;
            private final long time;
            private final long pace;

            BestDistance(boolean withPause, int index, float startDistance, float endDistance,
                         long time, long pace) {
                this.withPause = withPause;
                this.index = index;
                this.startDistance = startDistance;
                this.endDistance = endDistance;
                this.time = time;
                this.pace = pace;
            }

            int getIndex() {
                return index;
            }

            float getStartDistance() {
                return startDistance;
            }

            long getPace() {
                return pace;
            }

            long getTime() {
                return time;
            }

            float getEndDistance() {
                return endDistance;
            }

            boolean isWithPause() {
                return withPause;
            }
        }

        /**
         * A weak reference, so a running task does not keep a closed fragment alive.
         */
        private WeakReference<WorkoutDistancesFragment> ownerRef;
        private Workout workout;
        /**
         * Both arrays are indexed like DISTANCES_METERS, with null where no window of that length
         * was found.
         */
        private final BestDistance[] bestWithPause;
        private final BestDistance[] bestWithoutPause;
        private final List<BestDistance> results;

        DistanceBestTask(WorkoutDistancesFragment fragment, Workout workout) {
            bestWithPause = new BestDistance[DISTANCES_METERS.length];
            bestWithoutPause = new BestDistance[DISTANCES_METERS.length];
            results = new ArrayList<>();
            ownerRef = new WeakReference<>(fragment);
            this.workout = workout;
        }

        /**
         * Uses two iterators over the same points as a sliding window: the front advances until
         * the window spans the distance, then the back advances to shrink it. Each window spanning
         * at least the distance is scaled down linearly to it. Example: 1050 m in 210 s counts as
         * 200 s for 1000 m.
         */
        private static BestDistance findBest(boolean withPause, int distanceIndex,
                                             Iterable<? extends TimedDistance> progress) {
            float distance = DISTANCES_METERS[distanceIndex];
            Iterator<? extends TimedDistance> from = progress.iterator();
            // No points means no result; otherwise both ends start at the first point.
            if (!from.hasNext()) {
                return null;
            }
            TimedDistance fromPoint = from.next();
            Iterator<? extends TimedDistance> to = progress.iterator();
            TimedDistance toPoint = to.next();
            float bestStart = 0;
            long bestTime = Long.MAX_VALUE;
            // Slide a window over the points, keeping the fastest stretch of the given distance
            while (true) {
                float dDist = toPoint.getDistance() - fromPoint.getDistance();
                if (dDist < distance) {
                    if (!to.hasNext()) {
                        // The loop ends once the front reaches the last point and the window is
                        // shorter than the distance.
                        break;
                    }
                    toPoint = to.next();
                } else {
                    fromPoint = from.next();
                }
                dDist = toPoint.getDistance() - fromPoint.getDistance();
                if (dDist < distance) {
                    continue;
                }
                long dTime = (long)((toPoint.getTime() - fromPoint.getTime()) *
                        (distance / dDist));
                if (bestTime > dTime) {
                    // Centres the target distance inside the window. For a window from 0 to 1050 m
                    // and a target of 1000 m, the start is 25 and the end 1025.
                    bestStart = (fromPoint.getDistance() + toPoint.getDistance() - distance) / 2;
                    bestTime = dTime;
                }
            }
            // Pace is the time per kilometre: the best time divided by the distance in km. For a
            // 5000 m target, that is the time divided by 5.
            return bestTime < Long.MAX_VALUE ? new BestDistance(withPause, distanceIndex, bestStart,
                    bestStart + distance, bestTime, (long)(bestTime / (distance / 1000))) :
                    null;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // Computation is skipped when the fragment has already been collected.
            WorkoutDistancesFragment owner = ownerRef.get();
            if (owner == null) {
                return null;
            }

            for (int i = 0; i < DISTANCES_METERS.length; ++i) {
                // The whole workout is iterated as one sequence, so time spent paused counts
                // toward these windows.
                bestWithPause[i] = findBest(true, i, workout);
                BestDistance fastest = null;
                // Each segment is searched on its own, and the fastest result across all segments
                // wins.
                for (RoutePointList segment : workout.getSegments()) {
                    BestDistance res = findBest(false, i, segment);
                    if (res == null) {
                        continue;
                    }
                    if (fastest == null || res.getTime() < fastest.getTime()) {
                        fastest = res;
                    }
                }
                bestWithoutPause[i] = fastest;
            }

            for (int i = 0; i < DISTANCES_METERS.length; ++i) {
                BestDistance withPause = bestWithPause[i];
                BestDistance withoutPause = bestWithoutPause[i];
                if (withPause == null) {
                    continue;
                }
                // The with-pause result is kept only when it is strictly faster than the best
                // no-pause one, or when that one is missing. The no-pause result is always kept
                // when present, and a distance with no whole-workout result adds nothing.
                boolean good = withoutPause == null || withPause.getTime() < withoutPause.getTime();
                if (good) {
                    results.add(withPause);
                }
                if (withoutPause != null) {
                    results.add(withoutPause);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Runs on the main thread, so populateChart can touch views directly.
            WorkoutDistancesFragment owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            owner.populateChart(workout, results);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // The formatter and labels are set here because bindView, populateChart and the formatters
        // all read them.
        unitFormatter = new WorkoutFormatter(activity);

        labels = unitFormatter.getStringArray(R.array.workout_distances_distance_labels);
    }
}
