/*
 * Holds one immutable sample of race progress: three separate time values, a position, speed,
 * accuracy, altitude and two distance values. It implements TimedDistance using its distance and
 * time fields, so it can be handled like any other timed distance.
 */
package com.eltato.pacecontrol;

import com.google.android.gms.maps.model.LatLng;

public final class RaceProgress implements TimedDistance {
	private final long timestamp;
	private final long fixTime;
	private final long time;
	private final LatLng position;
	private final float speed;
	private final float accuracy;
	private final double altitude;
	private final float distance;
	private final float distanceFromSpeed;

	public RaceProgress(long timestamp, long fixTime, long time,
			double longitude, double latitude, float speed,
			float accuracy, double altitude, float distance,
			float distanceFromSpeed) {
		this.timestamp = timestamp;
		this.fixTime = fixTime;
		this.time = time;
		// LatLng takes latitude first, while the constructor takes longitude before latitude, so
		// the order is swapped here.
		this.position = new LatLng(latitude, longitude);
		this.speed = speed;
		this.accuracy = accuracy;
		this.altitude = altitude;
		this.distance = distance;
		this.distanceFromSpeed = distanceFromSpeed;
	}

	@Override
	public float getDistance() {
		return distance;
	}

	@Override
	public long getTime() {
		// Returns time, not timestamp or fixTime; the three are stored separately and never
		// derived from each other.
		return time;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public double getAltitude() {
		return altitude;
	}

	public LatLng getPosition() {
		return position;
	}

	public float getDistanceFromSpeed() {
		return distanceFromSpeed;
	}

	/**
	 * Gets the latitude for this object.
	 * 
	 * @return The latitude
	 */
	public double getLatitude() {
		// Read from the stored LatLng, so it matches getPosition().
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

	public long getFixTime() {
		return fixTime;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
