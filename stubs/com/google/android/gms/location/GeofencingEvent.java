package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' geofencing (not served): reads what GeofencingClient sent. */
public class GeofencingEvent {

	private final int transition;
	private final List<Geofence> triggering = new ArrayList<>();

	private GeofencingEvent(Intent intent) {
		transition = intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
		ArrayList<String> ids = intent.getStringArrayListExtra(GeofencingClient.EXTRA_FENCES);
		if (ids != null) {
			for (String id : ids) {
				triggering.add(new Geofence(id, 0, 0, 0, transition));
			}
		}
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		// Error here means only a missing transition extra, whereas Play services reads an error
		// code from the intent.
		return transition == -1;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggering;
	}
}
