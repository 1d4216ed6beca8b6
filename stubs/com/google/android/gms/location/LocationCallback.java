package com.google.android.gms.location;

/** Stand-in for Google Play services' location (not served): receives location updates. */
public class LocationCallback {

	public void onLocationResult(LocationResult result) {
	}
}
