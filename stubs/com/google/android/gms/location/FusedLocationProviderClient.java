package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location (the device's host, not served): it hands on
 * to android.location.LocationManager's GPS provider.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

	/** The listener registered for each callback, shared by every client as the host would. */
	private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	private final LocationManager manager;

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Location> getLastLocation() {
		return new Task<>(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER), null);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(location));
			}
		};
		synchronized (listeners) {
			removeLocationUpdates(callback);
			listeners.put(callback, listener);
		}
		// Updates come only from the GPS provider, and a null looper means the main one here,
		// whereas the fused client blends providers and uses the calling thread's looper.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement, listener,
				looper != null ? looper : Looper.getMainLooper());
		return new Task<>(null, null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		synchronized (listeners) {
			LocationListener listener = listeners.remove(callback);
			if (listener != null) {
				manager.removeUpdates(listener);
			}
		}
		return new Task<>(null, null);
	}
}
