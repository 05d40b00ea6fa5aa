/*
 * A distance paired with a time, as RaceProgress provides.
 */
package com.eltato.pacecontrol;

public interface TimedDistance {

	public float getDistance();

	public long getTime();
}
