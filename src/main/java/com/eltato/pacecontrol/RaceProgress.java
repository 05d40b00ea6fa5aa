package com.eltato.pacecontrol;

import com.google.android.gms.maps.model.LatLng;

/**
 * Immutable snapshot of one progress update. Every field is final and set once in the constructor,
 * so an instance can be handed between threads without copying.
 */
public final class RaceProgress implements TimedDistance {
	private final long startTime;
	private final long lastUpdate;
	private final long time;
	private final LatLng position;
	private final float speed;
	private final float speedVariance;
	private final double heading;
	private final float distance;
	private final float maxDistance;

	/**
	 * Longitude comes before latitude here, the reverse of LatLng, so callers must pass the
	 * coordinates in this order.
	 */
	public RaceProgress(long startTime, long lastUpdate, long time,
			double longitude, double latitude, float speed,
			float speedVariance, double heading, float distance,
			float maxDistance) {
		this.startTime = startTime;
		this.lastUpdate = lastUpdate;
		this.time = time;
		// LatLng takes latitude first. Swapping these arguments would still compile but would
		// place the runner at the wrong point.
		this.position = new LatLng(latitude, longitude);
		this.speed = speed;
		this.speedVariance = speedVariance;
		this.heading = heading;
		this.distance = distance;
		this.maxDistance = maxDistance;
	}

	@Override
	public float getDistance() {
		return distance;
	}

	@Override
	public long getTime() {
		return time;
	}

	public float getSpeedVariance() {
		return speedVariance;
	}

	public double getHeading() {
		return heading;
	}

	public LatLng getPosition() {
		return position;
	}

	public float getMaxDistance() {
		return maxDistance;
	}

	/**
	 * Gets the latitude for this object.
	 * 
	 * @return The latitude
	 */
	public double getLatitude() {
		return position.latitude;
	}

	/**
	 * Gets the longitude for this object.
	 * 
	 * @return The longitude
	 */
	public double getLongitude() {
		return position.longitude;
	}

	public float getSpeed() {
		return speed;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public long getStartTime() {
		return startTime;
	}
}
