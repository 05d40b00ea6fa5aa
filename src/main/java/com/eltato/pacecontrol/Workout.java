package com.eltato.pacecontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Iterating yields the points of every segment in order, keeping only those with strictly
 * increasing time.
 */
public class Workout implements Iterable<RaceProgress> {
    private final class PointIterator implements Iterator<RaceProgress> {
        private Iterator<RoutePointList> segmentIterator;
        private RoutePointList currentSegment = null;
        private Iterator<RaceProgress> pointIterator = null;
        private RaceProgress currentPoint = null;

        /**
         * Starts at -1 so a first point at time 0 is accepted.
         */
        private long lastTime = -1L;

        PointIterator() {
            segmentIterator = segments.iterator();
            advance();
        }

        /**
         * Prefetches the next point into currentPoint. Empty segments are skipped, and so are
         * points not later than the last one returned: times 0, 5, 5, 3, 8 yield 0, 5, 8.
         */
        private boolean advance() {
            for ( ; ; ) {
                if (pointIterator == null || pointIterator.hasNext() == false) {
                    if (segmentIterator.hasNext() == false) {
                        currentPoint = null;
                        return false;
                    }
                    currentSegment = segmentIterator.next();
                    pointIterator = currentSegment.iterator();
                    continue;
                }
                currentPoint = pointIterator.next();
                long newTime = currentPoint.getTime();
                if (newTime > lastTime) {
                    lastTime = newTime;
                    return true;
                }
            }
        }

        @Override
        public RaceProgress next() {
            if (currentPoint == null)
                throw new NoSuchElementException();
            // Returns the prefetched point, then prefetches the following one.
            RaceProgress item = currentPoint;
            advance();
            return item;
        }

        @Override
        public boolean hasNext() {
            return currentPoint != null;
        }
    }

    private String baseName;
    private long startTime;
    private long endTime;
    private long elapsedTime;
    private long pauseTime;
    private long lapTotalTime;
    private long pausedDuration;
    private long totalDistance;
    private int unitMode;
    private int imperial;
    private long fastestLap;
    private long slowestLap;
    private long distanceMetric;
    private long distanceImperial;
    private float distance;
    private float maxSpeed;
    private float speedScale;
    private float scale;
    private int state;
    private int sportType;
    private int laps;
    private String workoutType;
    private String workoutId;
    private boolean finished;
    private double paceFactor;
    private float accumulator;
    private long sampleRate;

    public long getLapTotalTime() {
        return lapTotalTime;
    }

    /**
     * Cached on first use, so a later setStartTime does not change the file names. The 14-digit
     * stamp uses the default time zone. Locale.US keeps the digits ASCII.
     */
    private String buildBaseName() {
        if (baseName == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            baseName = "PaceControl_" + sdf.format(startTime);
        }

        return baseName;
    }

    public String getGpxFileName() {
        return buildBaseName() + ".gpx";
    }

    public String getLogFileName() {
        return buildBaseName() + ".log";
    }

    public double getPaceFactor() {
        return paceFactor;
    }

    public int getUnitMode() {
        return unitMode;
    }

    /**
     * Divides by the scale that configureUnits sets; it defaults to 1.
     */
    public float getScaledAccumulator() {
        return accumulator / scale;
    }

    /**
     * getSegments hands out this list itself. Adding a segment during iteration makes the
     * ArrayList iterator throw ConcurrentModificationException.
     */
    private final ArrayList<RoutePointList> segments;
    private final WorkoutExportStatus exportStatus;
    private final ArrayList<Opponent> opponents;

    public long getSampleRate() {
        return sampleRate;
    }

    public long getPausedDuration() {
        return pausedDuration;
    }

    /**
     * The imperial flag picks the stored field and unitMode picks the conversion. For example,
     * imperial 0, unitMode 1 and distanceMetric 1000 give 1609.
     */
    public long getMetricOrImperialDistance() {
        return imperial == 0 ? (unitMode == 0 ? distanceMetric : (long) (distanceMetric * 1.609344)) : (unitMode == 0 ? (long) (distanceImperial / 1.609344) : distanceImperial);
    }

    public float getSpeedScale() {
        return speedScale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * startTime is left at 0 until setStartTime.
     */
    public Workout() {
        baseName = null;
        elapsedTime = 0L;
        pauseTime = 0L;
        endTime = 0L;
        lapTotalTime = 0L;
        pausedDuration = 0L;
        totalDistance = 0L;
        unitMode = 0;
        imperial = 0;
        fastestLap = 0L;
        slowestLap = 0L;
        distanceMetric = 0L;
        distanceImperial = 0L;
        distance = 0.f;
        maxSpeed = 0.0f;
        sportType = 0;
        accumulator = 0.f;
        speedScale = 1.0f;
        scale = 1.0f;
        sampleRate = 1L;
        state = 0;
        paceFactor = 0.0;

        workoutType = null;
        workoutId = null;

        finished = false;
        laps = 0;

        // Initial capacities only; the lists grow as needed.
        segments = new ArrayList<>(5);
        exportStatus = new WorkoutExportStatus();
        opponents = new ArrayList<>(3);
    }

    public List<Opponent> getOpponents() {
        return opponents;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns the internal list, so changes made through it are seen by this Workout and its
     * iterators.
     */
    public ArrayList<RoutePointList> getSegments() {
        return segments;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Compares the raw distance, not the unit-converted one.
     */
    public boolean isDistanceReached() {
        return distance >= 100.0f;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAccumulator(float accumulator) {
        this.accumulator = accumulator;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public void setWorkoutId(String workoutId) {
        this.workoutId = workoutId;
    }

    public void setFastestLap(long fastestLap) {
        this.fastestLap = fastestLap;
    }

    public void setSlowestLap(long slowestLap) {
        this.slowestLap = slowestLap;
    }

    public void setTotalDistance(long totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getState() {
        return state;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setLapTotalTime(long lapTotalTime) {
        this.lapTotalTime = lapTotalTime;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setPaceFactor(double paceFactor) {
        this.paceFactor = paceFactor;
    }

    public void setUnitMode(int unitMode) {
        this.unitMode = unitMode;
    }

    /**
     * With the imperial flag set, an accumulator of 100 returns 109.
     */
    public int getRoundedAccumulator() {
        if (imperial == 0)
            return Math.round(accumulator);
        else
            return (int)Math.round(accumulator * 1.0936132983377078);
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSportType() {
        return sportType;
    }

    public void setPausedDuration(long pausedDuration) {
        this.pausedDuration = pausedDuration;
    }

    public void setDistanceMetric(long distanceMetric) {
        this.distanceMetric = distanceMetric;
    }

    public int getLaps() {
        return laps;
    }

    public void setDistanceImperial(long distanceImperial) {
        this.distanceImperial = distanceImperial;
    }

    public String getWorkoutId() {
        return workoutId;
    }

    /**
     * The parameter unitMode shadows the field. scale uses the parameter, while the branches set
     * the field. In mode 1, a unitScale of 1 gives a scale of 1.609344.
     */
    public void configureUnits(int sportActivity, float unitScale, int unitMode, int sampleRate) {
        speedScale = unitScale;
        scale = (unitMode == 1 ? (float)(unitScale * 1.609344) : unitScale);
        if (sportActivity == 0 || sportActivity == 1 || (sportActivity == 2 && unitMode == 0) || (sportActivity == 3 && unitMode == 1) || sampleRate == 0 || unitMode == 4) {
            // In this branch, sport 0 or 2 sets both flags to 0 and any other sport sets both to
            // 1.
            imperial = (sportActivity == 0 || sportActivity == 2) ? 0 : 1;
            this.unitMode = (imperial != 0 ? 1 : 0);
        } else if (sportActivity == 2) {
            // Reached for sport 2 with a unitMode other than 0 or 4 and a non-zero sampleRate.
            this.unitMode = 0;
            imperial = 1;
        } else {
            // Reached for sport 3 with a unitMode other than 1, or for any sport above 3, when
            // sampleRate is non-zero and unitMode is not 4.
            this.unitMode = 1;
            imperial = 0;
        }
    }

    public String getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(String workoutType) {
        this.workoutType = workoutType;
    }

    public long getFastestLap() {
        return (imperial == 0 ? (unitMode == 0 ? fastestLap : (long) (fastestLap * 1.609344)) : (unitMode == 0 ? (long) (slowestLap / 1.609344) : slowestLap));
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Depends on unitMode only; 1000 becomes 1609 in mode 1.
     */
    public long getTotalDistanceInUnit() {
        return unitMode == 0 ? totalDistance : (long) (totalDistance * 1.609344);
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTotalDistance() {
        return totalDistance;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    /**
     * Depends on the imperial flag, not unitMode; 1609.344 becomes 1000.
     */
    public float getDistanceInUnit() {
        return imperial == 0 ? distance : (float)(distance / 1.609344);
    }

    public float getMaxSpeedValue() {
        return maxSpeed;
    }

    public float getDistance() {
        return distance;
    }

    @Override
    public Iterator<RaceProgress> iterator() {
        return new PointIterator();
    }

    public int getImperialFlag() {
        return imperial;
    }

    public WorkoutExportStatus getExportStatus() {
        return exportStatus;
    }
}
