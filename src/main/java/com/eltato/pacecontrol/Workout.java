/*
 * Holds one workout's state: summary figures that callers store through setters, the route as a
 * list of point segments, the opponents and the export status. Iterating yields the points of
 * every segment in order, keeping only points whose time is later than the last one returned. Pace
 * and lap time are stored in both km and mile forms. The imperial and unitMode flags, which
 * setRace and setUnits set together, decide which form the InUnit getters read and whether they
 * convert by 1.609344. The file base name is built once from the start time, so setStartTime must
 * run before getGpxFileName or getLogName.
 */
package com.eltato.pacecontrol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

public class Workout implements Iterable<RaceProgress> {
    /**
     * Look-ahead iterator: currentPoint always holds the point next() will return, or null at the
     * end, so hasNext is only a null check. The constructor primes it through advance().
     */
    private final class PointIterator implements Iterator<RaceProgress> {
        private Iterator<RoutePointList> segmentIterator;
        private RoutePointList currentSegment = null;
        private Iterator<RaceProgress> pointIterator = null;
        private RaceProgress currentPoint = null;

        /**
         * Starts below zero so that a first point with time 0 is still returned.
         */
        private long lastTime = -1L;

        PointIterator() {
            segmentIterator = segments.iterator();
            advance();
        }

        private boolean advance() {
            for ( ; ; ) {
                // A new segment is entered when there is no point iterator yet or the current one
                // is spent; empty segments are passed over by looping again.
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
                // Points whose time does not exceed the last returned time are skipped, across
                // segment boundaries too. For example, segments with times 0, 5, 5, 10 and 8, 12
                // yield 0, 5, 10, 12.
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
            RaceProgress item = currentPoint;
            // Advancing before returning keeps hasNext true only if another point follows.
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
    private long movingTime;
    private long id;
    private long elapsedTime;
    private long finishTime;
    private long projectedTime;
    private long pace;
    /**
     * Output unit flag for the InUnit getters: 0 keeps per-km values and 1 gives per-mile values.
     */
    private int unitMode;
    /**
     * Source flag: 0 reads the km fields and returns distance unchanged; any other value reads the
     * mile fields, and getDisplayDistance divides by 1.609344.
     */
    private int imperial;
    private long kmPace;
    private long milePace;
    private long kmTime;
    private long mileTime;
    private float distance;
    private float distanceFromSpeed;
    private float raceDistance;
    private float raceMetres;
    private int mode;
    private int timeDifference;
    private int remoteStatus;
    private String raceName;
    private String contestantName;
    private boolean finished;
    private double negativeSplit;
    private float distanceDifference;
    private long plannedTime;
    /**
     * Kept so that setUnits can rerun setRace with the same race units; it stays 0 until setRace
     * runs.
     */
    private int distanceUnits;

    public long getFinishTime() {
        return finishTime;
    }

    /**
     * Cached on first use, so a later setStartTime does not change an existing name.
     * SimpleDateFormat reads startTime as epoch milliseconds.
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

    public String getLogName() {
        return buildBaseName() + ".log";
    }

    public double getNegativeSplit() {
        return negativeSplit;
    }

    /**
     * Returns unitMode, the output flag, not the units value passed to setRace.
     */
    public int getPaceFormat() {
        return unitMode;
    }

    /**
     * Divides by the race distance in metres that setRace sets; it defaults to 1.
     */
    public float getScaledDistanceDifference() {
        return distanceDifference / raceMetres;
    }

    /**
     * getSegments returns this list itself, so changes made through it appear in later iterations.
     */
    private final ArrayList<RoutePointList> segments;
    private final WorkoutExportStatus exportStatus;
    private final ArrayList<Opponent> opponents;

    public long getPlannedTime() {
        return plannedTime;
    }

    public long getProjectedTime() {
        return projectedTime;
    }

    /**
     * The imperial flag picks the stored field and unitMode picks the conversion. For example,
     * imperial 0, unitMode 1 and kmTime 1000 give 1609.
     */
    public long getLapTimeInUnit() {
        return imperial == 0 ? (unitMode == 0 ? kmTime : (long) (kmTime * 1.609344)) : (unitMode == 0 ? (long) (mileTime / 1.609344) : mileTime);
    }

    public float getRaceDistance() {
        return raceDistance;
    }

    public float getRaceMetres() {
        return raceMetres;
    }

    public Workout() {
        baseName = null;
        id = 0L;
        elapsedTime = 0L;
        movingTime = 0L;
        finishTime = 0L;
        projectedTime = 0L;
        pace = 0L;
        unitMode = 0;
        imperial = 0;
        kmPace = 0L;
        milePace = 0L;
        kmTime = 0L;
        mileTime = 0L;
        distance = 0.f;
        distanceFromSpeed = 0.0f;
        timeDifference = 0;
        distanceDifference = 0.f;
        raceDistance = 1.0f;
        raceMetres = 1.0f;
        plannedTime = 1L;
        mode = 0;
        negativeSplit = 0.0;

        raceName = null;
        contestantName = null;

        finished = false;
        remoteStatus = 0;

        segments = new ArrayList<>(5);
        exportStatus = new WorkoutExportStatus();
        opponents = new ArrayList<>(3);
    }

    /**
     * Returns the internal list, not a copy, so changes made through it change this workout.
     */
    public List<Opponent> getOpponents() {
        return opponents;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getMovingTime() {
        return movingTime;
    }

    public ArrayList<RoutePointList> getSegments() {
        return segments;
    }

    public long getId() {
        return id;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Compares the stored distance, not getDisplayDistance, so the unit flags do not affect the
     * result.
     */
    public boolean isDistanceReached() {
        return distance >= 100.0f;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDistanceDifference(float distanceDifference) {
        this.distanceDifference = distanceDifference;
    }

    public void setTimeDifference(int timeDifference) {
        this.timeDifference = timeDifference;
    }

    public void setRemoteStatus(int remoteStatus) {
        this.remoteStatus = remoteStatus;
    }

    public void setContestantName(String contestantName) {
        this.contestantName = contestantName;
    }

    public void setKmPace(long kmPace) {
        this.kmPace = kmPace;
    }

    public void setMilePace(long milePace) {
        this.milePace = milePace;
    }

    public void setPace(long pace) {
        this.pace = pace;
    }

    public int getMode() {
        return mode;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setDistanceFromSpeed(float distanceFromSpeed) {
        this.distanceFromSpeed = distanceFromSpeed;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setNegativeSplit(double negativeSplit) {
        this.negativeSplit = negativeSplit;
    }

    public void setUnitMode(int unitMode) {
        this.unitMode = unitMode;
    }

    /**
     * With the imperial flag set, an distanceDifference of 100 returns 109.
     */
    public int getRoundedDistanceDifference() {
        if (imperial == 0)
            return Math.round(distanceDifference);
        else
            return (int)Math.round(distanceDifference * 1.0936132983377078);
    }

    public void setPlannedTime(long plannedTime) {
        this.plannedTime = plannedTime;
    }

    public int getTimeDifference() {
        return timeDifference;
    }

    public void setProjectedTime(long projectedTime) {
        this.projectedTime = projectedTime;
    }

    public void setKmTime(long kmTime) {
        this.kmTime = kmTime;
    }

    public int getRemoteStatus() {
        return remoteStatus;
    }

    public void setMileTime(long mileTime) {
        this.mileTime = mileTime;
    }

    public String getContestantName() {
        return contestantName;
    }

    /**
     * With raceUnits 1, a raceDistance of 1 gives raceMetres 1.609344.
     */
    public void setRace(int units, float raceDistance, int raceUnits, int mode) {
        // The mode argument only steers the flag choice below and is not stored. getMode, and
        // setUnits in turn, keep using the value that setMode stored.
        this.raceDistance = raceDistance;
        distanceUnits = raceUnits;
        // Any raceUnits other than 1, including 0 and 4, keeps raceDistance unchanged as
        // raceMetres.
        raceMetres = (raceUnits == 1 ? (float)(raceDistance * 1.609344) : raceDistance);
        // For example, units 2 with raceUnits 1 and mode 1 fails every test here and reaches the
        // second branch, giving unitMode 0 and imperial 1. The same call with mode 0 takes this
        // branch and gives both flags 0.
        if (units == 0 || units == 1 || (units == 2 && raceUnits == 0) || (units == 3 && raceUnits == 1) || mode == 0 || raceUnits == 4) {
            // In this branch, units 0 or 2 set both flags to 0 and any other units set both to
            // 1.
            imperial = (units == 0 || units == 2) ? 0 : 1;
            this.unitMode = (imperial != 0 ? 1 : 0);
        } else if (units == 2) {
            // Reached for units 2 with raceUnits other than 0 or 4 and a non-zero mode.
            this.unitMode = 0;
            imperial = 1;
        } else {
            // Reached for units 3 with raceUnits other than 1, or for any units above 3, when
            // mode is non-zero and raceUnits is not 4.
            this.unitMode = 1;
            imperial = 0;
        }
    }

    /**
     * Recomputes the unit flags for new units, keeping the race distance and its units.
     */
    public void setUnits(int units) {
        setRace(units, raceDistance, distanceUnits, mode);
    }

    /**
     * The units of the race distance, as passed to setRace: 0 km, 1 mi, 4 metres.
     */
    public int getDistanceUnits() {
        return distanceUnits;
    }

    public String getRaceName() {
        return raceName;
    }

    public void setRaceName(String raceName) {
        this.raceName = raceName;
    }

    public long getLapPaceInUnit() {
        // Chooses the same way as getLapTimeInUnit, but for the pace fields. For example, imperial
        // 1, unitMode 0 and milePace 1609 give 999, because the cast truncates 999.79.
        return (imperial == 0 ? (unitMode == 0 ? kmPace : (long) (kmPace * 1.609344)) : (unitMode == 0 ? (long) (milePace / 1.609344) : milePace));
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getPaceInUnit() {
        // Converts by unitMode alone and ignores imperial: pace 300 with unitMode 1 gives 482.
        return unitMode == 0 ? pace : (long) (pace * 1.609344);
    }

    public void setMovingTime(long movingTime) {
        this.movingTime = movingTime;
    }

    public long getPace() {
        return pace;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public float getDisplayDistance() {
        // With imperial set, a stored 5000 becomes about 3106.86.
        return imperial == 0 ? distance : (float)(distance / 1.609344);
    }

    public float getDistanceFromSpeed() {
        return distanceFromSpeed;
    }

    public float getDistance() {
        return distance;
    }

    @Override
    public Iterator<RaceProgress> iterator() {
        // Each call starts a fresh pass from the first segment.
        return new PointIterator();
    }

    /**
     * Returns the imperial flag, not the units value given to setRace or setUnits.
     */
    public int getUnits() {
        return imperial;
    }

    public WorkoutExportStatus getExportStatus() {
        return exportStatus;
    }
}
