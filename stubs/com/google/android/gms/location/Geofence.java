package com.google.android.gms.location;

/** Stand-in for Google Play services' location (not served): a circular fence. */
public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;

	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final int transitionTypes;

	Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.transitionTypes = transitionTypes;
	}

	public String getRequestId() {
		return requestId;
	}

	public static final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		/**
		 * The duration is ignored in this stub, so fences never expire; the library drops a fence
		 * once it passes.
		 */
		public Builder setExpirationDuration(long millis) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Geofence build() {
			return new Geofence(requestId, latitude, longitude, radius, transitionTypes);
		}
	}
}
