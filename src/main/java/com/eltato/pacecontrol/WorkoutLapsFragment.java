/*
 * Shows a workout's lap table and pace chart. bindView reads the units preference and reduces it
 * to 0 for kilometres or 1 for miles. It then labels the column headers and starts LapLoadTask,
 * which walks the workout's points on a background thread to build lap splits and one-minute pace
 * points for each segment. onPostExecute passes these to populateChart on the UI thread.
 * populateChart fills the hidden lap list, draws laps as bars and pace as lines, and marks each
 * later segment start with a limit line before showing the list. bindView uses the formatter that
 * onCreate creates, so onCreate must run first.
 */
package com.eltato.pacecontrol;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkoutLapsFragment extends BaseLayoutFragment {
    private ViewGroup lapContainer;
    private CombinedChart paceChart;
    private WorkoutFormatter formatter;

    /**
     * bindView sets this to 0 (km) or 1 (miles); the background task and populateChart read it for
     * conversions.
     */
    private int unitMode;

    /**
     * getPaceTime returns the pace of a one-minute window, and populateChart plots its inverse.
     */
    private static class PacePoint {
        private final float distance;
        private final long paceTime;

        PacePoint(float distance, long elapsedTime, long paceTime) {
            this.distance = distance;
            this.paceTime = paceTime;
        }

        float getDistance() {
            return distance;
        }

        long getPaceTime() {
            return paceTime;
        }
    }

    /**
     * One row of the lap table: the distance and elapsed time at the lap's end, the lap's own
     * duration, and its pace over one full unit.
     */
    private static class LapSplit {
        private final float distance;
        private final long elapsedTime;
        private final long lapTime;
        private final long paceTime;

        LapSplit(float distance, long elapsedTime, long lapTime, long paceTime) {
            this.distance = distance;
            this.elapsedTime = elapsedTime;
            this.lapTime = lapTime;
            this.paceTime = paceTime;
        }

        float getDistance() {
            return distance;
        }

        long getElapsedTime() {
            return elapsedTime;
        }

        long getPaceTime() {
            return paceTime;
        }

        long getLapTime() {
            return lapTime;
        }
    }

    public static WorkoutLapsFragment newInstance() {
        return new WorkoutLapsFragment();
    }

    private static class LapLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so that a pending task doesn't keep a dead fragment alive; both the
         * background and the post steps stop when it is gone.
         */
        private WeakReference<WorkoutLapsFragment> fragmentRef;
        private Workout workout;
        private List<LapSplit> laps;
        private List<List<PacePoint>> paceSegments;

        LapLoadTask(WorkoutLapsFragment fragment, Workout workout) {
            laps = new ArrayList<>();
            paceSegments = new ArrayList<>();
            this.workout = workout;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void ... params) {
            WorkoutLapsFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;

            int unitMode = fragment.unitMode;
            // One kilometre or one mile in metres, the length of a full lap.
            float unitDistance = (unitMode == 0 ? 1000.f : 1609.344f);

            int completedLaps = 0;
            long previousTime = 0L;
            float previousDistance = 0.f;
            float lastLapDistance = 0.f;
            long lastLapTime = 0L;

            // Uses Workout's iterator, so points arrive in strictly increasing time across all
            // segments.
            for (TimedDistance nextPoint : workout) {
                long nextTime = nextPoint.getTime();
                float nextDistance = nextPoint.getDistance();

                // Each lap boundary crossed between the previous point and this one gets its own
                // split, so a gap spanning two boundaries adds two laps.
                int totalLaps = (int)Math.floor(nextDistance / unitDistance);
                while (completedLaps < totalLaps) {
                    ++completedLaps;
                    lastLapDistance = unitDistance * completedLaps;
                    // Linear interpolation of the time at the boundary. With km laps, a previous
                    // point at 900 m and 270000 ms and a next point at 1100 m and 330000 ms give a
                    // ratio of 0.5 and a lap end of 300000 ms.
                    double lapRatio = (lastLapDistance - previousDistance) / (nextDistance - previousDistance);
                    long lapEndTime = (long)((nextTime - previousTime) * lapRatio) + previousTime;
                    long lapElapsed = lapEndTime - lastLapTime;

                    // A full lap covers exactly one unit, so its pace equals its duration.
                    laps.add(new LapSplit(lastLapDistance, lapEndTime, lapElapsed, lapElapsed));
                    lastLapTime = lapEndTime;
                }

                previousDistance = nextDistance;
                previousTime = nextTime;
            }

            // A trailing partial lap is listed only if it runs more than 10 metres past the last
            // full lap.
            float unitLapThreshold = lastLapDistance + 10.f;
            if (previousDistance > unitLapThreshold) {
                long lapTime = previousTime - lastLapTime;
                // Pace is scaled up to a full unit: 500 m in 150000 ms on km laps gives 150000 /
                // 0.5 = 300000.
                long paceTime = (long)(lapTime / ((previousDistance - lastLapDistance) / unitDistance));
                laps.add(new LapSplit(previousDistance, previousTime, lapTime, paceTime));
            }

            // Pace points are built per segment, so a window never spans a gap between segments.
            for (RoutePointList segment : workout.getSegments()) {
                List<PacePoint> paceList = new ArrayList<>();
                Iterator<RaceProgress> startIterator = segment.iterator();

                if (!startIterator.hasNext())
                    continue;

                // Two iterators over the same segment mark the start and the end of a sliding
                // window.
                TimedDistance startPoint = startIterator.next();

                Iterator<RaceProgress> endIterator = segment.iterator();
                TimedDistance endPoint = endIterator.next();

                long movingTime;

                while (true) {
                    movingTime = endPoint.getTime() - startPoint.getTime();

                    // A window shorter than a minute grows by moving its end; otherwise it shrinks
                    // by moving its start. The start moves only when the window is at least a
                    // minute long, so it never passes the end. The loop stops when the window is
                    // short and no points remain. With points every 30 s, the window goes from 0
                    // to 60 s (emitted), then 30 to 60 s, then 30 to 90 s (emitted).
                    if (movingTime < 60000) {
                        if (!endIterator.hasNext())
                            break;
                        endPoint = endIterator.next();
                    } else {
                        startPoint = startIterator.next();
                    }

                    movingTime = endPoint.getTime() - startPoint.getTime();

                    if (movingTime >= 60000) { // Ensure that the segment has at least one minute
                        // The point sits at the window's middle distance and carries the window's
                        // time scaled to one unit of distance.
                        long paceTime = (long) (movingTime / ((endPoint.getDistance() - startPoint.getDistance()) / unitDistance));
                        float paceDistance = 0.5f * (startPoint.getDistance() + endPoint.getDistance());
                        long middleTime = (startPoint.getTime() + endPoint.getTime()) / 2L;

                        paceList.add(new PacePoint(paceDistance, middleTime, paceTime));
                    }
                }

                // Segments with fewer than two pace points are dropped, because a line needs at
                // least two points.
                if (paceList.size() > 1)
                    paceSegments.add(paceList);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            WorkoutLapsFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // Runs on the UI thread after the background work.
            fragment.populateChart(workout, laps, paceSegments);
        }
    }

    /**
     * Lap rows are appended to lapContainer in lap order. Each distance is converted for the mode
     * before it is formatted or plotted.
     */
    private void populateChart(Workout workout, List<LapSplit> completedLaps, List<List<PacePoint>> paceSegments) {
        Activity activity = getActivity();
        // Without an activity no rows can be inflated, so the list stays hidden.
        if (activity == null)
            return;

        List<BarEntry> paceEntries = new ArrayList<>();
        int entryCount = 0;
        for (LapSplit currentLap : completedLaps) {
            float split = currentLap.getDistance();
            // Dividing by 1.609344 makes one mile span 1000 on the chart, the same width one
            // kilometre has in km mode, so the 1000-wide bars below match one lap in both modes.
            if (unitMode == 1)
                split = (float)(split / 1.609344); // Convert to miles

            View lapItem = activity.getLayoutInflater().inflate(R.layout.ui_workout_laps_item, lapContainer, false);

            TextView lapDistance = (TextView) lapItem.findViewById(R.id.lapEndDistanceView);
            lapDistance.setText(formatter.formatDistance(split));

            TextView lapTimeElapsed = (TextView) lapItem.findViewById(R.id.lapEndTimeView);
            lapTimeElapsed.setText(formatter.formatTime(currentLap.getElapsedTime()));

            TextView lapTime = (TextView) lapItem.findViewById(R.id.lapTimeView);
            lapTime.setText(formatter.formatTime(currentLap.getLapTime()));

            TextView lapPace = (TextView) lapItem.findViewById(R.id.lapPaceView);
            lapPace.setText(formatter.formatPace(currentLap.getPaceTime()));

            lapContainer.addView(lapItem);

            // Bars are placed by index, centred in each 1000-wide lap slot. The height is the
            // inverse of pace, so faster laps are taller; a pace of 300000 ms gives about 3.33e-6.
            paceEntries.add(new BarEntry(1000.0f * entryCount + 500.0f, 1.f / (float)currentLap.getPaceTime()));
            ++entryCount;
        }

        // The whole workout's distance, scaled the same way, sets the x-axis maximum.
        float totalDistance = workout.getDistance();
        if (unitMode == 1)
            totalDistance = (float)(totalDistance / 1.609344); // Convert to miles

        int colorChartBar = ContextCompat.getColor(activity, R.color.color_chart_bar);
        int colorChartBarBorder = ContextCompat.getColor(activity, R.color.color_chart_bar_border);
        int colorChartPaceLine = ContextCompat.getColor(activity, R.color.color_chart_pace_line);
        int colorBreakLine = ContextCompat.getColor(activity, R.color.color_chart_pause_line);

        Legend legend = paceChart.getLegend();
        legend.setEnabled(false);

        YAxis rightAxis = paceChart.getAxisRight();
        rightAxis.setEnabled(false);

        Description description = paceChart.getDescription();
        description.setEnabled(false);

        XAxis xAxis = paceChart.getXAxis();
        xAxis.setAxisMinimum(0.0f);
        xAxis.setAxisMaximum(totalDistance);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(10.f);
        xAxis.setGranularityEnabled(true);
        xAxis.setValueFormatter(new ChartValueFormatter(formatter));
        xAxis.setTextColor(Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        ArrayList<RoutePointList> paceRanges = workout.getSegments();
        for (RoutePointList range : paceRanges) {
            if (range.size() < 1)
                continue;
            RaceProgress startRange = range.get(0);
            // A segment whose first point has time 0 gets no line; each other segment start gets a
            // vertical break line.
            if (startRange.getTime() == 0L)
                continue;

            float rangeDistance = startRange.getDistance();
            if (unitMode == 1)
                rangeDistance = (float)(rangeDistance / 1.609344); // Convert to miles

            LimitLine breakLine = new LimitLine(rangeDistance);
            breakLine.setLineColor(colorBreakLine);

            xAxis.addLimitLine(breakLine);
        }
        xAxis.setDrawLimitLinesBehindData(true);

        YAxis leftAxis = paceChart.getAxisLeft();
        leftAxis.setDrawLabels(true);
        leftAxis.setValueFormatter(new PaceAxisFormatter(formatter));
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setSpaceBottom(10.f);
        leftAxis.setLabelCount(5, false);

        BarDataSet paceDataSet = new BarDataSet(paceEntries, "");
        paceDataSet.setColor(colorChartBar);
        paceDataSet.setBarBorderColor(colorChartBarBorder);
        paceDataSet.setBarBorderWidth(1f);
        BarData barData = new BarData(paceDataSet);
        barData.setBarWidth(1000.0f); // One lap

        LineData smoothPaceData = new LineData();
        for (List<PacePoint> paceSegment : paceSegments) {
            List<Entry> smoothPaceEntries = new ArrayList<>();
            for (PacePoint pacePoint : paceSegment) {
                float paceDistance = pacePoint.getDistance();
                if (unitMode == 1) // Imperial
                    paceDistance = (float)(paceDistance / 1.609344);
                smoothPaceEntries.add(new Entry(paceDistance, 1.f / (float)pacePoint.getPaceTime()));
                // entryCount keeps counting after the bars, so the check below covers bars and
                // line points together.
                ++entryCount;
            }
            LineDataSet smoothPaceDataSet = new LineDataSet(smoothPaceEntries, "");
            smoothPaceDataSet.setDrawCircles(false);
            smoothPaceDataSet.setColor(colorChartPaceLine);
            smoothPaceDataSet.setLineWidth(2f);
            smoothPaceData.addDataSet(smoothPaceDataSet);
        }

        // With fewer than two plotted values in total, a transparent two-point line from 0 to the
        // total distance gives the chart an x span and a y range.
        if (entryCount < 2) {
            List<Entry> axisRangeEntries = new ArrayList<>();
            axisRangeEntries.add(new Entry(0.0f, 10.f / 3000000.f));
            axisRangeEntries.add(new Entry(totalDistance, 2.f / 1000000.f));
            LineDataSet axisRangeDataSet = new LineDataSet(axisRangeEntries, "");
            axisRangeDataSet.setDrawCircles(false);
            axisRangeDataSet.setColor(Color.TRANSPARENT);
            smoothPaceData.addDataSet(axisRangeDataSet);
        }

        // Highlighting is turned off for both data sets, so taps select nothing.
        barData.setHighlightEnabled(false);
        smoothPaceData.setHighlightEnabled(false);

        CombinedData paceChartData = new CombinedData();
        paceChartData.setData(barData);
        paceChartData.setData(smoothPaceData);
        paceChartData.setDrawValues(false);

        paceChart.setData(paceChartData);
        paceChart.invalidate();

        // The list that bindView hid is shown only after its rows are added.
        lapContainer.setVisibility(View.VISIBLE);
    }

    public WorkoutLapsFragment() {
        super(R.layout.fragment_workout_laps);
    }

    @Override
    protected void bindView(View view, Workout workout) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String units = sharedPreferences.getString("pref_key_units", String.valueOf(0));
        // A stored preference that isn't numeric makes Integer.parseInt throw here.
        unitMode = Integer.parseInt(units);

        lapContainer = (ViewGroup)view.findViewById(R.id.lapListView);
        lapContainer.setVisibility(View.GONE);
        paceChart = (CombinedChart)view.findViewById(R.id.lapsPaceChart);

        int unitDistanceText;
        int unitPaceText;
        // Values 0 and 2 mean kilometre display and any other value means miles. The field is
        // rewritten to 0 or 1, so later code checks only those two values.
        if (unitMode == 0 || unitMode == 2) {
            unitMode = 0;
            unitDistanceText = R.string.unit_km;
            unitPaceText = R.string.unit_minkm;
        } else {
            unitMode = 1;
            unitDistanceText = R.string.unit_mi;
            unitPaceText = R.string.unit_minmi;
        }

        TextView lapDistance = (TextView) view.findViewById(R.id.lapEndDistanceView);
        lapDistance.setText(formatter.getFormattedString(R.string.workout_laps_distance_label, formatter.getString(unitDistanceText)));

        TextView lapPace = (TextView) view.findViewById(R.id.lapPaceView);
        lapPace.setText(formatter.getFormattedString(R.string.workout_laps_lap_pace_label, formatter.getString(unitPaceText)));

        // The task reads unitMode, so it must start after the step above.
        new LapLoadTask(this, workout).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Created here because bindView and populateChart use it for every label.
        formatter = new WorkoutFormatter(activity);
    }
}
