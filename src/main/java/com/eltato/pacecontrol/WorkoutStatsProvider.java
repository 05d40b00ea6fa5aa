package com.eltato.pacecontrol;

/**
 * One statistics entry: its title and format arguments, count, limit and state.
 */
public interface WorkoutStatsProvider {
    boolean accepts(Workout w, String title);
    boolean isEnabled();
    boolean isSelected();
    int getCount();
    int getLimit();

    String getTitle();
    Object[] getArgs();
}
