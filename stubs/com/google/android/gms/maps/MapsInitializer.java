package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Google Play services' maps (not served): the renderer asked for is the one used. */
public class MapsInitializer {

	public enum Renderer {
		LATEST, LEGACY
	}

	public static synchronized int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
		if (callback != null) {
			callback.onMapsSdkInitialized(preferredRenderer);
		}
		return 0;
	}
}
