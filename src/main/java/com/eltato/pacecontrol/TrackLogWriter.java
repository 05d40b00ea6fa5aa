/*
 * Appends tab-separated records to a log file through the FileLogger base under the tag
 * "LogWriter", and each typed record begins with a type word followed by its fields in a fixed
 * order.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.location.Location;

public final class TrackLogWriter extends FileLogger {
    public TrackLogWriter(final Context context, final String fileName) {
        super(context, "LogWriter", fileName);
    }

    public void write(String line) {
        writeLine(line);
    }

    /**
     * The Location record holds realtime nanos, fix time, longitude before latitude, then
     * accuracy, speed and altitude.
     */
    public void writeLocation(Location location) {
        writeLine("Location\t" + location.getElapsedRealtimeNanos() + "\t" +
                location.getTime() + "\t" + location.getLongitude() + "\t" +
                location.getLatitude() + "\t" + location.getAccuracy() + "\t" +
                location.getSpeed() + "\t" + location.getAltitude() + "\n");
    }

    /**
     * The PathPoint record keeps the Location field order and adds two distance columns after it.
     */
    public void writePoint(final RaceProgress point) {
        writeLine("PathPoint\t" + point.getTimestamp() + "\t" +
                point.getFixTime() + "\t" + point.getLongitude() + "\t" +
                point.getLatitude() + "\t" + point.getAccuracy() + "\t" +
                point.getSpeed() + "\t" + point.getAltitude() + "\t" +
                point.getDistance() + "\t" + point.getDistanceFromSpeed() + "\n");
    }
}
