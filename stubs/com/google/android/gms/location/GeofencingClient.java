package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' geofencing (the device's host, not served): it watches the GPS
 * provider of android.location.LocationManager, checks each new location against the fences and
 * sends a fence's PendingIntent with the transition and the triggering fences, which
 * GeofencingEvent.fromIntent reads back.
 */
@SuppressLint("MissingPermission")
public class GeofencingClient {

	static final String EXTRA_TRANSITION = "gms.geofence.transition";
	static final String EXTRA_FENCES = "gms.geofence.fences";

	/** A registered fence, its PendingIntent and whether the device is inside it. */
	private static final class Fence {
		Geofence geofence;
		PendingIntent intent;
		boolean inside;
	}

	private static final List<Fence> fences = new ArrayList<>();
	/** The location service that the fences are watched on, and the watcher. */
	private static LocationManager watched;
	private static LocationListener watcher;

	private final Context context;
	private final LocationManager manager;

	GeofencingClient(Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
		List<Fence> added = new ArrayList<>();
		synchronized (fences) {
			if (watched != manager) {
				// a device that starts anew has no fences yet
				fences.clear();
				watched = manager;
				watcher = null;
			}
			for (Geofence geofence : request.geofences) {
				Fence fence = new Fence();
				fence.geofence = geofence;
				fence.intent = intent;
				added.add(fence);
				fences.add(fence);
			}
			if (watcher == null) {
				watcher = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						check(location, fences, 0);
					}
				};
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, watcher, Looper.getMainLooper());
			}
		}
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			check(last, added, request.initialTrigger);
		}
		return new Task<>(null, null);
	}

	public Task<Void> removeGeofences(PendingIntent intent) {
		synchronized (fences) {
			for (Iterator<Fence> it = fences.iterator(); it.hasNext();) {
				if (it.next().intent.equals(intent)) {
					it.remove();
				}
			}
			if (fences.isEmpty() && watcher != null) {
				watched.removeUpdates(watcher);
				watcher = null;
			}
		}
		return new Task<>(null, null);
	}

	/**
	 * Sends a transition for each fence that the location enters or leaves; a fence added now is
	 * reported only where its request's initial trigger asks for it.
	 */
	private void check(Location location, List<Fence> candidates, int initialTrigger) {
		List<Fence> entered = new ArrayList<>();
		List<Fence> exited = new ArrayList<>();
		synchronized (fences) {
			for (Fence fence : candidates) {
				float[] distance = new float[1];
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.geofence.latitude, fence.geofence.longitude, distance);
				boolean inside = distance[0] <= fence.geofence.radius;
				boolean initial = candidates != fences;
				if (inside && (initial ? (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 : !fence.inside)) {
					entered.add(fence);
				} else if (!inside && (initial ? (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0 : fence.inside)) {
					exited.add(fence);
				}
				fence.inside = inside;
			}
		}
		send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
		send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
	}

	private void send(int transition, List<Fence> triggered) {
		for (Fence fence : triggered) {
			if ((fence.geofence.transitionTypes & transition) == 0) {
				continue;
			}
			ArrayList<String> ids = new ArrayList<>();
			ids.add(fence.geofence.getRequestId());
			Intent data = new Intent().putExtra(EXTRA_TRANSITION, transition).putStringArrayListExtra(EXTRA_FENCES, ids);
			try {
				fence.intent.send(context, 0, data);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}
}
