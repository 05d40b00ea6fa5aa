package com.eltato.pacecontrol;

/**
 * A service that workouts are exported to: it uploads a workout, tests the connection and reports
 * the last upload id and error.
 */
public interface WorkoutStatsProvider {
    boolean accepts(Workout workout, String externalId);
    boolean isEnabled();
    boolean isSelected();
    int getCount();
    int getLimit();

    String getTitle();
    Object[] getArgs();
}
