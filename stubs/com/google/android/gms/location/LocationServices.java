package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Google Play services' location (the device's host, not served): hands out the clients. */
public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}

	public static GeofencingClient getGeofencingClient(Context context) {
		return new GeofencingClient(context);
	}
}
