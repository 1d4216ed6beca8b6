package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' activity recognition (the device's host, not served): it keeps
 * the PendingIntent that results go to; the host (a test) sends an ActivityRecognitionResult's
 * Intent to it.
 */
public class ActivityRecognitionClient {

	/** Where activity results are sent, as registered last. */
	public static PendingIntent updates;

	public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		updates = callbackIntent;
		return new Task<>(null, null);
	}

	public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
		if (callbackIntent.equals(updates)) {
			updates = null;
		}
		return new Task<>(null, null);
	}
}
