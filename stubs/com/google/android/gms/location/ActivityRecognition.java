package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Google Play services' activity recognition (not served): hands out the client. */
public class ActivityRecognition {

	public static ActivityRecognitionClient getClient(Context context) {
		return new ActivityRecognitionClient();
	}
}
