package com.google.android.gms.location;

import android.content.Intent;

/**
 * Stand-in for Google Play services' activity recognition (not served): the host puts a result
 * into the Intent that it sends to the PendingIntent given to ActivityRecognitionClient.
 */
public class ActivityRecognitionResult {

	private static final String EXTRA_TYPE = "gms.activity.type";
	private static final String EXTRA_CONFIDENCE = "gms.activity.confidence";

	private final DetectedActivity activity;

	public ActivityRecognitionResult(DetectedActivity activity) {
		this.activity = activity;
	}

	/** The Intent that carries this result. */
	public Intent toIntent() {
		return new Intent().putExtra(EXTRA_TYPE, activity.getType()).putExtra(EXTRA_CONFIDENCE, activity.getConfidence());
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_TYPE);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) {
			return null;
		}
		return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, 0), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
	}

	public DetectedActivity getMostProbableActivity() {
		return activity;
	}
}
