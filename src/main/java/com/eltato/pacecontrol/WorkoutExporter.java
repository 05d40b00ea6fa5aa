/*
 * Contract for an upload target for workouts. exportWorkout and testConnection report success as a
 * boolean. isConfigured, getErrorResId and getFormatArgs give the state and message to show.
 */
package com.eltato.pacecontrol;

/**
 * A service that workouts are exported to: it uploads a workout, tests the connection and reports
 * the last upload id and error.
 */
public interface WorkoutExporter {
    boolean exportWorkout(Workout workout, String externalId);
    boolean testConnection();
    boolean isConfigured();
    int getServiceId();
    int getErrorResId();

    String getExternalId();
    Object[] getFormatArgs();
}
